package com.dorratia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ralrodor.ClassifyManager;
import com.valrivel.AppUtils;
import com.valrivel.WordEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Central store for all dictionary data used by the application.
 *
 * <p>Manages loading the main root dictionary, toeic classification tables, user vocabulary
 * word books, test scoring records, and word-marker records. All data is held in memory
 * after loading and written back to storage on demand.
 *
 * <p>Instances are obtained through {@link #getInstance()} and carry an application
 * {@link Context} via {@link #initialize(Context)} or
 * {@link #initializeWithCallback(Context, LoadListener)}.
 */
public class DictionaryManager {

    public int loadedCount = 0;
    public int negativeCount = 0;
    /**
     * This is the score at which a word's negative flag is cleared. It is restored from
     * "threshold_neg_val".
     */
    public int negThreshold = 5;
    public int recordedCount = 0;

    // Parallel entry lists/maps keyed by data category
    protected List<Map<String, String>> mainEntries = null;
    protected Map<String, String> typeMap = null;
    protected Map<String, String> mapTabs = null;
    /**
     * Keyed by the name with HTML tags stripped; insertion order is the iteration and save order.
     */
    protected Map<String, Map<String, String>> dictionary = null;
    protected Map<String, String> etymologyPrefixes = null;
    protected Map<String, String> etymologyRoots = null;
    protected Map<String, String> etymologyPostfixes = null;
    protected Map<String, String> toeicClassify = null;

    @SuppressLint("StaticFieldLeak")
    private static DictionaryManager instance;

    // Test-history entries loaded from test_history.dat storage
    protected ArrayList<WordEntry> history = null;

    public String today;
    /**
     * Total points are scoreUnits * 400 + scoreRemainder.
     */
    private int scoreUnits = 0;

    boolean marksChanged = false;
    private Context context = null;
    private int scoreRemainder = 0;
    private int lastSavedScore = 0;
    private boolean dictLoaded = false;
    private String currentFile = null;

    private String currentPath = null;

    /**
     * Running id given to picked entries in the order they are read.
     */
    private int idCounter = 0;

    /**
     * Newline-separated names from the last parse that had neither a value nor a dictionary entry.
     */
    private String unmatchedLines = null;

    boolean pendingSave = false;
    /**
     * The level is derived as total / 999 + 3 and starts at 3.
     */
    private int level = 3;

    protected DictionaryManager() {
        mainEntries = new ArrayList<Map<String, String>>();
        typeMap = new HashMap<String, String>();
        mapTabs = new HashMap<String, String>();
        dictionary = new LinkedHashMap<String, Map<String, String>>();
        etymologyPrefixes = new LinkedHashMap<String, String>();
        etymologyRoots = new LinkedHashMap<String, String>();
        etymologyPostfixes = new LinkedHashMap<String, String>();
        toeicClassify = new HashMap<String, String>();
        history = new ArrayList<WordEntry>();
        new MarkSaveTask();
        new ScoreSaveTask();
        new WordbookExportTask(null, null, null);
    }

    public static DictionaryManager getInstance() {
        // A new instance is made when none exists or when its main entries are gone.
        if (instance == null || instance.mainEntries == null) {
            instance = new DictionaryManager();
        }
        return instance;
    }

    // Classes that make up the stored record, score and marker files
    private static final Set<String> RECORD_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap", "java.util.ArrayList", "java.util.HashSet",
            "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
            "java.lang.Boolean", "java.lang.String"));

    /**
     * Every record, score and marker file is read through this stream. A class written into any of
     * those files must also be listed in RECORD_CLASSES. Any other class name makes the read throw
     * InvalidClassException, and each caller's catch then drops the rest of that file.
     */
    private static ObjectInputStream openRecordStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!RECORD_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in record file");
                }
                return super.resolveClass(desc);
            }
        };
    }


    /**
     * Reads word entries from a wordbook file into the current dictionary and merges its record file.
     * The given name is kept as the currently loaded file.
     *
     * @param file     source file to read
     * @param fileName name used for tracking and for the record file
     */

    private void loadFromFile(File file, String fileName) {
        // Loading the current name again is skipped, so its picks stay as they are.
        if (currentFile != null && currentFile.equals(fileName)) {
            return;
        }

        this.currentFile = fileName;
        currentPath = file.getAbsolutePath();
        try {
            // Picks and ids are reset first, so only this file's lines end up picked, numbered
            // from 1.
            resetPicks();
            idCounter = 0;
            unmatchedLines = "";
            if (file.exists()) {
                InputStream in2 = new FileInputStream(file);
                new LineParser(in2, null, false);
                in2.close();
                mergeRecordFile(fileName);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the current file tracking without touching the in-memory dictionary.
     */
    public void clearCurrentFile() {
        currentFile = null;
        currentPath = null;
    }

    /**
     * Writes every dictionary entry, sorted by key, to the user dictionary file, removes the
     * "USER" flag from the entries and reloads the records.
     */
    public void saveUserDictionary() {
        try {
            String baseDir = AppUtils.setBaseDir(context, true);
            if (baseDir == null) {
                return;
            }

            File file = new File(baseDir, "user_dictionary.txt");
            file.createNewFile();
            OutputStream out = new FileOutputStream(file);
            Map<String, Map<String, String>> dict = getDictionary();
            if (dict != null) {
                List<Map.Entry<String, Map<String, String>>> mapEntries = new ArrayList<>(dict.entrySet());
                Collections.sort(mapEntries, (o1, o2) -> o1.getKey().compareToIgnoreCase(o2.getKey()));
                // Line breaks inside an entry become "<br>" so each entry stays on one line of the
                // file.
                Matcher matcher = Pattern.compile("\n").matcher("");
                // The LinkedHashMap is refilled in sorted order, so later iteration and saving
                // follow that order.
                dictionary.clear();
                Map<String, String> entry;
                for (Map.Entry<String, Map<String, String>> mentry : mapEntries) {
                    entry = mentry.getValue();
                    if (entry != null) {
                        String writes = entry.get("ItemName") + "=";
                        if (entry.containsKey("Hd")) {
                            writes += entry.get("Hd");
                        }
                        if (entry.containsKey("Lg")) {
                            writes += "@";
                        }
                        writes = matcher.reset(writes + entry.get("ItemInfo")).replaceAll("<br>");
                        out.write(writes.getBytes());
                        out.write("\n".getBytes());
                        // Written entries become part of the user dictionary. They no longer count
                        // as user-imported words when records are saved or when removeUserEntries
                        // runs.
                        entry.remove("USER");
                        dictionary.put(mentry.getKey(), entry);
                    }
                }
                mapEntries.clear();
            }
            out.flush();
            out.close();
            // Clearing the flag lets loadRecords run again over the rebuilt map.
            dictLoaded = false;
            loadRecords();
        } catch (Exception ex) {
            AppUtils.showToast(getContext(), "Error: Cannot save Dictionary in SD card!");
        }
    }

    /**
     * Marks the dictionary as having unsaved changes to be flushed later.
     */
    public void markPendingSave() {
        pendingSave = true;
    }

    /**
     * Sorts all dictionary entries alphabetically and reloads records.
     */
    public void sortDictionary() {
        List<Map.Entry<String, Map<String, String>>> mapEntries = new ArrayList<>(dictionary.entrySet());
        Collections.sort(mapEntries, (o1, o2) -> o1.getKey().compareToIgnoreCase(o2.getKey()));
        dictionary.clear();
        for (Map.Entry<String, Map<String, String>> mentry : mapEntries) {
            dictionary.put(mentry.getKey(), mentry.getValue());
        }
        dictLoaded = false;
        loadRecords();
    }

    /**
     * Assigns a new mark to every unmarked entry (when {@code mark} is positive) and to every
     * marked entry whose mark level is selected by the supplied mask.
     * <p>
     * When {@code mark} is 0, the Mk key is removed; otherwise it is set to {@code mark+48}
     *
     * @param selection bitmask selecting which mark levels to replace (bit 0 = level 1, etc.)
     * @param mark      new mark level to assign (1-based) or 0 to clear
     * @return number of entries that were actually changed
     */

    public int setMarkForMask(int selection, int mark) {
        Map<String, Map<String, String>> dict = getDictionary();
        int cnt = 0;
        if (dict != null) {
            Map<String, String> entry = null;
            int markLevel;
            for (Map.Entry<String, Map<String, String>> mentry : dict.entrySet()) {
                entry = mentry.getValue();
                if (entry != null) {
                    // "Mk" holds a single character, '0' plus the level, so level 2 is stored as
                    // "2".
                    markLevel = (entry.containsKey("Mk")) ? (int) (entry.get("Mk").charAt(0)) - 48 : 0;
                    // Unmarked entries always take a positive mark. A marked entry is replaced
                    // only when bit (level - 1) of selection is set; for example, selection 5
                    // (binary 101) picks levels 1 and 3. Entries that already carry mark are
                    // neither changed nor counted.
                    if (markLevel != mark && ((markLevel == 0 && mark > 0) || (markLevel > 0 && ((1 << (markLevel - 1)) & selection) != 0))) {
                        if (mark > 0) {
                            entry.put("Mk", String.valueOf((char) (48 + mark)));
                        } else {
                            entry.remove("Mk");
                        }
                        cnt++;
                    }
                }
            }
            setMarksChanged(true);
        }
        return cnt;
    }

    /**
     * Loads the test history, the persisted scores, review dates and negative-word flags onto the
     * in-memory dictionary.
     * <p>
     * This is a no-op if the records are already flagged as having been loaded.
     */
    public void loadRecords() {
        // The flag is set before reading, so a failed read still counts as loaded. Callers clear
        // dictLoaded to force another pass.
        if (dictLoaded) {
            return;
        }
        dictLoaded = true;
        loadedCount = 0;
        negativeCount = 0;
        Map<String, Map<String, String>> dict = getDictionary();
        boolean legacy = false;
        String sdcardPath = null;
        // Test history kept in the external storage directory
        try {
            // When there is no external directory, when reading the history throws, or when
            // test_dict_cnt.dat is missing, scores come from root_memo_score.ini in internal
            // storage instead.
            sdcardPath = AppUtils.setBaseDir(context, false);
            if (sdcardPath == null) {
                legacy = true;
            } else {
                File fdat = new File(sdcardPath, "test_history.dat");
                if (fdat.exists()) {
                    FileInputStream in1 = new FileInputStream(fdat);
                    ObjectInputStream oin1 = openRecordStream(in1);
                    try {
                        // a negative first value is a format marker followed by the entry count
                        int ver = oin1.readInt();
                        int len = ver < 0 ? oin1.readInt() : ver;
                        history = new ArrayList<WordEntry>(len);
                        for (int i = 0; i < len; i++) {
                            WordEntry entry = null;
                            // Format -1 stores five fields per record. Format -2 adds a sixth int
                            // and two strings, each written as an int length followed by that many
                            // chars. A non-negative first value is itself the count of four-field
                            // records.
                            if (ver == -1) {
                                entry = new WordEntry(oin1.readLong(), oin1.readInt(), oin1.readInt(), oin1.readInt(), oin1.readInt());
                            } else if (ver == -2) {
                                entry = new WordEntry(oin1.readLong(), oin1.readInt(), oin1.readInt(), oin1.readInt(), oin1.readInt(), oin1.readInt());
                                StringBuilder builder = new StringBuilder();
                                int wLen = oin1.readInt();
                                for (int j = 0; j < wLen; j++) {
                                    builder.append(oin1.readChar());
                                }
                                entry.setPhonetic(builder.toString());
                                builder.setLength(0);
                                wLen = oin1.readInt();
                                for (int j = 0; j < wLen; j++) {
                                    builder.append(oin1.readChar());
                                }
                                entry.setText(builder.toString());
                            } else {
                                entry = new WordEntry(oin1.readLong(), oin1.readInt(), oin1.readInt(), oin1.readInt());
                            }
                            history.add(entry);
                        }
                        oin1.close();
                    } catch (Exception e) {
                    }
                    in1.close();
                }
            }
        } catch (Exception e) {
            legacy = true;
        }

        // Score record kept in the external storage directory
        if (!legacy) {
            File fdat = new File(sdcardPath, "test_dict_cnt.dat");
            if (fdat.exists()) {
                FileInputStream fin = null;
                ObjectInputStream oin = null;
                try {
                    fin = new FileInputStream(fdat);
                    oin = openRecordStream(fin);
                    // The layout is the one ScoreSaveTask writes: recorded count, score value,
                    // score map, then the negative-word list. Both counters only rise here, so a
                    // smaller stored value leaves the in-memory one unchanged.
                    int count = oin.readInt();
                    if (recordedCount < count) {
                        recordedCount = count;
                    }
                    count = oin.readInt();
                    if (getScoreValue() < count) {
                        setScoreTotal(count);
                    }
                    Object obj = oin.readObject();
                    HashMap<String, Integer> map = (obj != null ? (HashMap<String, Integer>) obj : null);
                    if (dict != null && map != null) {
                        Map<String, String> entry;
                        for (Map.Entry<String, Integer> mentry : map.entrySet()) {
                            String ky = mentry.getKey();
                            if (dict.containsKey(ky)) {
                                int val = mentry.getValue();
                                // A packed value keeps the signed score in its low four digits and
                                // the review-day digits above them. For example, 3150007 gives
                                // score 7 and day 315, shown as "03/15". The value -3150002 gives
                                // score -2, because Java's remainder keeps the sign. A day of 9 is
                                // shown as the infinity sign.
                                int pos = val % 10000;
                                int cnt = Math.abs(val) / 10000;
                                // A word with neither a score nor a day is skipped and not
                                // counted.
                                if (pos == 0 && cnt <= 0) {
                                    continue;
                                }
                                entry = dict.get(ky);
                                if (cnt > 0) {
                                    entry.put("Da", cnt == 9 ? "\u221E" : String.format(Locale.getDefault(), "%02d/%02d", cnt / 100, cnt % 100));
                                }
                                loadedCount++;
                                if (pos < 0) {
                                    negativeCount++;
                                }
                                entry.put("So", String.valueOf(pos));
                            }
                        }
                    }
                    obj = oin.readObject();
                    ArrayList<String> list = (obj != null ? (ArrayList<String>) obj : null);
                    if (dict != null && list != null) {
                        Map<String, String> entry = null;
                        for (String ky : list) {
                            if (dict.containsKey(ky)) {
                                entry = dict.get(ky);
                                if (entry != null) {
                                    entry.put("Ne", "1");
                                }
                            }
                        }
                    }
                    oin.close();
                    fin.close();
                } catch (Exception e) {
                }
            } else {
                legacy = true;
            }
        }

        // Fallback: score record kept in the internal storage
        if (legacy) {
            ObjectInputStream oin2 = null;
            try {
                if (getContext() != null) {
                    oin2 = openRecordStream(getContext().openFileInput("root_memo_score.ini"));
                }
                if (oin2 != null) {
                    HashMap<String, Integer> map2 = (HashMap<String, Integer>) oin2.readObject();
                    if (dict != null) {
                        Map<String, String> entry = null;
                        int val = 0;
                        int pos = 0;
                        int cnt = 0;
                        Iterator<Map.Entry<String, Map<String, String>>> it = dict.entrySet().iterator();
                        int countAll = 0;
                        while (it.hasNext()) {
                            Map.Entry<String, Map<String, String>> mentry = it.next();
                            String ky = mentry.getKey();
                            if (map2 != null && map2.containsKey(ky)) {
                                val = map2.get(ky);
                                pos = val % 10000;
                                cnt = Math.abs(val) / 10000;
                                if (pos != 0 || cnt > 0) {
                                    entry = mentry.getValue();
                                    if (cnt > 0) {
                                        String countText = cnt == 9 ? "\u221E" : String.format(Locale.getDefault(), "%02d/%02d", cnt / 100, cnt % 100);
                                        entry.put("Da", countText);
                                    }
                                    loadedCount++;
                                    if (pos < 0) {
                                        negativeCount++;
                                    }
                                    // The internal record stores no total, so the total is rebuilt
                                    // as the sum of the word scores.
                                    countAll += pos;
                                    entry.put("So", String.valueOf(pos));
                                }
                            }
                        }
                        setScoreTotal(countAll);
                        Object obj2 = oin2.readObject();
                        ArrayList<String> list2 = (obj2 != null ? (ArrayList<String>) obj2 : null);
                        if (list2 != null) {
                            entry = null;
                            for (String ky : list2) {
                                if (dict.containsKey(ky)) {
                                    entry = dict.get(ky);
                                    if (entry != null) {
                                        entry.put("Ne", "1");
                                    }
                                }
                            }
                        }
                    }
                    oin2.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Increments the running test-progress counter by the given amount and, once the remainder
     * reaches 400, moves whole units out of it and updates the derived level.
     *
     * @param score count to add; values >= 1010 are ignored
     */

    public void addScore(int score) {
        // Scores of 1010 or more are ignored entirely.
        if (score >= 1010) {
            return;
        }
        this.scoreRemainder += score;
        // Whole 400-point units move out of the remainder only while it lies between 400 and 1399.
        // For example, a remainder of 350 plus 100 adds one unit and leaves 50. A negative score
        // only lowers the remainder; nothing is borrowed back from the units.
        if (this.scoreRemainder >= 400 && this.scoreRemainder < 1400) {
            scoreUnits += this.scoreRemainder / 400;
            this.scoreRemainder = this.scoreRemainder % 400;
            // The level counts whole 999-point steps above 3. For example, 5 units and 50 left
            // make 2050 points, which gives level 5.
            level = (scoreUnits * 400 + this.scoreRemainder) / 999 + 3;
        }
    }

    /**
     * Convenience overload that binds the context without a completion callback.
     */
    public void initialize(Context context) {
        initializeWithCallback(context, null);
    }

    /**
     * Binds the application context and, when the main entries have not been loaded yet, parses the
     * section data and loads the records; this runs on a background task when a listener is given.
     * When the data is already loaded the listener is invoked directly on the calling thread.
     *
     * @param context  application context
     * @param listener optional callback invoked when initialization finishes
     */
    public void initializeWithCallback(Context context, LoadListener listener) {
        this.context = context;
        // This part runs only while the main entries are empty.
        if (mainEntries.size() == 0 && getContext() != null) {
            // Restore progress from persisted preferences if the counters are still zero
            if (scoreUnits == 0 && this.scoreRemainder == 0) {
                SharedPreferences prefs = AppUtils.getAppPrefs(this.context);
                if(prefs != null) {
                    scoreUnits = prefs.getInt("syncscore_total1", 0);
                    this.scoreRemainder = prefs.getInt("syncscore_total2", 0);
                    level = (scoreUnits * 400 + this.scoreRemainder) / 999 + 3;
                    negThreshold = prefs.getInt("threshold_neg_val", 5);
                }
            }
            formatToday();
            if (listener != null) {
                new InitTask(listener).execute();
            } else {
                // This is the same sequence as InitTask, run on the calling thread.
                new SectionParser();
                loadRecords();
                new ClassifyManager().removeAllBooks();
            }
        } else if (listener != null) {
            listener.onDone();
        }
    }

    /**
     * Loads a wordbook file from disk given a local {@link File}.
     *
     * @param file source file to read
     */
    public void loadFileByName(File file) {
        if (file == null) {
            return;
        }
        String filename = file.getName();
        int pos = filename.lastIndexOf('.');
        loadFromFile(file, (pos != -1 ? filename.substring(0, pos) : filename));
    }

    /**
     * Copies the full contents of {@code src} to {@code dst} using file channels.
     *
     * @param src source file
     * @param dst destination file
     */
    public void copyFile(File src, File dst) {
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (Exception ex) {
        }
    }

    /**
     * Adjusts the score and review date for a single word entry.
     *
     * @param word          the root word to update
     * @param score         score delta to apply to the stored value
     * @param adverseResult true to reset a positive stored score to 0 on a negative result
     */

    public void updateWordScore(String word, int score, boolean adverseResult) {
        Map<String, String> m = getDictionary().get(AppUtils.stripHtmlTags(word));
        if (m != null) {
            // A positive stored score is reset to 0 when requested for a negative result
            boolean addAmount = true;
            if (adverseResult && score < 0) {
                addAmount = false;
            }
            addScore(score);
            int val = 0;
            if (m.containsKey("So")) {
                val = Integer.valueOf(m.get("So"));
                if (val < 0) {
                    // negativeCount drops when the previous score was negative and rises for every
                    // negative delta, whatever the sign of the new sum.
                    negativeCount--;
                }
                val += score;
            } else {
                loadedCount++;
                val = score;
            }

            // Example: stored 3, score -2 with an adverse result; the sum 1 is reset to 0.
            if (!addAmount && val > 0) {
                val = 0;
            }
            m.put("So", String.valueOf(val));

            String tf = formatToday();
            // After a test "Da" always holds today's "MM/dd", the form the score savers pack.
            m.put("Da", tf);

            // Flag the word on a negative result; clear the flag once the score reaches the threshold
            if (score < 0) {
                negativeCount++;
                if (!m.containsKey("Ne")) {
                    m.put("Ne", "1");
                }
            } else if (val >= negThreshold && m.containsKey("Ne")) {
                m.remove("Ne");
            }
        }
    }

    /**
     * Appends an entry to the in-memory history list and stores an optional result file under
     * the history directory.
     */

    public void addRecord(String name, String info, long pos, int startIndex, int endIndex, int left, int right, int limit, String content) {
        WordEntry m = new WordEntry(pos, startIndex, endIndex, left, right, limit);
        m.setPhonetic(name);
        m.setText(info);
        history.add(m);
        if (content != null) {
            try {
                if (content.length() > 0) {
                    // The result file is named after the position value, which pruneHistory later
                    // uses to delete it.
                    File file = new File(AppUtils.getHistoryDir(context, true), String.valueOf(pos));
                    PrintWriter print = new PrintWriter(file);
                    print.println(content);
                    print.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Parses a wordbook file and merges its entries into the live dictionary map.
     *
     * @param sdName   absolute path of the file to read
     * @param formFile when {@code true}, differing values replace the entry info instead of being kept as user info
     */
    public void loadUserFile(String sdName, boolean formFile) {
        if (sdName != null) {
            try {
                File file = new File(sdName);
                if (file.exists()) {
                    InputStream in2 = new FileInputStream(file);
                    new LineParser(in2, null, formFile);
                    in2.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Exports the picked entries to a wordbook file in the background.
     * <p>
     * When {@code indexfile} is {@code null}, the path of the current wordbook is used.
     *
     * @param entryList keys to export; {@code null} exports every picked dictionary entry
     * @param indexfile target file path or name; may be {@code null}
     * @param noChoice  when {@code true}, {@code indexfile} is an absolute path; otherwise a name in the user classify directory
     * @param listener  optional completion callback
     */

    public void exportWordbook(List<String> entryList, String indexfile, boolean noChoice, LoadListener listener) {
        try {
            File file = null;
            if (indexfile != null) {
                if (noChoice) {
                    file = new File(indexfile);
                } else {
                    String baseDir = AppUtils.getUserClassifyDir(context, true);
                    if (baseDir != null) {
                        file = new File(baseDir, indexfile);
                    }
                }
            } else if (currentPath != null) {
                // With no name, the current wordbook's own path is the target. After loadStream or
                // an asset load no path is set, and only the listener runs.
                file = new File(currentPath);
            }
            if (file != null) {
                // The task calls the listener when writing ends, so it is not called here as well.
                new WordbookExportTask(entryList, file.getAbsolutePath(), listener).execute();
                return;
            }
        } catch (Exception ex) {
            AppUtils.showToast(getContext(), "Error: Cannot save Wordbook in SD card!");
        }
        if (listener != null) {
            listener.onDone();
        }
    }

    /**
     * Exports a word list into a file named after the current wordbook.
     * <p>
     * When {@code isRemove} is set, the list is ordered by entry id and cut to 300 entries; a
     * {@code null} list is then built from the picked dictionary entries.
     *
     * @param entryList word keys to export; may be {@code null}
     * @param isRemove  when {@code true}, sort and limit the list before export
     */

    public void exportWordList(List<String> entryList, boolean isRemove) {
        if (currentFile == null) {
            return;
        }
        try {
            String baseDir = AppUtils.setBaseDir(context, true);
            if (baseDir != null) {
                File file = new File(baseDir, currentFile);
                if (isRemove) {
                    if (entryList == null) {
                        Map<String, Map<String, String>> dict = getDictionary();
                        List<String> list = new ArrayList<String>();
                        Map<String, String> val = null;
                        for (Map.Entry<String, Map<String, String>> mentry : dict.entrySet()) {
                            val = mentry.getValue();
                            // A null list becomes every picked word.
                            if (val != null && val.containsKey("Pk") && val.get("Pk").charAt(0) == '1') {
                                list.add(mentry.getKey());
                            }
                        }
                        entryList = list;
                    }
                    // The caller's list is sorted in place. Entries with an "Id" come first in
                    // numeric order, and missing or unknown keys compare as equal.
                    Collections.sort(entryList, (o1, o2) -> {
                        Map<String, String> wd1 = getEntry(o1);
                        Map<String, String> wd2 = getEntry(o2);
                        try {
                            if (wd1.containsKey("Id")) {
                                if (wd2.containsKey("Id")) {
                                    return Integer.valueOf(wd1.get("Id")).intValue() - Integer.valueOf(wd2.get("Id")).intValue();
                                }
                                return -1;
                            } else if (wd2.containsKey("Id")) {
                                return 1;
                            }
                        } catch (Exception ex) {
                        }
                        return 0;
                    });
                    if (entryList.size() > 300) {
                        // Only the first 300 entries remain. The cut goes through subList, so the
                        // passed list is shortened too.
                        entryList.subList(300, entryList.size()).clear();
                    }
                }
                new WordbookExportTask(entryList, file.getAbsolutePath(), null).execute();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the line of the given entry in the user dictionary file. When that file does not
     * exist yet, it is built from the bundled dictionary with the entry's line replaced.
     *
     * @param entry dictionary entry to write
     */
    public void updateUserDictionaryEntry(Map<String, String> entry) {
        if (entry == null) {
            return;
        }
        String baseDir = AppUtils.setBaseDir(context, true);
        if (baseDir == null) {
            return;
        }
        File file = new File(baseDir, "user_dictionary.txt");
        File tmpFile = new File(baseDir, "user_dictionary.tmp");
        // Without a user file, the bundled dictionary is copied line by line as decoded plain
        // text, so the first edit creates the full user file.
        boolean fromAssets = !file.exists();
        // The prefix includes the separator, so only a line for exactly this name matches.
        String prefix = entry.get("ItemName") + "=";
        String head = entry.containsKey("Hd") ? prefix + entry.get("Hd") : prefix;
        String newLine = (entry.containsKey("Lg") ? head + "@" : head) + entry.get("ItemInfo");
        BufferedReader reader = null;
        BufferedWriter writer = null;
        boolean changed = false;
        try {
            if (fromAssets) {
                AssetManager assets = getContext().getResources().getAssets();
                String assetName = Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN") ? "en_rootdict_cn.htm" : "en_rootdict.htm";
                reader = new BufferedReader(new InputStreamReader(assets.open(assetName)));
            } else {
                reader = new BufferedReader(new FileReader(file));
            }
            writer = new BufferedWriter(new FileWriter(tmpFile));
            boolean found = false;
            String line;
            while ((line = reader.readLine()) != null) {
                if (fromAssets) {
                    line = new String(Base64.decode(line, Base64.DEFAULT), "UTF8");
                }
                // only the first line of the entry is replaced
                if (!found && line.startsWith(prefix)) {
                    if (!line.equals(newLine)) {
                        line = newLine;
                        changed = true;
                    }
                    found = true;
                }
                writer.write(line + "\n");
            }
        } catch (Exception ex) {
            AppUtils.showToast(getContext(), "Error: Cannot modify Dictionary in SD card!");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                }
            }
            // The original file is replaced only when a line changed. If no line holds this entry,
            // nothing is appended and the temporary file is deleted.
            if (changed) {
                file.delete();
                tmpFile.renameTo(file);
            } else {
                tmpFile.delete();
            }
        }
    }

    /**
     * Exports a word list into the current wordbook file.
     *
     * @param entryList keys to write
     * @param listener  optional completion callback
     * @return {@code true} if exported; {@code false} when no wordbook is current
     */
    public boolean exportList(List<String> entryList, LoadListener listener) {
        if (currentFile == null) {
            return false;
        }
        this.exportWordbook(entryList, null, true, listener);
        return true;
    }

    /**
     * Writes the entries whose keys are in the given list to a text file using the
     * user-dictionary line format ("key=value"), appending when the file exists.
     * When the target file does not exist, it is created.
     *
     * @param entryList keys to persist
     * @param toFile    destination file
     * @return {@code true} on success; {@code false} on I/O error or a {@code null} file
     */
    public boolean writeWordsToFile(List<String> entryList, File toFile) {
        if (toFile != null) {
            try {
                Matcher matcher = Pattern.compile("\n").matcher("");
                Map<String, String> entry = null;
                if (toFile.exists()) {
                    FileWriter fw = new FileWriter(toFile, true);
                    // When appending, each entry is preceded by a line break; a new file gets a
                    // line break after each entry instead.
                    for (String key : entryList) {
                        entry = getEntry(key);
                        if (entry != null) {
                            String writes = entry.get("ItemName");
                            // The user's own text is preferred. "ItemInfo" is written only for
                            // user-imported words, and other dictionary words are written as a
                            // bare name.
                            if (entry.containsKey("UsI")) {
                                writes += "=" + entry.get("UsI");
                            } else if (entry.containsKey("USER")) {
                                writes += "=" + entry.get("ItemInfo");
                            }
                            writes = matcher.reset(writes).replaceAll("<br>");
                            fw.write("\n" + writes);
                        }
                    }
                    fw.close();
                } else {
                    toFile.createNewFile();
                    OutputStream out = new FileOutputStream(toFile);
                    for (String key : entryList) {
                        entry = getEntry(key);
                        if (entry != null) {
                            String writes = entry.get("ItemName");
                            if (entry.containsKey("UsI")) {
                                writes += "=" + entry.get("UsI");
                            } else if (entry.containsKey("USER")) {
                                writes += "=" + entry.get("ItemInfo");
                            }
                            writes = matcher.reset(writes).replaceAll("<br>");
                            out.write(writes.getBytes());
                            out.write("\n".getBytes());
                        }
                    }
                    out.flush();
                    out.close();
                }
            } catch (Exception ex) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Adds a single user entry into the active dictionary and writes it to the given file.
     * <p>
     * If an entry with the same key already exists, only its user info and marker are updated.
     */
    public boolean addUserWord(Map<String, String> entry, File toFile) {
        try {
            String key = AppUtils.stripHtmlTags(entry.get("ItemName"));
            Map<String, String> m = null;
            if (dictionary.containsKey(key)) {
                m = dictionary.get(key);
                // When the same map is passed back there is nothing to merge.
                if (m != entry) {
                    String info = "";
                    if (entry.containsKey("UsI")) {
                        info = entry.get("UsI");
                    } else if (entry.containsKey("ItemInfo")) {
                        info = entry.get("ItemInfo");
                    }
                    if (info != null && info.length() > 0) {
                        // "UsI" is kept only while it differs from the dictionary text.
                        if (!info.equals(m.get("ItemInfo"))) {
                            m.put("UsI", info);
                        } else if (m.containsKey("UsI")) {
                            m.remove("UsI");
                        }
                    } else if (m.containsKey("UsI")) {
                        m.remove("UsI");
                    }
                    if (entry.containsKey("Mk")) {
                        String mk = m.get("Mk");
                        if (mk == null || !mk.equals(entry.get("Mk"))) {
                            m.put("Mk", entry.get("Mk"));
                            setMarksChanged(true);
                        }
                    }
                }
            } else {
                // A new word gets the next id after the entries of the current wordbook.
                entry.put("Pk", "1");
                entry.put("Id", String.valueOf(++idCounter));
                entry.put("USER", "1");
                if (entry.containsKey("Mk")) {
                    setMarksChanged(true);
                }
                dictionary.put(key, entry);
            }
            List<String> entryList = new ArrayList<>();
            entryList.add(key);
            return writeWordsToFile(entryList, toFile);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Persists the current marker state of every dictionary entry to the sdcard mark record,
     * or to internal storage when external storage is unavailable.
     *
     * @param skipList when {@code true} and a user wordbook is current, the score record is saved as well
     */

    public void saveMarks(boolean skipList) {
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            if (marksChanged) {
                new MarkSaveTask().execute();
                // The score record is saved together with the marks only when the current file is
                // a wordbook other than query_history.
                if (skipList && currentFile != null && !currentFile.equals("query_history")) {
                    new ScoreSaveTask().execute();
                }
                marksChanged = false;
            }
        } else {
            try {
                if (marksChanged) {
                    // There is one set per mark level, from 1 to starColors.length - 1. Mark '1'
                    // maps to index 0, and characters outside that range are dropped.
                    ArrayList<Set<String>> markList = new ArrayList<Set<String>>(AppUtils.starColors.length - 1);
                    for (int i = 1; i < AppUtils.starColors.length; i++) {
                        markList.add(new HashSet<String>());
                    }
                    Map<String, Map<String, String>> dict = getDictionary();
                    int markLevel;
                    Map<String, String> entry = null;
                    if (dict != null) {
                        for (Map.Entry<String, Map<String, String>> mentry : dict.entrySet()) {
                            String ky = mentry.getKey();
                            entry = mentry.getValue();
                            if (ky != null && entry != null && entry.containsKey("Mk")) {
                                markLevel = (int) (entry.get("Mk").charAt(0)) - '1';
                                if (markLevel >= 0 && markLevel < markList.size()) {
                                    markList.get(markLevel).add(ky);
                                }
                            }
                        }
                    }
                    // This uses the same layout as marks_recordv1.dat, and DictionaryLoader reads
                    // it from either place: the set count, then each set's size followed by its
                    // words.
                    ObjectOutputStream out = new ObjectOutputStream(getContext().openFileOutput("root_memo_mks.ini", Context.MODE_PRIVATE));
                    out.writeInt(markList.size());
                    out.flush();
                    for (Set<String> lst : markList) {
                        out.writeInt(lst.size());
                        out.flush();
                        for (String str : lst) {
                            out.writeUTF(str);
                            out.flush();
                        }
                    }
                    out.flush();
                    out.close();
                    marksChanged = false;
                }
            } catch (Exception ex) {
                AppUtils.showToast(getContext(), "Error: Cannot save marker!");
            }
        }
    }

    /**
     * Parses a wordbook from a stream, merges its record file and sets it as current.
     */
    public boolean loadStream(InputStream in, String charset, String baseName) {
        try {
            this.currentFile = baseName;
            // No path is kept, so an export without a name has no target.
            currentPath = null;
            resetPicks();
            idCounter = 0;
            unmatchedLines = "";
            new LineParser(in, charset, false);
            mergeRecordFile(baseName);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Determines whether a file contains plain-text content (no control characters other than tab, CR and LF).
     *
     * @param filename absolute path of file to check
     * @return {@code true} if the file is valid text; {@code false} for binary data or I/O error
     */


    public boolean isTextFile(String filename) {
        File file = new File(filename);
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
                int ch = 0;
                boolean ischar = true;
                boolean isctrl = false;
                do {
                    ch = reader.read();
                    // End of stream (-1) counts as allowed, so a clean file ends the loop with
                    // true. The first other control character ends it with false.
                    isctrl = (ch == -1 | ch == 13 | ch == 10 | ch == 9);
                    ischar = !Character.isISOControl(ch) | isctrl; //tab, CR and LF are accepted
                } while (ischar && ch != -1);
                in.close();
                return ischar;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Copies a storage file into the user classify directory without overwriting an existing target.
     *
     * @param filename absolute source file path
     * @param um       destination file name within the classify directory
     * @return {@code true} if copied or the source does not exist; {@code false} when the target exists or on I/O error
     */

    public boolean copyToStorage(String filename, String um) {
        String baseDir = AppUtils.getUserClassifyDir(context, true);
        if (baseDir != null) {
            File src = new File(filename);
            if (src.exists()) {
                try {
                    File target = new File(baseDir, um);
                    // An existing target is never overwritten and gives false; a missing source
                    // gives true.
                    if (!target.exists()) {
                        target.createNewFile();
                        copyFile(src, target);
                        return true;
                    }
                } catch (Exception ex) {
                }
            } else { //for the file does not exist, do nothing
                return true;
            }
        }
        return false;
    }

    /**
     * Loads a bundled asset file into memory, optionally reading the matching record file (*.rc).
     * <p>
     * When a listener is supplied the work is delegated to an async task.
     *
     * @param fileName name of the asset file to open
     * @param hasRecord when {@code true}, the matching {@code *.rc} file is also read and loaded
     * @param listener  optional completion callback
     * @return {@code true} normally; {@code false} when {@code fileName} is {@code null}
     */

    public boolean loadAsset(String fileName, boolean hasRecord, LoadListener listener) {
        if (fileName == null) {
            return false;
        }

        // Asking for the current name again returns at once but still notifies the listener.
        if (currentFile != null && currentFile.equals(fileName)) {
            if (listener != null) {
                listener.onDone();
            }
            return true;
        }

        this.currentFile = fileName;
        currentPath = null;
        resetPicks();
        idCounter = 0;
        unmatchedLines = "";

        if (listener != null) {
            // hasRecord is passed to the task as "T" or "F".
            new AssetLoadTask(listener).execute(fileName, (hasRecord ? "T" : "F"));
        } else {
            try {
                InputStream in2 = getContext().getResources().getAssets().open(fileName);
                new LineParser(in2, null, false);
                in2.close();
                if (hasRecord) {
                    mergeRecordFile(fileName);
                }
            } catch (Exception ef) {
            }
        }
        return true;
    }

    /**
     * Reads score statistics from the backup file {@code test_dict_cnt.bak}.
     * <p>
     * When {@code readr} is {@code false}, only existence is checked.
     *
     * @param readr   when {@code true}, read the backup statistics into {@code m[]}
     * @param isFoot  when {@code true}, also read the record sizes and the backup file's last-modified date
     * @param m       output array to receive count/score/scored words/negative words/date
     * @return {@code true} when the backup exists and could be read; {@code false} otherwise
     */

    public boolean readRecordStats(boolean readr, boolean isFoot, int[] m) {
        try {
            String baseDir = AppUtils.setBaseDir(context, false);
            if (baseDir != null) {
                File file = new File(baseDir, "test_dict_cnt.bak");
                if (file.exists()) {
                    if (readr) {
                        InputStream in = new FileInputStream(file);
                        ObjectInputStream oin = openRecordStream(in);
                        // m needs at least two slots, or five when isFoot is set.
                        m[0] = oin.readInt();
                        m[1] = oin.readInt();
                        if (isFoot) {
                            m[2] = ((HashMap<String, Integer>) oin.readObject()).size();
                            m[3] = ((ArrayList<String>) oin.readObject()).size();
                            Date date = new Date(file.lastModified());
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
                            String dateString = formatter.format(date);
                            // The modification day is stored as its yyyyMMdd digits in one int.
                            m[4] = Integer.valueOf(dateString);
                        }
                        oin.close();
                        in.close();
                    }
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Removes history entries that are day_slot days old or older,
     * or clears all if {@code day_slot <= 0}. Also deletes the associated result files.
     */
    public void pruneHistory(int day_slot) {
        ArrayList<WordEntry> list = new ArrayList<WordEntry>(history.size());
        File file = null;
        // With day_slot <= 0 the list is emptied and no result files are deleted.
        if (day_slot > 0) {
            for (WordEntry entry : history) {
                // Age is counted in whole days, taking the position as milliseconds. With day_slot
                // 7, entries 7 or more days old are dropped.
                if ((System.currentTimeMillis() - entry.getPosition()) / (24 * 60 * 60 * 1000L) < day_slot) {
                    list.add(entry);
                } else {
                    //delete the stored result file
                    file = new File(AppUtils.getHistoryDir(context, true), String.valueOf(entry.getPosition()));
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
        history = list;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Reads a wordbook file into the dictionary.
     * <p>
     * Asynchronous: delegates to a background task.
     */
    public void importFile(File file) {
        unmatchedLines = "";
        clearCurrentFile();
        new FileLoadTask(file).execute();
    }

    /**
     * Deletes a user classify file and its companion record-file (.rc).
     * <p>
     * If the deleted file is the currently loaded file, the current file pointer is cleared.
     *
     * @param fileName name of the file to delete
     */
    public void deleteFile(String fileName) {
        String baseDir = AppUtils.getUserClassifyDir(context, true);
        if (baseDir != null) {
            File file = new File(baseDir, fileName);
            if (file.exists()) {
                file.delete();
                if (currentFile != null && currentFile.equals(fileName)) {
                    currentFile = null;
                }
            }
            //remove the record file.
            file = new File(baseDir, fileName + ".rc");
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Loads a user classify file and merges its record file.
     *
     * @param fileName name of the user classify file
     * @param isRead   when {@code true}, differing values replace the entry info instead of being kept as user info
     */
    public void loadStorageFile(String fileName, boolean isRead) {
        try {
            String baseDir = AppUtils.getUserClassifyDir(context, false);
            if (baseDir != null) {
                File file = new File(baseDir, fileName);
                if (file.exists()) {
                    InputStream in = new FileInputStream(file);
                    new LineParser(in, null, isRead);
                    in.close();
                    mergeRecordFile(fileName);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the dictionary when {@code dictm} is {@code false}.
     * <p>
     * A no-op when {@code dictm} is true.
     */
    public void clearDictionary(boolean dictm) {
        if (!dictm) {
            if (dictionary != null) {
                dictionary.clear();
            }
        }
    }

    /**
     * Restores the score record from the backup copy ({@code test_dict_cnt.bak})
     * to the active {@code test_dict_cnt.dat} file and reloads records.
     *
     * @return true if backup was found and restored, otherwise return false.
     */
    public boolean restoreBackup() {
        try {
            String sdcardPath = AppUtils.setBaseDir(context, false);
            if (sdcardPath != null) {
                File fbak = new File(sdcardPath, "test_dict_cnt.bak");
                if (fbak.exists()) {
                    File fdat = new File(sdcardPath, "test_dict_cnt.dat");
                    if(fdat.exists()) {
                        fdat.delete();
                    }
                    fbak.renameTo(new File(sdcardPath, "test_dict_cnt.dat"));
                    dictLoaded = false;
                    // Zeroing first lets loadRecords adopt the backup's score, because it only
                    // ever raises the total. saveScoreTotals then writes that score to the
                    // preferences.
                    setScoreTotal(0);
                    loadRecords();
                    saveScoreTotals();
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns the raw dictionary entry for a key, or {@code null} if absent.
     */
    public Map<String, String> getEntry(String key) {
        return getDictionary().containsKey(key) ? this.dictionary.get(key) : null;
    }

    /**
     * Commits any pending score save operation to persistent storage.
     */
    public void saveIfPending() {
        if (pendingSave) {
            saveScoreRecord();
            pendingSave = false;
        }
    }

    /**
     * Sets or clears the flag of unsaved changes that {@link #saveIfPending()} acts on.
     *
     * @param m the flag value to assign
     */
    public void setModified(boolean m) {
        this.pendingSave = m;
    }

    /**
     * Saves the score record when an activity goes away and lets go of that activity. The
     * application context is kept, so later loads and the background save still have one.
     */
    public void release() {
        saveScoreRecord();
        if (context != null) {
            context = context.getApplicationContext();
        }
    }

    /**
     * Controls whether the marker save task runs on the next call to {@link #saveMarks(boolean)}.
     *
     * @param m the flag value to assign
     */
    public void setMarksChanged(boolean m) {
        this.marksChanged = m;
    }

    /**
     * Sets the pick flag on every entry marked with level {@code opk}.
     *
     * @param opk marker level to select
     */
    public void flagMarkLevel(int opk) {
        Map<String, Map<String, String>> dict = getDictionary();
        if (dict != null) {
            Map<String, String> entry = null;
            int mk = 0;
            for (Map.Entry<String, Map<String, String>> mentry : dict.entrySet()) {
                entry = mentry.getValue();
                if (entry != null) {
                    if (entry.containsKey("Mk")) {
                        mk = (int) (entry.get("Mk").charAt(0)) - 48;
                        // A level of 0 or less never selects anything, and picks already set stay.
                        if (mk > 0 && mk == opk) {
                            entry.put("Pk", "1");
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the score record: on external storage through a background task when it is mounted,
     * otherwise to the internal storage.
     * <p>
     * A no-op until the records have been loaded.
     */
    public void saveScoreRecord() {
        if (history == null || !dictLoaded) {
            return;
        }
        saveScoreTotals();

        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            new ScoreSaveTask().execute();
        } else {
            try {
                HashMap<String, Integer> map = new HashMap<String, Integer>();
                ArrayList<String> list = new ArrayList<String>();
                Map<String, Map<String, String>> dict = getDictionary();
                if (dict != null) {
                    Map<String, String> entry = null;
                    String record = null;
                    int val, pos, cnt;
                    for (Map.Entry<String, Map<String, String>> mentry : dict.entrySet()) {
                        String ky = mentry.getKey();
                        entry = mentry.getValue();
                        if (ky != null && entry != null) {
                            val = 0;
                            if (entry.containsKey("So")) {
                                val = Integer.valueOf(entry.get("So"));
                                // The score is clamped to ±9999 so it stays below the 10000
                                // multiplier that the review day is packed with.
                                if (val >= 10000) {
                                    val = 9999;
                                } else if (val <= -10000) {
                                    val = -9999;
                                }
                            }
                            if (entry.containsKey("Da"))
                            {
                                record = entry.get("Da");
                                pos = 0;
                                cnt = 0;
                                // Only the digits of "Da" count, so "03/15" becomes 315 and the
                                // infinity sign becomes 9.
                                for (int j = 0; j < record.length(); j++) {
                                    pos = record.charAt(j);
                                    if (pos >= '0' && pos <= '9') {
                                        pos -= '0';
                                        cnt = cnt * 10 + pos;
                                    } else if (pos == '\u221E') { //infinity is stored as 9
                                        cnt = 9;
                                        break;
                                    }
                                }
                                if (cnt > 0) {
                                    // the date is packed above the score
                                    pos = cnt * 10000;
                                    // The day takes the score's sign so that Math.abs(val) / 10000
                                    // recovers it on load. For example, score 7 on "03/15" is
                                    // stored as 3150007 and score -2 as -3150002. A zero score
                                    // with a day is stored as a negative value.
                                    val = (val > 0 ? val + pos : val - pos);
                                }
                            }
                            // A word with neither a score nor a day is left out of the map; the
                            // loaders treat a missing key as unscored.
                            if (val != 0) {
                                map.put(ky, val);
                            }
                            if (entry.containsKey("Ne")) {
                                list.add(ky);
                            }
                        }
                    }
                    ObjectOutputStream out = new ObjectOutputStream(getContext().openFileOutput("root_memo_score.ini", Context.MODE_PRIVATE));
                    out.writeObject(map);
                    out.flush();
                    out.writeObject(list);
                    out.flush();
                    out.close();
                    pendingSave = false;
                }
            } catch (Exception ex) {
                AppUtils.showToast(getContext(), "Error: Cannot save score record!");
            }
        }
    }

    /**
     * Returns the keys of dictionary entries whose root markup matches the given pattern.
     * <p>
     * The pattern is split on {@code /}: parts starting with {@code -} (an ending {@code .} is dropped)
     * match word endings, parts ending with {@code -} match word beginnings, other parts match anywhere.
     * The kind of the first matching part decides the kind for the rest.
     *
     * @param pattern pattern string to parse
     * @return matched keys; {@code null} if {@code pattern} is {@code null} or yields no parts
     */

    public List<String> searchByPattern(String pattern) {
        if (pattern != null) {
            ArrayList<String> list = new ArrayList<String>();
            String[] parts = pattern.split("/");
            String pstr = null;
            int ptn = 0;
            for (String part : parts) {
                pstr = part != null ? part.trim() : null;
                if (pstr != null) {
                    // The first part that forms a kind decides it: endings (3), beginnings (1) or
                    // anywhere (2). Later parts are read only as that kind, so "-ion." gives
                    // ">ion", while in "spect/-ion" the part "-ion" gives ">-ion<".
                    if (ptn == 0 || ptn == 3) {
                        if (pstr.length() > 0 && pstr.charAt(0) == '-') {
                            pstr = pstr.substring(1);
                            // A single '.' left after the dash is kept.
                            if (pstr.length() > 1 && pstr.charAt(pstr.length() - 1) == '.') {
                                pstr = pstr.substring(0, pstr.length() - 1);
                            }
                            if (pstr.length() > 0) {
                                list.add(">" + pstr);
                            }
                            ptn = 3;
                        }
                    }
                    if (ptn == 0 || ptn == 1) {
                        if (pstr.length() > 1 && pstr.charAt(pstr.length() - 1) == '-') {
                            pstr = pstr.substring(0, pstr.length() - 1);
                            if (pstr.length() > 0) {
                                list.add(pstr + "<");
                            }
                            ptn = 1;
                        }
                    }
                    if (ptn == 0 || ptn == 2) {
                        if (pstr.length() > 0) {
                            list.add(">" + pstr + "<");
                            ptn = 2;
                        }
                    }
                }
            }

            if (list.size() > 0) {
                Map<String, Map<String, String>> map = getDictionary();
                if (map != null) {
                    String match = null;
                    Map<String, String> val = null;
                    List<String> matched = new ArrayList<String>();
                    for (Map.Entry<String, Map<String, String>> mentry : map.entrySet()) {
                        val = mentry.getValue();
                        if (val != null) {
                            match = val.get("ItemName");
                            // Names without markup are matched through their "N" value. Entries
                            // whose text still lacks a leading '<' are skipped.
                            if (match.charAt(0) != '<' && val.containsKey("N")) {
                                match = val.get("N");
                            }
                            if (match.charAt(0) == '<') {
                                boolean ismatch = false;
                                for (String str : list) {
                                    if (ptn == 1) {
                                        // Offset 3 skips a three-character opening tag, so "pre<"
                                        // matches "<a>pre</f>".
                                        ismatch = match.startsWith(str, 3);
                                    } else if (ptn == 2) {
                                        ismatch = match.contains(str);
                                    } else if (ptn == 3) {
                                        if (match.charAt(match.length() - 1) == '>') {
                                            // A markup ending in "</f>" is matched just before
                                            // that closing tag, so ">ion" matches "<c>ion</f>".
                                            ismatch = match.endsWith(str + "</f>");
                                        } else {
                                            ismatch = match.endsWith(str);
                                        }
                                    }
                                    if (ismatch) {
                                        matched.add(mentry.getKey());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    return matched;
                }
            }
        }
        return null;
    }

    /**
     * Sets the accumulated score total, splitting it between the whole-units field
     * and the remainder field using 400-point boundaries, and updates the level.
     *
     * @param score score value to distribute
     */
    public void setScoreTotal(int score) {
        // Example: 1234 splits into 3 units and a remainder of 34, and the level is 1234 / 999 + 3
        // = 4.
        this.scoreUnits = score / 400;
        this.scoreRemainder = score % 400;
        level = score / 999 + 3;
    }

    /**
     * Returns the words of the TOEIC classification for the given key.
     * <p>
     * Words missing from the dictionary are skipped.
     *
     * @param key classification key
     * @return list of root word keys matching the classification;
     * null when the key is unknown
     */
    public List<String> getToeicWordsFor(String key) {
        if (toeicClassify != null && key != null) {
            String str = toeicClassify.get(key);
            if (str != null) {
                List<String> list = new ArrayList<String>();
                String[] parts = str.split(",");
                for (String part : parts) {
                    if (part != null && getDictionary().containsKey(part)) {
                        list.add(part);
                    }
                }
                return list;
            }
        }
        return null;
    }

    /**
     * Saves current score (test progress) totals to a shared preference area for quick recovery on the next launch.
     * No-op while the score value is 60 or less.
     */
    protected void saveScoreTotals() {
        // Totals of 60 or less are not written, so the preferences keep their previous values.
        if (getScoreValue() > 60 && context != null) {
            try {
                SharedPreferences syncPref = AppUtils.getAppPrefs(context);
                if(syncPref != null) {
                    SharedPreferences.Editor syncPrefEditor = syncPref.edit();
                    syncPrefEditor.putInt("syncscore_total1", scoreUnits);
                    syncPrefEditor.putInt("syncscore_total2", scoreRemainder);
                    syncPrefEditor.apply();
                }
            } catch (OutOfMemoryError ig) {
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Counts dictionary records whose pick flag is currently set.
     *
     * @return number of records with Pick flag enabled
     */
    public int countPicked() {
        int n = 0;
        Map<String, String> record = null;
        if (dictionary != null) {
            try {
                for (Map.Entry<String, Map<String, String>> mentry : dictionary.entrySet()) {
                    record = mentry.getValue();
                    // A pick counts only when "Pk" starts with '1'.
                    if (record != null && record.containsKey("Pk") && record.get("Pk").charAt(0) == '1') {
                        n++;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return n;
    }

    /**
     * Loads a word list file from the history directory and sets it as current.
     * <p>
     * When {@code fileName} is {@code null} or matches the already-loaded file, no action is taken.
     *
     * @param fileName name of the file to load
     */
    public void loadNamedFile(String fileName) {
        if (fileName == null) {
            return;
        }

        if (currentFile != null && currentFile.equals(fileName)) {
            return;
        }

        this.currentFile = fileName;
        try {
            resetPicks();
            idCounter = 0;
            unmatchedLines = "";
            String baseDir = AppUtils.getHistoryDir(context, false);
            if (baseDir != null) {
                File file = new File(baseDir, fileName);
                if (file.exists()) {
                    this.currentPath = file.getAbsolutePath();
                    InputStream in = new FileInputStream(file);
                    new LineParser(in, null, false);
                    in.close();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the "Ne" (negative-word) flag across all dictionary entries.
     */
    public void clearNewFlags() {
        Map<String, Map<String, String>> dict = getDictionary();
        if (dict != null) {
            Map<String, String> entry = null;
            for (Map.Entry<String, Map<String, String>> mentry : dict.entrySet()) {
                entry = mentry.getValue();
                if (entry != null) {
                    if (entry.containsKey("Ne")) {
                        entry.remove("Ne");
                    }
                }
            }
        }
    }

    /**
     * Loads a user classify file and sets it as the current wordbook.
     *
     * @param fileName name of the user classify file
     */
    public void loadFromStorage(String fileName) {
        if (fileName == null) {
            return;
        }
        String baseDir = AppUtils.getUserClassifyDir(context, false);
        if (baseDir != null) {
            loadFromFile(new File(baseDir, fileName), fileName);
        }
    }

    /**
     * Clears all pick flags and deletes the file named after the current wordbook.
     */
    public void deleteCurrentFile() {
        if (currentFile == null) {
            return;
        }
        resetPicks();
        String baseDir = AppUtils.setBaseDir(context, false);
        if (baseDir != null) {
            File file1 = new File(baseDir, currentFile);
            if (file1.exists()) {
                file1.delete();
            }
        }
    }

    /**
     * Loads the record overlays (scores, review dates, negative-word list, marker assignments, user preferences)
     * from the record file associated with the given wordbook name.
     *
     * @param fileName wordbook name
     */


    public void mergeRecordFile(String fileName) {
        // The parts are read in the order ScoreSaveTask writes them.
        ObjectInputStream dataIn = null;
        try {
            String baseDir = AppUtils.getUserClassifyDir(context, false);
            if (baseDir == null) {
                return;
            }

            File file = new File(baseDir, fileName + ".rc");
            if (file.exists()) {
                dataIn = openRecordStream(new FileInputStream(file));
                HashMap<String, Integer> slist = (HashMap<String, Integer>) dataIn.readObject();
                if (dictionary != null && slist != null) {
                    for (Map.Entry<String, Integer> mentry : slist.entrySet()) {
                        String ky = mentry.getKey();
                        if (dictionary.containsKey(ky)) {
                            Map<String, String> val = dictionary.get(ky);
                            // Scores are filled in only where none is loaded yet, so the global
                            // score record takes precedence over the wordbook's.
                            if (val != null && !val.containsKey("So")) {
                                int sub = mentry.getValue();
                                int pos = sub % 10000;
                                int cnt = Math.abs(sub) / 10000;
                                if (cnt > 0) {
                                    val.put("Da", cnt == 9 ? "\u221E" : String.format(Locale.getDefault(), "%02d/%02d", cnt / 100, cnt % 100));
                                }
                                val.put("So", String.valueOf(pos));
                            }
                        }
                    }
                }
                ArrayList<String> list = (ArrayList<String>) dataIn.readObject();
                if (dictionary != null && list != null) {
                    Map<String, String> val = null;
                    for (String ky : list) {
                        if (dictionary.containsKey(ky)) {
                            val = dictionary.get(ky);
                            if (val != null && !val.containsKey("Ne")) {
                                val.put("Ne", "1");
                            }
                        }
                    }
                }
                HashMap<String, Integer> mlist = (HashMap<String, Integer>) dataIn.readObject();
                if (dictionary != null && mlist != null) {
                    Map<String, String> val = null;
                    for (Map.Entry<String, Integer> mentry : mlist.entrySet()) {
                        String ky = mentry.getKey();
                        if (dictionary.containsKey(ky)) {
                            val = dictionary.get(ky);
                            if (val != null) {
                                // Marks from the record overwrite the current ones; a value n is
                                // stored as the character '0' + n.
                                val.put("Mk", String.valueOf((char) (mentry.getValue() + 48)));
                            }
                        }
                    }
                }

                if (dataIn.readBoolean()) { //restore user shared preference
                    SharedPreferences.Editor editor;
                    // The "user_classify" preferences are cleared and refilled with Boolean,
                    // Float, Integer, Long and String values; values of other types are not
                    // restored.
                    editor = context.getSharedPreferences("user_classify", 0).edit();
                    editor.clear();
                    Map<String, ?> entries = (Map<String, ?>) dataIn.readObject();
                    for (Map.Entry<String, ?> entry : entries.entrySet()) {
                        Object value = entry.getValue();
                        String key = entry.getKey();
                        if (value instanceof Boolean) {
                            editor.putBoolean(key, (Boolean) value);
                        } else if (value instanceof Float) {
                            editor.putFloat(key, (Float) value);
                        } else if (value instanceof Integer) {
                            editor.putInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            editor.putLong(key, (Long) value);
                        } else if (value instanceof String) {
                            editor.putString(key, ((String) value));
                        }
                    }
                    editor.apply();
                }
            }
        } catch (Exception ex) {
        } finally {
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Replaces font tags with corresponding HTML font-color markup for display.
     *
     * @param str HTML string containing font tags to convert
     * @return converted HTML string with font colors for a,b,c,d groups
     */
    public String htmlTagsToFont(String str) {
        return str.replaceAll("</f>", "</font>").replaceAll("<a>", "<font color=\"#0022EE\">")
                .replaceAll("<b>", "<font color=\"#8800CC\">")
                .replaceAll("<c>", "<font color=\"#009966\">")
                .replaceAll("<d>", "<font color=\"#EE8800\">");
    }

    /**
     * Deletes the user dictionary text file.
     */
    public void deleteUserDictionary() {
        try {
            String baseDir = AppUtils.setBaseDir(context, false);
            if (baseDir != null) {
                File file = new File(baseDir, "user_dictionary.txt");
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception ex) {
        }
    }

    Context getContext() {
        return context;
    }

    /**
     * Returns all keys from the current dictionary, loading it on demand if empty.
     */
    public List<String> getKeys() {
        Map<String, Map<String, String>> dict = getDictionary();
        return dict != null ? new ArrayList<String>(dict.keySet()) : null;
    }

    /**
     * Returns the root dictionary map, loading it on demand if it is currently empty.
     */
    public Map<String, Map<String, String>> getDictionary() {
        // An empty map is rebuilt from storage on every access, so the next call after
        // clearDictionary(false) reloads it. resetPicks and getEntry also trigger this.
        if (dictionary == null || dictionary.size() == 0) {
            new DictionaryLoader();
        }
        return dictionary;
    }

    /**
     * Returns a copy of the dictionary's entry set as a list.
     */
    public List<Map.Entry<String, Map<String, String>>> getEntryList() {
        Map<String, Map<String, String>> map = getDictionary();
        return map != null ? new ArrayList<Map.Entry<String, Map<String, String>>>(map.entrySet()) : null;
    }

    public String getCurrentFile() {
        return currentFile;
    }

    public int getIdCounter() {
        return idCounter;
    }

    /**
     * Returns unmatched lines accumulated during the last wordbook parse, or {@code null} if none.
     */
    public String getUnmatchedLines() {
        return (unmatchedLines != null && unmatchedLines.length() > 0) ? unmatchedLines : null;
    }


    public String formatToday() {
        // Locale.US keeps the digits ASCII, which the score savers depend on when they pack "Da"
        // into a number.
        SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd", Locale.US);
        Date date = new Date();
        today = dateformat.format(date).toString();
        return today;
    }

    /**
     * Returns the list of entries loaded from the main section of the data file.
     */
    public List<Map<String, String>> getMainEntries() {
        return mainEntries;
    }

    /**
     * Returns the current test-progress score, or fixed values when the stored counters are out of range.
     */
    public int getScoreValue() {
        if (scoreRemainder >= 999) {
            return 44;
        }
        // The total is capped by the level. A total above level * 999 returns (level - 3) * 999,
        // or 55 when that is negative.
        int count = scoreUnits * 400 + scoreRemainder;
        if (level * 999 < count) {
            count = (level - 3) * 999;
            if (count < 0) {
                count = 55;
            }
        }
        return count;
    }

    /**
     * Returns the in-memory list of test history records.
     */
    public ArrayList<WordEntry> getHistory() {
        return history;
    }

    /**
     * Flattens all TOEIC classify entries into a single list of words present in the currently loaded dictionary.
     *
     * @return combined list from all classifications that exist in the dictionary
     */
    public List<String> getAllToeicWords() {
        if (toeicClassify == null) {
            return null;
        }

        List<String> list = new ArrayList<String>(1000);

        for (Map.Entry<String, String> e : toeicClassify.entrySet()) {
            String str = e.getValue();
            if (str != null) {
                String[] words = str.split(",");
                for (String w : words) {
                    if (w != null && getDictionary().containsKey(w)) {
                        list.add(w);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Returns the entries loaded from the type section of the data file.
     */

    public Map<String, String> getTypeMap() {
        return typeMap;
    }

    /**
     * Loads the query history word list and sets it as the current file.
     */
    public void loadQueryHistory() {
        this.currentFile = "query_history";
        currentPath = null;
        try {
            resetPicks();
            idCounter = 0;
            unmatchedLines = "";
            String baseDir = AppUtils.setBaseDir(context, false);
            if (baseDir != null) {
                File file = new File(baseDir, currentFile);
                if (file.exists()) {
                    InputStream in = new FileInputStream(file);
                    new LineParser(in, null, false);
                    in.close();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the cached dictionary and rebuilds it from storage, then reloads the records.
     */
    public void reload() {
        clearDictionary(false);
        new DictionaryLoader();
        dictLoaded = false;
        loadRecords();
    }

    /**
     * Resets all Pick flags in the dictionary.
     */
    public void resetPicks() {
        Map<String, Map<String, String>> dict = getDictionary();
        if (dict != null) {
            Map<String, String> entry = null;
            for (Map.Entry<String, Map<String, String>> mentry : dict.entrySet()) {
                entry = mentry.getValue();
                if (entry != null) {
                    // Entries never picked have no "Pk" key; picked ones are reset to "0" rather
                    // than removed.
                    if (entry.containsKey("Pk")) {
                        entry.put("Pk", "0");
                    }
                }
            }
        }
    }

    /**
     * Closes the current wordbook and picks the words of every user classify book instead, with
     * their record files merged, so the picked set is the whole user classify.
     */
    public void closeAllBooks() {
        clearCurrentFile();
        resetPicks();
        idCounter = 0;
        unmatchedLines = "";
        ClassifyManager books = new ClassifyManager();
        List<String> names = books.getBookNames();
        for (int i = 0; i < names.size(); i++) {
            File file = books.getFile(i);
            if (file != null && file.exists()) {
                loadUserFile(file.getAbsolutePath(), false);
                mergeRecordFile(names.get(i));
            }
        }
    }

    /**
     * Removes all user-imported entries (those carrying the "USER" marker key) from the dictionary map.
     *
     * @return remaining dictionary size after removal
     */
    public int removeUserEntries() {
        Iterator<Map.Entry<String, Map<String, String>>> it = dictionary.entrySet().iterator();
        while (it.hasNext()) {
            Map<String, String> value = it.next().getValue();
            if (value != null && value.containsKey("USER")) {
                // Iterator.remove() keeps the iteration safe while deleting
                it.remove();
            }
        }
        clearDictionary(true);
        return dictionary.size();
    }

    /**
     * Callback invoked when a data-loading operation completes.
     */
    public interface LoadListener {
        /**
         * Called after loading has finished
         */
        void onDone();
    }

    enum Section {
        eNone,
        eMain,
        eType,
        eMapTab,
        eEtymologyPrefix,
        eEtymologyRoot,
        eEtymologyPostfix,
        eToeicClassify
    }

    class MarkSaveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {
            try {
                ArrayList<Set<String>> markList = new ArrayList<Set<String>>(AppUtils.starColors.length - 1);
                for (int i = 1; i < AppUtils.starColors.length; i++) {
                    markList.add(new HashSet<String>());
                }
                Map<String, Map<String, String>> dict = getDictionary();
                if (dict == null) {
                    return null;
                }
                Map<String, String> entry = null;
                String ky = null;
                int markLevel = 0;
                for (Map.Entry<String, Map<String, String>> mentry : dict.entrySet()) {
                    ky = mentry.getKey();
                    entry = mentry.getValue();
                    if (ky != null && entry != null && entry.containsKey("Mk")) {
                        markLevel = (int) (entry.get("Mk").charAt(0)) - '1';
                        if (markLevel >= 0 && markLevel < markList.size()) {
                            markList.get(markLevel).add(ky);
                        }
                    }
                }

                String baseDir = AppUtils.setBaseDir(context, true);
                if (baseDir != null) {
                    // The marks go to a temporary file first and replace the record only by
                    // rename.
                    File tmpFile = new File(baseDir, "mark_record.tmp");
                    tmpFile.createNewFile();
                    OutputStream out1 = new FileOutputStream(tmpFile);
                    ObjectOutputStream oout = new ObjectOutputStream(out1);
                    oout.writeInt(markList.size());
                    oout.flush();
                    for (Set<String> llist : markList) {
                        oout.writeInt(llist.size());
                        oout.flush();
                        for (String one : llist) {
                            oout.writeUTF(one);
                            oout.flush();
                        }
                    }
                    oout.flush();
                    oout.close();
                    File file1 = new File(baseDir, "marks_recordv1.dat");
                    // A previous record over 1000 bytes is kept as marks_recordv1.bak before it is
                    // replaced.
                    if (file1.exists() && file1.length() > 1000) {
                        file1.renameTo(new File(baseDir, "marks_recordv1.bak"));
                    }
                    tmpFile.renameTo(file1);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToast(getContext(), "Error: No permission to save marker record in SD card!");
                        }
                    });
                }
            } catch (Exception ex) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(getContext(), "Error: Cannot save marker record in SD card!");
                    }
                });
            }
            return null;
        }
    }

    public class AssetLoadTask extends AsyncTask<String, Void, Void> {
        LoadListener callback = null;

        public AssetLoadTask(LoadListener c) {
            callback = c;
        }

        @Override
        protected Void doInBackground(String... str) {
            try {
                idCounter = 0;
                unmatchedLines = "";
                InputStream in2 = getContext().getResources().getAssets().open(str[0]);
                new LineParser(in2, null, false);
                in2.close();
                // str[1] is "T" when the record file must be merged.
                if (str[1].equals("T")) {
                    mergeRecordFile(str[0]);
                }
            } catch (Exception ef) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onDone();
            }
        }
    }

    protected class LineParser {
        boolean useUserInfo = false;
        char[] fnc = new char[5], fnv = new char[5];

        public LineParser(InputStream myInput, String charset, boolean hasBaseDir) {
            try {
                useUserInfo = hasBaseDir;
                if (charset == null) {
                    charset = "UTF8";
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(myInput, charset));

                parseReader(reader);

                reader.close();
            } catch (Exception ex) {
            }
        }

        protected void parseReader(BufferedReader reader) throws IOException {
            String line = reader.readLine();
            if (line == null) {
                return;
            }
            if (line.length() > 0) {
                // A byte-order mark at the start of the stream is dropped so it does not become
                // part of the first name.
                parseLine(line.charAt(0) == '\ufeff' ? line.substring(1) : line);
            }
            while ((line = reader.readLine()) != null) {
                parseLine(line);
            }
        }

        protected void parseLine(String line) {
            int pos, now = 0;
            int len = line.length();
            char ch = 0;

            if (len <= 0) {
                return;
            }
            // The character buffers grow to the longest line seen and are reused for later lines.
            if (fnc.length < len) {
                fnc = new char[len];
                fnv = new char[len];
            }
            line.getChars(0, len, fnc, 0);
            String fn = "", fv = "";

            for (pos = 0; pos < len; pos++) {
                ch = fnc[pos];
                // Control characters, including tab, are skipped anywhere in the line.
                if (ch < ' ') {
                    continue;
                }
                if ((ch == '=' || ch == '\uFF1D') && fn.length() == 0) {
                    fn = new String(fnv, 0, now);
                    now = 0;
                } else {
                    // Spaces are dropped only at the start of the name and of the value, so "abc =
                    // def" yields the name "abc " and the value "def".
                    if (ch != ' ' || now != 0) {
                        fnv[now] = ch;
                        now = now + 1;
                    }
                    // The last character closes the current part. With no separator the whole line
                    // is the name, and a line ending in a separator has an empty value.
                    if (pos == len - 1) {
                        if (fn.length() == 0) {
                            fn = new String(fnv, 0, now);
                        } else {
                            fv = new String(fnv, 0, now);
                        }
                    }
                }
            }

            String ky = AppUtils.stripHtmlTags(fn);
            // Dictionary words found in the file are picked. Only the first pick assigns an id, so
            // a duplicate line keeps the earlier position.
            if (dictionary.containsKey(ky)) {
                Map<String, String> m = dictionary.get(ky);
                if (!m.containsKey("Pk") || m.get("Pk").charAt(0) != '1') {
                    m.put("Pk", "1");
                    m.put("Id", String.valueOf(++idCounter));
                }
                // A value that differs from the dictionary text is kept as "UsI" beside the
                // original, or replaces "ItemInfo" when useUserInfo is set. An empty or equal
                // value removes "UsI".
                if (fv.length() > 0 && !fv.equals(m.get("ItemInfo"))) {
                    m.put(useUserInfo ? "ItemInfo" : "UsI", fv);
                } else {
                    m.remove("UsI");
                }
            } else {
                // An unknown word with a value becomes a new USER entry. An unknown word without a
                // value is appended to unmatchedLines, one per line.
                if (fv.length() > 0) {
                    Map<String, String> m = new HashMap<String, String>(5);
                    m.put("ItemName", fn);
                    m.put("ItemInfo", fv);
                    m.put("Pk", "1");
                    m.put("Id", String.valueOf(++idCounter));
                    m.put("USER", "1");
                    dictionary.put(ky, m);
                } else {
                    unmatchedLines += "\n" + fn;
                }
            }
        }
    }

    public class DictionaryLoader {
        private ArrayList<HashSet<String>> markSets = null;

        public DictionaryLoader() {
            // Load marks from the saved marker file
            ObjectInputStream oin = null;
            // Marker files are tried in a fixed order. First come count-prefixed UTF lists in
            // marks_recordv1.dat or root_memo_mks.ini. Next is a serialized list of sets in
            // marks_record.dat. Last are five serialized sets in mark_record.dat or
            // root_memo_mk.ini.
            try {
                String sdcard = AppUtils.setBaseDir(context, false);
                if (sdcard != null) {
                    File file = new File(sdcard, "marks_recordv1.dat");
                    if (file.exists()) {
                        oin = openRecordStream(new FileInputStream(file));
                    }
                }
                if (oin == null && getContext() != null) {
                    try {
                        oin = openRecordStream(getContext().openFileInput("root_memo_mks.ini"));
                    } catch (IOException ex) {
                    }
                }
                boolean bOkay = false;
                if (oin != null) {
                    try {
                        int total = oin.readInt();
                        markSets = new ArrayList<HashSet<String>>(total);
                        for (int i = 0; i < total; i++) {
                            int count = oin.readInt();
                            HashSet<String> mkset = new HashSet<String>(count);
                            markSets.add(mkset);
                            for (int j = 0; j < count; j++) {
                                mkset.add(oin.readUTF());
                            }
                        }
                        bOkay = true;
                    } catch (Exception ex) {
                    } finally {
                        oin.close();
                    }
                }
                if (!bOkay) {
                    oin = null;
                    if (sdcard != null) {
                        File file = new File(sdcard, "marks_record.dat");
                        if (file.exists()) {
                            oin = openRecordStream(new FileInputStream(file));
                        }
                    }
                    if (oin == null && getContext() != null) {
                        try {
                            oin = openRecordStream(getContext().openFileInput("root_memo_mks.ini"));
                        } catch (IOException ex) {
                        }
                    }
                    if (oin != null) {
                        try {
                            markSets = (ArrayList<HashSet<String>>) oin.readObject();
                            bOkay = true;
                        } catch (Exception ex) {
                        } finally {
                            oin.close();
                        }
                    }
                }

                if (!bOkay) {
                    oin = null;
                    if (sdcard != null) {
                        File file = new File(sdcard, "mark_record.dat");
                        if (file.exists()) {
                            oin = openRecordStream(new FileInputStream(file));
                        }
                    }
                    if (oin == null && getContext() != null) {
                        try {
                            oin = openRecordStream(getContext().openFileInput("root_memo_mk.ini"));
                        } catch (IOException ex) {
                        }
                    }
                    if (oin != null) {
                        markSets = new ArrayList<HashSet<String>>(5);
                        for (int i = 0; i < 5; i++) {
                            markSets.add(((HashSet<String>) oin.readObject()));
                        }
                        oin.close();
                    }
                }
            } catch (Exception ex) {
            }

            boolean isChina = Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN");
            try {
                String sdcard = AppUtils.setBaseDir(context, false);
                if (sdcard != null) {
                    File file = new File(sdcard, "user_dictionary.txt");
                    // A user dictionary replaces the bundled one completely, and
                    // replace_sys_word.txt is then not read.
                    if (file.exists()) {
                        FileInputStream fin = new FileInputStream(file);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF8"));
                        loadEntriesFlagged(reader, false);
                        reader.close();

                        RootNoteLoader.load(getContext(), isChina, dictionary);
                        return;
                    }
                }
            } catch (Exception ex) {
            }

            try {
                InputStream fin;
                if (isChina) {
                    fin = getContext().getResources().getAssets().open("en_rootdict_cn.htm");
                } else {
                    fin = getContext().getResources().getAssets().open("en_rootdict.htm");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
                // Bundled asset lines are Base64 of UTF-8 text, one entry per line.
                loadEntries(reader);
                reader.close();
            } catch (Exception ex) {
            }

            try {
                String sdcard = AppUtils.setBaseDir(context, false);
                if (sdcard != null) {
                    File file = new File(sdcard, "replace_sys_word.txt");
                    if (file.exists()) {
                        FileInputStream fin = new FileInputStream(file);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF8"));
                        // Replacement lines overwrite entries that are already loaded, so this
                        // must run after loadEntries.
                        loadEntriesFlagged(reader, true);
                        reader.close();
                    }
                }
            } catch (Exception ex) {
            }

            RootNoteLoader.load(getContext(), isChina, dictionary);
        }

        protected void loadEntries(BufferedReader reader) throws IOException {
            String encoded, line;
            while ((encoded = reader.readLine()) != null) {
                line = new String(Base64.decode(encoded, Base64.DEFAULT), "UTF8");
                if (line.length() > 0) {
                    parseEntry(line, false);
                }
            }
        }

        protected void loadEntriesFlagged(BufferedReader reader, boolean isflag) throws IOException {
            String line;
            while ((line = reader.readLine()) != null) {
                // In the plain text files, '#' starts a comment line; other lines are trimmed
                // before parsing.
                if (line.length() > 0 && line.charAt(0) != '#') {
                    parseEntry(line.trim(), isflag);
                }
            }
        }

        /**
         * The line format is name=[head][@]info. A first value character from '#' to '9' is kept
         * as "Hd", and a following '@' sets "Lg". saveUserDictionary and updateUserDictionaryEntry
         * write the same form.
         */
        protected void parseEntry(String encoded, boolean isflag) {
            Map<String, String> m;
            int pos = encoded.indexOf('=');
            if (pos != -1) {
                String fname = encoded.substring(0, pos);
                String fvalue = encoded.substring(pos + 1);
                String ky = AppUtils.stripHtmlTags(fname);
                // A replacement line updates the existing map, so its mark, score and pick stay.
                // Otherwise a new map replaces any earlier one with the same key and takes its
                // mark from markSets.
                if (isflag && dictionary.containsKey(ky)) //word replacement
                {
                    m = dictionary.get(ky);
                } else {
                    m = new HashMap<String, String>(4);
                    dictionary.put(ky, m);
                    int i;
                    if (markSets != null) {
                        for (i = 0; i < markSets.size(); i++) {
                            HashSet<String> set = markSets.get(i);
                            if (set != null && set.contains(ky)) {
                                // Set index i is mark level i + 1, stored as the character '1' +
                                // i.
                                pos = i + '1';
                                m.put("Mk", String.valueOf((char) pos));
                                break;
                            }
                        }
                    }
                }
                m.put("ItemName", fname);
                if (fvalue.length() > 0 && ('#' <= fvalue.charAt(0) && fvalue.charAt(0) <= '9')) {
                    m.put("Hd", fvalue.substring(0, 1));
                    fvalue = fvalue.substring(1);
                }
                if (fvalue.length() > 0 && fvalue.charAt(0) == '@') {
                    m.put("Lg", "1");
                    fvalue = fvalue.substring(1);
                }
                m.put("ItemInfo", fvalue);
            }
        }
    }

    public class SectionParser {
        private Section section = Section.eNone;

        /**
         * en_rootdat.htm is read first. The section in force at its end carries over into the main
         * file until that file's first header.
         */
        public SectionParser() {
            try {
                InputStream fin = context.getResources().getAssets().open("en_rootdat.htm");
                BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
                readLines(reader);
                reader.close();

                if (Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN")) {
                    fin = context.getResources().getAssets().open("en_rootmain_cn.htm");
                } else {
                    fin = context.getResources().getAssets().open("en_rootmain.htm");
                }
                reader = new BufferedReader(new InputStreamReader(fin));
                readLines(reader);
                reader.close();
            } catch (Exception ex) {
            }
        }

        protected void readLines(BufferedReader reader) throws IOException {
            String encoded, line;
            while ((encoded = reader.readLine()) != null) {
                // Each line is decoded on its own, so a line that fails to decode or parse is
                // skipped without ending the read.
                try {
                    line = new String(Base64.decode(encoded, Base64.DEFAULT), "UTF8");
                    if (line.length() > 0) {
                        parseLine(line);
                    }
                } catch (Exception ex) {
                }
            }
        }

        protected void parseLine(String line) {
            // A line "[name]" switches the section when the name equals one of the section string
            // resources. Any other bracketed name selects eNone, and data lines are ignored until
            // the next known header.
            if (line.matches("\\[.*\\]")) {
                line = line.replaceFirst("\\[(.*)\\]", "$1");

                section = (line.equals(getContext().getString(R.string.main_section)) ? Section.eMain : (line.equals(getContext().getString(R.string.type_section)) ? Section.eType : (line.equals(getContext().getString(R.string.mapping_section)) ? Section.eMapTab : (line.equals(getContext().getString(R.string.etymologyPrefix_section)) ? Section.eEtymologyPrefix : (line.equals(getContext().getString(R.string.etymologyRoot_section)) ? Section.eEtymologyRoot : (line.equals(getContext().getString(R.string.etymologyPostfix_section)) ? Section.eEtymologyPostfix : (line.equals(getContext().getString(R.string.toeiclassic_section)) ? Section.eToeicClassify : Section.eNone)))))));
            } else if (line.matches(".*=.*")) {
                if (section != Section.eNone) {
                    String fname = null;
                    String fvalue = null;
                    int pos = line.indexOf('=');
                    if (pos != -1) {
                        // Only the first '=' separates, so values may contain further '='
                        // characters.
                        fname = line.substring(0, pos);
                        fvalue = line.substring(pos + 1);
                        switch (section) {
                            case eMain:
                                Map<String, String> m = new HashMap<String, String>();
                                m.put("ItemName", fname);
                                m.put("ItemInfo", fvalue);
                                mainEntries.add(m);
                                break;
                            case eType:
                                typeMap.put(fname, fvalue);
                                break;
                            case eMapTab:
                                mapTabs.put(fname, fvalue);
                                break;
                            case eEtymologyPrefix:
                                etymologyPrefixes.put(fname, fvalue);
                                break;
                            case eEtymologyRoot:
                                etymologyRoots.put(fname, fvalue);
                                break;
                            case eEtymologyPostfix:
                                etymologyPostfixes.put(fname, fvalue);
                                break;
                            case eToeicClassify:
                                toeicClassify.put(fname, fvalue);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the score record, the current wordbook's record file and the test history
     * to the external storage directory.
     */
    class ScoreSaveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {
            String sdcardPath = null;
            try {
                // The flag is cleared at the start, so a change flagged while this save runs stays
                // pending.
                pendingSave = false;
                sdcardPath = AppUtils.setBaseDir(context, true);
                if (sdcardPath == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToast(getContext(), "Error: No permission to save record in SD card!");
                        }
                    });
                    return null;
                }
                File ftmp = new File(sdcardPath, "test_dict_cnt.tmp");
                ftmp.createNewFile();

                //true if current classify file is user's file
                boolean isUser = (currentFile != null && !currentFile.equals("query_history"));
                HashMap<String, Integer> map = new HashMap<String, Integer>();
                ArrayList<String> list = new ArrayList<String>();
                HashMap<String, Integer> marks = new HashMap<String, Integer>();
                OutputStream outt = new FileOutputStream(ftmp);
                ObjectOutputStream out3 = new ObjectOutputStream(outt);

                // The layout of test_dict_cnt.dat must match loadRecords: recorded count, score
                // value, score map, then the negative-word list.
                out3.writeInt(recordedCount);
                out3.flush();
                out3.writeInt(getScoreValue());
                out3.flush();
                HashMap<String, Integer> map1 = new HashMap<String, Integer>();
                ArrayList<String> list1 = new ArrayList<String>();
                Map<String, Map<String, String>> dict = getDictionary();
                int val, pos, cnt;
                if (dict != null) {
                    Map<String, String> entry = null;
                    for (Map.Entry<String, Map<String, String>> mentry : dict.entrySet()) {
                        String ky = mentry.getKey();
                        entry = mentry.getValue();
                        if (ky != null && entry != null) {
                            // Words imported by the user go only into the current wordbook's .rc
                            // file, and only while picked. Dictionary words go into the global
                            // score record.
                            if (entry.containsKey("USER")) {
                                //save user's word record.
                                if (isUser && entry.containsKey("Pk") && entry.get("Pk").charAt(0) == '1') {
                                    val = 0;
                                    if (entry.containsKey("So")) {
                                        val = Integer.valueOf(entry.get("So"));
                                        if (val >= 10000) {
                                            val = 9999;
                                        } else if (val <= -10000) {
                                            val = -9999;
                                        }
                                    }
                                    if (entry.containsKey("Da")) {
                                        String record = entry.get("Da");
                                        pos = 0;
                                        cnt = 0;
                                        for (int j = 0; j < record.length(); j++) {
                                            pos = record.charAt(j);
                                            if (pos >= '0' && pos <= '9') {
                                                pos -= '0';
                                                cnt = cnt * 10 + pos;
                                            } else if (pos == '\u221E') {
                                                cnt = 9;
                                                break;
                                            }
                                        }
                                        if (cnt > 0) {
                                            pos = cnt * 10000;
                                            val = (val > 0 ? val + pos : val - pos);
                                        }
                                    }
                                    if (val != 0) {
                                        map.put(ky, val);
                                    }
                                    if (entry.containsKey("Ne")) {
                                        list.add(ky);
                                    }
                                    if (entry.containsKey("Mk") && entry.get("Mk").charAt(0) != '0') {
                                        marks.put(ky, (int) (entry.get("Mk").charAt(0)) - 48);
                                    }
                                }
                            } else {
                                val = 0;
                                if (entry.containsKey("So")) {
                                    val = Integer.valueOf(entry.get("So"));
                                    if (val >= 10000) {
                                        val = 9999;
                                    } else if (val <= -10000) {
                                        val = -9999;
                                    }
                                }
                                if (entry.containsKey("Da")) {
                                    String record = entry.get("Da");
                                    pos = 0;
                                    cnt = 0;
                                    for (int j = 0; j < record.length(); j++) {
                                        pos = record.charAt(j);
                                        if (pos >= '0' && pos <= '9') {
                                            pos -= '0';
                                            cnt = cnt * 10 + pos;
                                        } else if (pos == '\u221E') {
                                            cnt = 9;
                                            break;
                                        }
                                    }
                                    if (cnt > 0) {
                                        pos = cnt * 10000;
                                        val = (val > 0 ? val + pos : val - pos);
                                    }
                                }
                                if (val != 0) {
                                    map1.put(ky, val);
                                }
                                if (entry.containsKey("Ne")) {
                                    list1.add(ky);
                                }
                            }
                        }
                    }
                    out3.writeObject(map1);
                    out3.flush();
                    out3.writeObject(list1);
                    out3.flush();
                }
                out3.flush();
                out3.close();
                outt.close();

                //dictionary backup and update
                File fdat = new File(sdcardPath, "test_dict_cnt.dat");
                if (fdat.exists()) {
                    // Above 500 points, the old file becomes test_dict_cnt.bak when the last
                    // backup held under 1000 points or the score has grown by more than 200 since
                    // then.
                    if (getScoreValue() > 500)
                    {
                        // lastSavedScore starts at 0 and is read once from the existing backup's
                        // second int.
                        if (lastSavedScore == 0) {
                            int[] m = {0, 0, 0, 0, 0};
                            if (getInstance().readRecordStats(true, false, m)) {
                                lastSavedScore = m[1];
                            }
                        }
                        if (lastSavedScore < 1000 || (getScoreValue() - lastSavedScore) > 200) {
                            fdat.renameTo(new File(sdcardPath, "test_dict_cnt.bak"));
                            lastSavedScore = getScoreValue();
                        }
                    } else {
                        // At 500 points or less, a new file smaller than the old one moves the old
                        // file to the cache directory under a name carrying its modification date.
                        if (ftmp.length() < fdat.length()) {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            String dateString = formatter.format(fdat.lastModified());
                            String dfile = "test_dict_cnt" + dateString + ".dat";
                            fdat.renameTo(new File(AppUtils.getCacheDirectory(context), dfile));
                        }
                    }
                }
                ftmp.renameTo(fdat);

                // record file of the current user wordbook
                if (isUser) {
                    String recordPath = AppUtils.getUserClassifyDir(context, false);
                    if (recordPath != null) {
                        //back up a large record file
                        File file = new File(recordPath, currentFile + ".rc");
                        // A record file over 400 bytes is renamed to .bak before it is rewritten.
                        if (file.exists() && file.length() > 400) {
                            file.renameTo(new File(recordPath, currentFile + ".bak"));
                        }

                        SharedPreferences pref = context.getSharedPreferences("user_classify", 0);
                        if (map.size() > 0 || list.size() > 0 || marks.size() > 0 || pref != null) {
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            ObjectOutputStream out = null;
                            try {
                                // The .rc layout must match mergeRecordFile: score map, negative
                                // list, mark map, a boolean, and then the preference map when the
                                // boolean is true.
                                out = new ObjectOutputStream(new FileOutputStream(file));
                                out.writeObject(map);
                                out.flush();
                                out.writeObject(list);
                                out.flush();
                                out.writeObject(marks);
                                out.flush();
                                //save user's preference
                                if (pref != null) {
                                    out.writeBoolean(true);
                                    out.flush();
                                    Map<String, ?> entries = pref.getAll();
                                    out.writeObject(entries);
                                } else {
                                    out.writeBoolean(false);
                                }
                                out.flush();
                            } catch (Exception umt) {
                            } finally {
                                if (out != null) {
                                    try {
                                        out.flush();
                                        out.close();
                                    } catch (IOException ex) {
                                    }
                                }
                            }
                        } else if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception ex) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(getContext(), "Error: Cannot save score record in SD card!");
                    }
                });
                return null;
            }
            try {
                File file3 = new File(sdcardPath, "test_history.dat");
                file3.createNewFile();
                OutputStream out3 = new FileOutputStream(file3);
                ObjectOutputStream out1 = new ObjectOutputStream(out3);
                out1.writeInt(-2); //format marker
                // This layout must match the -2 branch of loadRecords: marker, count, then for
                // each entry a long, five ints and two length-prefixed char strings.
                out1.writeInt(history.size());
                out1.flush();
                for (WordEntry m : history) {
                    out1.writeLong(m.getPosition());
                    out1.flush();
                    out1.writeInt(m.getStartIndex());
                    out1.flush();
                    out1.writeInt(m.getEndIndex());
                    out1.flush();
                    out1.writeInt(m.getLeftCount());
                    out1.flush();
                    out1.writeInt(m.getRightCount());
                    out1.flush();
                    out1.writeInt(m.getLimit());
                    out1.flush();
                    out1.writeInt(m.getPhonetic().length());
                    out1.flush();
                    out1.writeChars(m.getPhonetic());
                    out1.flush();
                    out1.writeInt(m.getText().length());
                    out1.flush();
                    out1.writeChars(m.getText());
                    out1.flush();
                }
                out1.flush();
                out1.close();
                out3.close();
            } catch (Exception ex) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        AppUtils.showToast(getContext(), "Error: Cannot save score record in SD card!");
                    }
                });
                return null;
            }
            return null;
        }

    }

    /**
     * Parses a wordbook file into the dictionary in the background and merges its record file.
     */
    private class FileLoadTask extends AsyncTask<Void, Void, Void> {
        File file;
        String baseName = null;

        public FileLoadTask(File fyi) {
            this.file = fyi;
            String filename = file.getName();
            int pos = filename.lastIndexOf('.');
            baseName = (pos != -1 ? filename.substring(0, pos) : filename);
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                InputStream in2 = new FileInputStream(file);
                new LineParser(in2, null, false);
                in2.close();
                mergeRecordFile(baseName);
            } catch (Exception ex) {
            }
            return null;
        }
    }

    /**
     * Asynchronous initialization task that parses the section data, loads the records
     * and runs the classify manager.
     */
    public class InitTask extends AsyncTask<Void, Void, Void> {
        LoadListener callback = null;

        public InitTask(LoadListener c) {
            callback = c;
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                new SectionParser();
                loadRecords();
                new ClassifyManager().removeAllBooks();
            } catch (Exception mfg) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onDone();
            }
        }
    }

    class WordbookExportTask extends AsyncTask<Void, Void, Void> {
        private List<String> entries = null;
        private String path;
        LoadListener callback = null;

        public WordbookExportTask(List<String> lst, String url, LoadListener c) {
            this.entries = lst;
            this.path = url;
            this.callback = c;
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                File file = new File(path);
                file.createNewFile();
                OutputStream out = new FileOutputStream(file);

                Map<String, Map<String, String>> dict = getDictionary();
                Map<String, String> entry = null;
                Matcher matcher = Pattern.compile("\n").matcher("");
                String writes;
                String key;
                if (entries != null) {
                    // idCounter ends as the number of lines written.
                    idCounter = 0;
                    for (String name : entries) {
                        entry = getEntry(name);
                        if (entry != null) {
                            key = entry.get("ItemName");
                            // Only picked entries are written.
                            if (entry.containsKey("Pk") && entry.get("Pk").charAt(0) == '1') {
                                // User words carry their text, "UsI" first. Dictionary words are
                                // written by plain name, with "=UsI" added only when the user
                                // changed the text.
                                if (entry.containsKey("USER")) {
                                    writes = key + "=";
                                    writes += (entry.containsKey("UsI") ? entry.get("UsI") : entry.get("ItemInfo"));
                                } else {
                                    key = AppUtils.stripHtmlTags(key);
                                    writes = key;
                                    if (entry.containsKey("UsI")) {
                                        writes += "=" + entry.get("UsI");
                                    }
                                }
                                writes = matcher.reset(writes).replaceAll("<br>");
                                out.write(writes.getBytes());
                                out.write("\n".getBytes());
                                idCounter++;
                            }
                        }
                    }
                } else if (dict != null) {
                    idCounter = 0;
                    for (Map.Entry<String, Map<String, String>> mentry1 : dict.entrySet()) {
                        entry = mentry1.getValue();
                        if (entry != null && entry.containsKey("Pk") && entry.get("Pk").charAt(0) == '1') {
                            if (entry.containsKey("USER")) {
                                writes = entry.get("ItemName") + "=";
                                writes += (entry.containsKey("UsI") ? entry.get("UsI") : entry.get("ItemInfo"));
                            } else {
                                writes = mentry1.getKey();
                                if (entry.containsKey("UsI")) {
                                    writes += "=" + entry.get("UsI");
                                }
                            }
                            writes = matcher.reset(writes).replaceAll("<br>");
                            out.write(writes.getBytes());
                            out.write("\n".getBytes());
                            idCounter++;
                        }
                    }
                }

                out.flush();
                out.close();
            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onDone();
            }
        }
    }
}
