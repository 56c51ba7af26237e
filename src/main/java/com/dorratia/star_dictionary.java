/*
 * Shows the definition of one word from a StarDict-style dictionary whose files (.ifo, .idx or
 * .idx.dz, .dict or .dict.dz) share the base path stored in preferences under m_dictName. A table
 * of 26 byte offsets, one per letter a to z, lives in AppUtils.markTimesCache.
 * buildSearchTableAsync loads that table from a cache file next to the dictionary or computes it
 * with SearchTableTask, and the static mTableMarking flag marks a running scan. A lookup
 * lowercases the word and skips the index to its first letter's offset, then walks entries with
 * seekWordInIndex until one is not below the word; on an exact match it reads the definition with
 * readEntry. refreshView splits a leading phonetic part off that text according to the
 * sametypesequence letters and shows the rest as plain text or HTML, with fonts and Chinese
 * conversion from preferences. onCreate restores these settings, offers a spinner when several
 * dictionaries exist, and closes the activity when no dictionary or table can be had.
 */
package com.dorratia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.EntryActionMenu;
import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.ChineseConverter;
import com.valrivel.SpeechHelper;
import com.valrivel.TtsSpeaker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Expects a searchkey string extra in the launching intent; onCreate closes the activity when that
 * extra is null or no dictionary path is stored.
 */
public class star_dictionary extends Activity {
    /**
     * Base text size, replaced by the font_size preference in onCreate; the definition view is
     * sized at this value plus 2.
     */
    private float fontSize = 3;
    /**
     * Base path without extension; every dictionary file name is formed by appending a suffix to
     * it. Null means no dictionary is chosen, and explainWord then returns null.
     */
    private String dictPath = null;
    private String bookName = null;
    /**
     * Raw sametypesequence value from the .ifo; refreshView only checks whether it contains h,
     * which sends text to the HTML branch, or m, which selects how a phonetic part is split off.
     */
    private String SameTypeSequence = null;
    private String mWord = null;
    /**
     * Font file for the phonetic line, stored per book under PhoneticFontType_ plus the book name;
     * when null or missing, the bundled phonetic asset is used.
     */
    private String mPhoneticFileStr = null;
    /**
     * Font file for the definition text; when set, it takes precedence over mDefFontType in
     * refreshView.
     */
    private String mCChineseFileStr = null;
    /**
     * Index into defaultfont_array: 0 applies the app typeface through AppUtils, and 1 to 5 select
     * DEFAULT, DEFAULT_BOLD, MONOSPACE, SANS_SERIF and SERIF.
     */
    private int mDefFontType = 0;
    /**
     * When true, definition text passes through ChineseConverter before display; menu id 4 toggles
     * it and stores it as Auto_Tranform_China.
     */
    private boolean mAutoTranChina = false;
    private TtsSpeaker shareTts = null;
    private MenuPopup popupMenu = null;
    /**
     * Static, so it is shared by every instance; SearchTableTask sets it while its background scan
     * runs, and callers check it to avoid starting a second scan.
     */
    private static boolean mTableMarking = false;
    /**
     * Static holder written from inside the filter lambda of findIfoBaseName, because a lambda
     * cannot assign a local variable.
     */
    private static String foundIfoPath = null;
    /**
     * Run by buildSearchTableAsync at once when a table is already cached, or from onPostExecute
     * after a scan, whether or not that scan produced a table.
     */
    public interface OnFinishedListener {
        void onFinished();
    }

    // 從詞典文件中讀取指定偏移量和長度的條目解釋。
    private static int readEntry(String dictPath, int[] arrayofpos, byte[] expBuffer, int expSize){
        // The return value is a status: 1 once at least one byte was read, -2 when neither file
        // could be opened, -3 when the .dz file is not gzip or yields no bytes, and -1 when the
        // plain file yields no bytes, for example when expSize is 0. A .dict.dz file is preferred
        // over .dict.
        InputStream fis = null;
        int p_len = -1;
        // 打開壓縮文件
        File f1 = new File(dictPath + ".dict.dz");
        if (f1.exists()) {
            try {
                fis = new FileInputStream(f1);
                fis = openGzipIfCompressed(fis);
                // openGzipIfCompressed has already closed the file stream when it returns null.
                if (fis == null) return -3;
                // Preset so that a compressed file yielding no bytes reports -3 rather than -1.
                p_len = -3;
            } catch (FileNotFoundException e) {
            }
        } else {
            // 打開未壓縮的文件流。
            File f2 = new File(dictPath + ".dict");
            if (f2.exists()) {
                try {
                    fis = new FileInputStream(f2);
                } catch (FileNotFoundException e) {
                }
            }
        }
        if (fis == null) return -2;
        try {
            // The offset counts bytes of uncompressed content, so for a .dz file the skip
            // decompresses everything before the entry. A negative offset skips nothing.
            skipBytes(fis, arrayofpos[0]);
            int pos = 0;
            // read may return fewer bytes than requested, so this loops until expSize bytes have
            // arrived or the stream ends. A short read still ends with status 1 and leaves the
            // rest of the new buffer as zeros.
            while (expSize > 0) {
                int temp = fis.read(expBuffer, pos, expSize);

                if (temp > 0) {
                    pos += temp;
                    expSize -= temp;
                    p_len = 1;
                }else{
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        return p_len;
    }

    // 返回詞典內容（解壓後）的字節數；文件不存在或無法讀取時返回 0。
    private static long dictContentSize(String dictPath) {
        // For a .dz file the size comes from the gzip trailer, whose last 4 bytes hold the
        // uncompressed length modulo 2^32 in little-endian order; a trailer of 50 C3 00 00 gives
        // 50000. For a plain .dict, File.length is used, which is 0 when the file is missing.
        File dz = new File(dictPath + ".dict.dz");
        if (!dz.exists()) {
            return new File(dictPath + ".dict").length();
        }
        try (RandomAccessFile raf = new RandomAccessFile(dz, "r")) {
            long n = raf.length();
            // 18 bytes is the smallest possible gzip file, a 10-byte header plus the 8-byte
            // trailer; a shorter file, or one not starting with the bytes 1f 8b, is reported as
            // size 0.
            if (n < 18 || raf.read() != 0x1f || raf.read() != 0x8b) return 0;
            raf.seek(n - 4);
            byte[] b = new byte[4];
            raf.readFully(b);
            // The mask keeps sizes of 2 GiB and above positive instead of letting them turn
            // negative as an int.
            return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        } catch (IOException e) {
            return 0;
        }
    }

    // 如果流以 gzip 簽名開頭，返回解壓流；否則關閉流並返回 null。
    public static InputStream openGzipIfCompressed(InputStream in) {
        // The pushback buffer lets the two signature bytes return to the stream, so
        // GZIPInputStream still sees the full header. The caller's stream is closed on every null
        // result and must not be used after one.
        PushbackInputStream pb = new PushbackInputStream(in, 2);
        try {
            byte[] signature = new byte[2];
            int len = pb.read(signature); // read the signature
            // GZIP_MAGIC is 0x8b1f, the first two bytes read as a little-endian short. An empty
            // stream leaves both bytes 0 and fails this test, so only a two-byte read reaches the
            // unread below.
            if (GZIPInputStream.GZIP_MAGIC == ((signature[0] & 0xFF) | ((signature[1] << 8) & 0xFF00))) {
                pb.unread(signature, 0, len); // push back the signature to the
                // stream
                return new GZIPInputStream(pb, 8192);
            } else {
                pb.close();
            }
        } catch (Exception e) {
            try {
                pb.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns the base path of one .ifo file in the user classify directory, or null when that
     * directory path is null or holds no .ifo file. Only the first name the filter sees is kept,
     * in whatever order listFiles visits entries.
     */
    public static String findIfoBaseName(Context ctx) {
        String path = AppUtils.getUserClassifyDir(ctx, false);
        if (path != null) {
            foundIfoPath = null;
            // f is the directory being listed, so new File(f, name) is the candidate file.
            new File(path).listFiles((File f, String name) ->{
                if (null == foundIfoPath && name.endsWith(".ifo")) {
                    foundIfoPath = new File(f, name).getAbsolutePath();
                    return true;

                }

                return false;
            });

            if (null != foundIfoPath) {
                // Drops the 4-character .ifo suffix, so /dicts/words.ifo gives /dicts/words.
                return foundIfoPath.substring(0, foundIfoPath.length() - 4);
            }
        }

        return null;
    }

    // 從 .ifo 文件中讀取詞典名稱和 sametypesequence。
    private String readBookInfo(String dfile, String[] FileType) {
        // Returns null when the .ifo is missing or has no bookname line; FileType[0] is changed
        // only when a sametypesequence line is found.
        String bookname = null;
        InputStream fis = null;
        String idxFile = dfile + ".ifo";
        File f = new File(idxFile);
        if (f.exists()) {
            BufferedReader isr = null;
            try {
                fis = new FileInputStream(f);
                isr = new BufferedReader(new InputStreamReader(fis));
            } catch (FileNotFoundException e) {
            }
            try {
                // 讀取信息文件的內容。
                while (isr != null) {
                    String strLine = isr.readLine();
                    if (strLine == null)
                        break;
                    if (strLine.length() <= 0) continue;
                    // Keys must match exactly, with no spaces: bookname=My Dict gives My Dict, but
                    // bookname = My Dict yields the key "bookname " and is ignored. A later line
                    // with the same key overwrites an earlier one.
                    if (!strLine.matches(".*=.*")) continue;
                    int index = strLine.indexOf('=');
                    if (index == -1) continue;
                    String tmp = strLine.substring(0, index);
                    if (tmp.equals("bookname")) {
                        bookname = strLine.substring(index + 1);
                    }
                    else if(tmp.equals("sametypesequence")){
                        FileType[0] = strLine.substring(index + 1);
                    }

                }
            } catch (Exception e1) {
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return bookname;
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, so this repeats until the count is used
     * up. A skip of 0, as at end of stream, ends the loop so it cannot spin, and zero or negative
     * counts skip nothing.
     */
    private static void skipBytes(InputStream stream, long bytes) throws IOException {
        while (bytes > 0) {
            long skipNumber = stream.skip(bytes);
            if (skipNumber == 0) {
                break;
            }
            bytes -= skipNumber;
        }
    }

    /**
     * Tables are cached under the dictionary's file name without its directory, and the whole map
     * is stored in auto_generate_search_table.cache beside the dictionary. The disk file is read
     * only while the in-memory map is null. A null path, or a scan already marked as running,
     * returns without calling the listener.
     */
    public static void buildSearchTableAsync(String dict,  OnFinishedListener onFinished) {
        if (mTableMarking)
            return;
        if(null == dict)
            return;
        if (AppUtils.markTimesCache == null) {
            try (FileInputStream fin = new FileInputStream(new File(new File(dict).getParent(), "auto_generate_search_table.cache"));
                 ObjectInputStream ois = new ObjectInputStream(fin)) {
                AppUtils.markTimesCache = (HashMap<String, List<Long>>) ois.readObject();
            } catch (Exception e){}
        }

        String bookName = new File(dict).getName();
        if (AppUtils.markTimesCache != null) {
            if (AppUtils.markTimesCache.containsKey(bookName)) {
                if(null != onFinished)
                    onFinished.onFinished();
                return;
            }
        } else {
            // An empty map is created here so onPostExecute always has a map to put the new table
            // into.
            AppUtils.markTimesCache = new HashMap<>();
        }
        SearchTableTask task = new SearchTableTask(dict, onFinished);
        // execute on the default executor runs tasks one after another on a background thread, and
        // the result returns on the main thread.
        task.execute();
    }

    // 查詢是否存在單詞
    public static boolean hasWord(Context context, String word) {
        // Works on the dictionary named by m_dictName and needs its letter table; without
        // preferences, table or index file the answer is false. An empty word throws at charAt(0),
        // and the catch turns that into false.
        SharedPreferences sharePrefs =
                AppUtils.getAppPrefs(context);

        if (sharePrefs == null)
            return false;

        InputStream fis4Idx = null;

        String dictPath = sharePrefs.getString("m_dictName", null);
        List<Long> indexAddr = AppUtils.getCachedTimestamps(dictPath);
        if (indexAddr == null)
            return false;

        // 打開索引文件（或壓縮的索引文件）。
        File compressedIdx = null;
        File plainIdx = new File(dictPath + ".idx");
        if (plainIdx.exists()) {
            try {
                fis4Idx = new BufferedInputStream(new FileInputStream(plainIdx));
            } catch (FileNotFoundException e) {
            }
        } else {
            compressedIdx = new File(dictPath + ".idx.dz");
            if (compressedIdx.exists()) {
                try {
                    fis4Idx = new FileInputStream(compressedIdx);
                    fis4Idx = openGzipIfCompressed(fis4Idx);
                } catch (FileNotFoundException e) {
                }
            }
        }

        if (fis4Idx == null)
            return false;

        boolean found = false;

        try {
            word = word.toLowerCase(Locale.US);
            // Lowercasing with Locale.US keeps the mapping from the device language out of the
            // lookup. The first letter picks the table slot: apple gives 'a' - 'a' = 0, so
            // indexAddr.get(0) bytes are skipped. A word starting outside a to z reads from the
            // start of the index.
            int chr = word.charAt(0) - 'a';
            if (indexAddr != null && chr >=0 && chr < 26)
                skipBytes(fis4Idx, indexAddr.get(chr));


            // The second character becomes the filter for seekWordInIndex, so only entries with
            // that second byte are compared; a one-letter word passes 0.
            chr = 0;
            if (word.length() > 1)
                chr = word.charAt(1);

            int[] p_pos = new int[1];
            int[] p_len = new int[1];
            String[] p_word = new String[1];

            while (seekWordInIndex(fis4Idx, (char)chr, p_word, p_pos, p_len)) {
                // 檢查找到的單詞與查詢的是否相同。
                int cmp = word.compareToIgnoreCase(p_word[0]);
                // Entries are expected in ascending order: while the word sorts after the entry
                // the scan continues, and the first entry not below it ends the search, whether it
                // matches or not.
                if (cmp > 0) {
                    continue;
                }

                // 如果找到相同詞條，標記為已找到
                if (word.equalsIgnoreCase(p_word[0])) {
                    found = true;
                }

                break;
            }
        } catch (Exception e) {
        }finally{
            try {
                fis4Idx.close();
            } catch (Exception e) {
            }
        }

        return found;
    }

    // 在打開的索引文件中查找第二個字符為c0的詞條（c0為'\0'時不限），
    // 將該詞條的偏移量和長度賦給int數組p_pos[0]和p_len[0]中,p_word保存詞條的內容。
    public static boolean seekWordInIndex(InputStream fis, char c0,
            String[] p_word, int[] p_pos, int[] p_len) {
        // Each record is a word ended by a zero byte, then a 4-byte offset and a 4-byte size, read
        // big-endian as ByteBuffer does by default. The test compares the raw second byte with
        // c0's char code, so it can only match when c0 is below 256. With c0 equal to 0, b is
        // reset to false on each pass, so a one-byte entry is returned, while longer entries set b
        // from their second byte. Returns false at end of stream and true after a match or after
        // any exception.
        byte[] bTmp = new byte[256];
        boolean b = true;
        while (b) {
            if (c0 == '\0') {
                b = false;
            }
            try {
                int j = 0;
                while (j < 256) {
                    int aa = fis.read();
                    if (aa == -1) {
                        return false;
                    }
                    if (aa == '\0') {
                        break;
                    }
                    bTmp[j] = (byte) aa;
                    // Only the byte at position 1 decides b; a one-byte word never reaches it, so
                    // b keeps its value from the previous pass.
                    if (j == 1) {
                        if (aa == c0) {
                            b = false;
                        } else {
                            b = true;
                        }
                    }
                    j++;
                }

                // The offset and size of a skipped record are passed over; skip may return less
                // than 8, so the remainder is skipped once more.
                if (b) { // skip offset and size (8 bytes).
                    int skip = (int)fis.skip(4 * 2);

                    if (skip > 0 && skip < 8) {
                        fis.skip(8 - skip);
                    }
                } else {
                    // The word bytes are decoded with the platform default charset.
                    p_word[0] = new String(Arrays.copyOfRange(bTmp, 0, j));

                    for (int k = 0; k < 4; k++) {
                        int aa = fis.read();
                        bTmp[k] = (byte) aa;
                    }
                    p_pos[0] = (ByteBuffer.wrap(bTmp, 0, 4)).getInt();

                    for (int k = 0; k < 4; k++) {
                        int aa = fis.read();
                        bTmp[k] = (byte) aa;
                    }
                    // A size that reads as a negative int, or one beyond dictContentSize, makes
                    // the callers allocate an empty buffer instead.
                    p_len[0] = (ByteBuffer.wrap(bTmp, 0, 4)).getInt();
                }
            } catch (Exception e) {
                break;
            }
        }
        return true;
    }

    /**
     * Scans the whole index once in the background and produces 26 offsets, one per lowercase
     * letter, that lookups later skip to; onPostExecute stores them in the shared cache and on
     * disk.
     */
    private static class SearchTableTask extends AsyncTask<Void, Void, Void> {
        private String path = null;
        private List<Long> indexAddr = null;
        OnFinishedListener listener = null;
        SearchTableTask(String path, OnFinishedListener listener) {
            this.listener = listener;
            this.path = path;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Set on the worker thread, so the flag turns true only once the task actually starts
            // running; both return paths clear it.
            mTableMarking = true;
            InputStream Idx_in = null;
            Long[] arrayofIndexAddr = new Long[26];
            File plainIdx = new File(path + ".idx");
            if (plainIdx.exists()) {
                try {
                    Idx_in = new BufferedInputStream(new FileInputStream(plainIdx));
                } catch (FileNotFoundException e) {
                }
            } else {
                File compressedIdx = new File(path + ".idx.dz");
                if (compressedIdx.exists()) {
                    try {
                        Idx_in = new FileInputStream(compressedIdx);
                        Idx_in = openGzipIfCompressed(Idx_in);
                    } catch (FileNotFoundException e) {
                    }
                }
            }
            if (Idx_in == null){
                mTableMarking = false;
                return null;
            }
            boolean loop = true;
            long count = 0;
            try {
                // Letters are searched in order over one stream, so the scan for b starts just
                // after the first a entry. Each record adds its word byte count plus 8 to count,
                // and the terminating zero byte is not added: records ab then ba leave count at 10
                // after the first, so b's slot is 10.
                for (int chr = 0; chr < 26; chr++) {
                    char c0 = (char) (chr + 'a');
                    arrayofIndexAddr[chr] = 0L;
                    boolean found = false;
                    while (loop) {
                        int j = 0;
                        while (j < 256) {
                            int aa = Idx_in.read();
                            // At end of stream j keeps counting up to 256 to end the inner loop.
                            // loop then stays false, so this letter and every later one keep
                            // offset 0, and lookups for them read from the start of the index.
                            if (aa == -1) {
                                loop = false;
                                j++;
                                continue;
                            }
                            if (aa == '\0') {
                                break;
                            }
                            // Only the first byte is tested, against the lowercase letter, so
                            // entries starting with an upper-case letter or any other byte never
                            // set a slot.
                            if (j == 0) {
                                found = aa == c0;
                                if (found){
                                    arrayofIndexAddr[chr] = count;
                                }
                            }
                            j++;
                        }

                        int skip = (int) Idx_in.skip(4 * 2);
                        if (skip > 0 && skip < 8) {
                            Idx_in.skip(8 - skip);
                        }
                        j += 8;
                        count += j;
                        if (found) {
                            break;
                        }
                    }
                }
                // indexAddr stays null if anything above threw, and onPostExecute then stores
                // nothing.
                indexAddr = new ArrayList<>(Arrays.asList(arrayofIndexAddr));
            } catch (Exception e) {
            }finally{
                try {
                    Idx_in.close();
                } catch (Exception e) {
                }
            }

            mTableMarking = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread. The whole markTimesCache map, with the tables of other
            // dictionaries, is rewritten to the cache file, and write errors are ignored, so the
            // in-memory table is still used. The listener is called even when no table was
            // produced, so callers check the cache again.
            super.onPostExecute(result);
            if (indexAddr != null){
                String bookName = new File(path).getName();
                AppUtils.markTimesCache.put(bookName, indexAddr);
                try (FileOutputStream fos = new FileOutputStream(new File(new File(path).getParent(), "auto_generate_search_table.cache"));
                     ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    oos.writeObject(AppUtils.markTimesCache);
                    oos.flush();
                } catch (Exception e) {
                }
            }
            if (listener != null){
                listener.onFinished();
            }
        }
    };

    // 查詢單詞的解釋。
    public static String lookupWord(Context context, String word) {
        // Same search as hasWord, but an exact match returns the definition bytes decoded with the
        // platform default charset. Returns null for a missing table, index or entry, and for any
        // read status other than 1.
        SharedPreferences sharePrefs =
                AppUtils.getAppPrefs(context);

        if (sharePrefs == null)
            return null;

        InputStream fis4Idx = null;

        String dictPath = sharePrefs.getString("m_dictName", null);
        List<Long> indexAddr = AppUtils.getCachedTimestamps(dictPath);
        if (indexAddr == null)
            return null;

        // 打開索引文件（或壓縮的索引文件）。
        File compressedIdx = null;
        File plainIdx = new File(dictPath + ".idx");
        if (plainIdx.exists()) {
            try {
                fis4Idx = new BufferedInputStream(new FileInputStream(plainIdx));
            } catch (FileNotFoundException e) {
            }
        } else {
            compressedIdx = new File(dictPath + ".idx.dz");
            if (compressedIdx.exists()) {
                try {
                    fis4Idx = new FileInputStream(compressedIdx);
                    fis4Idx = openGzipIfCompressed(fis4Idx);
                } catch (FileNotFoundException e) {
                }
            }
        }
        if (fis4Idx == null)
            return null;

        // 我們只解釋完整相同的詞條。
        String strExp = null;
        try {
            word = word.toLowerCase(Locale.US);
            int chr = word.charAt(0) - 'a';
            if (indexAddr != null && chr >=0 && chr < 26) {
                skipBytes(fis4Idx, indexAddr.get(chr));
            }

            chr = 0;
            if (word.length() > 1)
                chr = word.charAt(1);

            int[] p_pos = new int[1];
            int[] p_len = new int[1];
            String[] p_word = new String[1];

            while (seekWordInIndex(fis4Idx, (char)chr, p_word, p_pos, p_len)) {
                // 檢查找到的單詞與查詢的是否相同。
                int cmp = word.compareToIgnoreCase(p_word[0]);
                if (cmp > 0) {
                    continue;
                }

                // 如果找到相同詞條，返回該詞條的解釋
                if (word.equalsIgnoreCase(p_word[0])) {
                    // The index size is used only when it lies between 0 and the dictionary's
                    // content size; otherwise a zero-length buffer makes readEntry read nothing
                    // and return a status other than 1. Example: size 1200 with 50000 content
                    // bytes allocates 1200 bytes.
                    boolean validLen = p_len[0] >= 0 && p_len[0] <= dictContentSize(dictPath);
                    byte[] expBuffer = new byte[validLen ? p_len[0] : 0];

                    int result = readEntry(dictPath,p_pos,expBuffer,expBuffer.length);
                    if(result == 1){
                        strExp = new String(expBuffer);
                    }
                }
                break;
            }
        } catch (Exception e) {
        }finally{
            try {
                fis4Idx.close();
            } catch (Exception e) {
            }
        }
        return strExp;
    }

    // 刷新界面，顯示當前單詞的解釋。
    private void refreshView() {
        // Looks mWord up again on every call and rebuilds the title, typeface, phonetic line and
        // definition from the current fields.
        float mWordSize = fontSize;
        // book
        TextView oa = (TextView) findViewById(R.id.ItemTitle);
        if (oa != null){
            if (bookName != null) {
                oa.setText(bookName);
            }else if (dictPath != null) {
                File f = new File(dictPath);
                oa.setText(f.getName());
            }
        }

        boolean bHtml = false;
        // h for html, m for pure word
        boolean bMtype = false;
        if (SameTypeSequence != null && SameTypeSequence.contains("h"))
            bHtml = true;
        if (SameTypeSequence != null && SameTypeSequence.contains("m"))
            bMtype = true;

        String exp = explainWord(mWord);

        TextView ob = (TextView) findViewById(R.id.textView1);
        if (ob != null){
            // The one-argument setTextSize takes scaled pixels, so the size follows the user's
            // text scale.
            ob.setTextSize(mWordSize + 2);
            // A chosen font file wins; if its path no longer exists, the typeface is left as it
            // was and mDefFontType is not applied.
            if (mCChineseFileStr != null) {
                File FontList = new File(mCChineseFileStr);
                if (FontList.exists()) {
                    Typeface font = Typeface.createFromFile(FontList);
                    ob.setTypeface(font);
                }

            }else{
                // This mapping is the same as the one in the default font dialog of
                // onMenuItemSelected, which stores the index read here.
                switch (mDefFontType) {
                    case 0:
                        AppUtils.applyTypefaceToViews(this, true, ob);
                        break;
                    case 1:
                        ob.setTypeface(Typeface.DEFAULT);
                        break;
                    case 2:
                        ob.setTypeface(Typeface.DEFAULT_BOLD);
                        break;
                    case 3:
                        ob.setTypeface(Typeface.MONOSPACE);
                        break;
                    case 4:
                        ob.setTypeface(Typeface.SANS_SERIF);
                        break;
                    case 5:
                        ob.setTypeface(Typeface.SERIF);
                        break;
                    default:
                        break;
                }
            }
            if (exp != null && exp.length() > 0) {
                // Phonetic splitting runs only for non-HTML text of at least 5 characters; shorter
                // text and HTML go to toSpanned in the else branch.
                if (!bHtml && exp.length() >= 5) {
                    String strSoundSymbol = null;
                    if (bMtype) {
                        // With m in the type sequence, a zero character between the phonetic part
                        // and the definition takes priority; it is used only beyond position 1,
                        // otherwise the text stays whole.
                        int index1 = exp.indexOf(0);
                        if (index1 != -1) { // m_type stype.
                            if (index1 > 1) {
                                strSoundSymbol = exp.substring(0, index1);
                                exp = exp.substring(index1 + 1);
                            }
                        } else {
                            index1 = 0;
                            // Bracket form: "[apl] n. fruit" has ']' at 4, so the phonetic is
                            // "[apl]", one following space is dropped, and "n. fruit" remains. A
                            // leading '*' is left out of the phonetic, and a ']' at 2 or less
                            // keeps no phonetic but still cuts the text.
                            if (exp.charAt(index1) == '['
                                    || exp.startsWith("*[")) {
                                index1 = exp.indexOf("]");
                                if (index1 != -1) {
                                    if (index1 > 2) {
                                        strSoundSymbol = exp.substring(exp.charAt(0)==  '*' ? 1 : 0, index1 + 1);
                                    }
                                    int skip = index1 + 1 < exp.length()
                                            && (exp.charAt(index1 + 1) == ' '
                                            || exp.charAt(index1 + 1) == '\n') ? 1
                                            : 0;
                                    exp = exp.substring(index1 + skip + 1);
                                }
                            } else if (exp.charAt(0) == '/') {
                                // Slash form: "/apl/ n: fruit" gives the phonetic "/apl/" and "n:
                                // fruit". The first replacement turns ": " into a line break plus
                                // " * ". The second puts a line break before each space that is
                                // followed by a space or '*'. The result is "n", two line breaks,
                                // then " * fruit".
                                index1 = exp.indexOf("/", 1);
                                if (index1 != -1) {
                                    strSoundSymbol = exp.substring(0, index1 + 1);
                                    int skip = exp.charAt(index1 + 1) == ' '
                                            || exp.charAt(index1 + 1) == '\n' ? 1
                                            : 0;
                                    exp = exp.substring(index1 + skip + 1);
                                }
                                exp = exp.replaceAll(": ", "\n * ");
                                exp = exp.replaceAll(" (?=[ *])", "\n ");
                            } else if (exp.charAt(0) == '<') {
                                // Works like the bracket form with '>' as the end, keeping a
                                // phonetic only when '>' lies beyond position 1.
                                index1 = exp.indexOf(">");
                                if (index1 != -1) {
                                    if (index1 > 1) {
                                        strSoundSymbol = exp.substring(0, index1 + 1);
                                    }
                                    int skip = exp.charAt(index1 + 1) == ' '
                                            || exp.charAt(index1 + 1) == '\n' ? 1
                                            : 0;
                                    exp = exp.substring(index1 + skip + 1);
                                }
                            }
                        }
                    } else { // only t_type exists.
                        // Without m, a leading 't' starts a phonetic part that runs up to the zero
                        // character, and the 't' itself is dropped: "tapl", a zero, then "fruit"
                        // gives phonetic "apl" and text "fruit".
                        if (exp.charAt(0) == 't') {
                            int index1 = exp.indexOf(0);
                            if (index1 != -1) {
                                if (index1 > 1) {
                                    strSoundSymbol = exp.substring(1,index1);
                                }
                                int skip = exp.charAt(index1 + 1) == ' '
                                        || exp.charAt(index1 + 1) == '\n' ? 1
                                        : 0;
                                exp = exp.substring(index1 + skip + 1);
                            }
                        }
                        // A leading 'm' marker is removed whether or not a 't' part came first.
                        if(exp.charAt(0) == 'm'){ // remove 'm',means word.
                            exp = exp.substring(1);
                        }
                    }
                    LinearLayout ol = (LinearLayout) findViewById(R.id.ThreeFrame);
                    // The phonetic row is hidden when no phonetic part was found; its font is the
                    // per-book file when that exists, else the bundled phonetic/phonetic.ttf
                    // asset.
                    if (strSoundSymbol != null) {
                        ol.setVisibility(View.VISIBLE);
                        TextView ol1 = (TextView) findViewById(R.id.ItemWord2);
                        String path = mPhoneticFileStr;
                        boolean IsThere = false;
                        if (path != null) {
                            File FontList = new File(path);
                            IsThere = FontList.exists();
                            if (IsThere) {
                                Typeface font = Typeface.createFromFile(FontList);
                                ol1.setTypeface(font);
                            }
                        }
                        if (!IsThere) {
                            Typeface font = Typeface.createFromAsset(
                                    getAssets(), "phonetic/phonetic.ttf");
                            ol1.setTypeface(font);

                        }

                        ol1.setText(strSoundSymbol);
                    } else {
                        ol.setVisibility(View.GONE);
                    }

                    // Conversion runs after splitting, so only the definition text is converted,
                    // never the phonetic part.
                    if (mAutoTranChina)
                        exp = ChineseConverter.create(this).convert(exp, false);
                    ob.setText(exp);
                } else {
                    if (mAutoTranChina)
                        exp = ChineseConverter.create(this).convert(exp, false);

                    ob.setText(toSpanned(exp));
                }
            } else {
                // The message separates a word not found in a chosen dictionary from a missing
                // dictionary path.
                ob.setText(dictPath != null ? R.string.unfound_data : R.string.unfound_dictfile);
            }
        }
    }

    /**
     * Switches to another dictionary: reads its .ifo, stores path, book name and type sequence so
     * later launches and the static lookups use them, then reloads the per-book phonetic font
     * path. A missing or empty sametypesequence removes the stored value. No letter table is built
     * here.
     */
    private void setDictPath(String path){
        dictPath = path;

        String sameTypes[] = new String[1];
        bookName = readBookInfo(dictPath, sameTypes);

        SharedPreferences sp = AppUtils.getAppPrefs(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("m_dictName", dictPath);
        ed.putString("m_dictBookName", bookName);
        if(null != sameTypes[0] && sameTypes[0].length() > 0){
            ed.putString("m_dictSameType", sameTypes[0]);
            SameTypeSequence = sameTypes[0];
        }else{
            ed.remove("m_dictSameType");
            SameTypeSequence = null;
        }
        ed.apply();
        // If the .ifo has no book name, string concatenation makes the key PhoneticFontType_null.
        mPhoneticFileStr = sp.getString("PhoneticFontType_"
                + bookName, null);
    }

    /**
     * The overload with flags exists only from API 24; older releases use the one-argument form.
     */
    private Spanned toSpanned(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }else{
            return Html.fromHtml(text);
        }
    }

    /**
     * A new MenuPopup is built on every call unless one is still showing. The second addItem
     * arguments, 3, 4, 0, 1 and 2, are the ids that onMenuItemSelected handles, and the toggle's
     * label names the state it will switch to.
     */
    private boolean showMenu(View anchor) {
        if (popupMenu != null && popupMenu.isShowing()) {
            return true;
        }

        popupMenu = new MenuPopup(this, 1);
        popupMenu.setOnItemClickListener((item, id) ->{
            onMenuItemSelected(id);
        });

        popupMenu.addItem(2, 3, 0, R.string.put_on_classify);
        popupMenu.addItem(1, 4, 0, mAutoTranChina ? R.string.no_transform_china : R.string.transform_china);
        popupMenu.addItem(1, 0, 0, R.string.defaultfont);
        popupMenu.addItem(0, 1, 0, R.string.selpfont);
        popupMenu.addItem(0, 2, 0, R.string.selcfont);
        popupMenu.show(anchor);
        popupMenu.setPosition(4);
        return true;

    }

    // 読取條目
    public String explainWord(String word) {
        // Unlike lookupWord, works without a letter table by scanning the index from its start,
        // and returns messages for a missing index, a .idx.dz that is not gzip, or a failed read.
        // Returns null when no entry matches or when reading the index throws after the letter
        // skip.
        if (dictPath == null)
            return null;

        // 我們只解釋完整相同的詞條。
        String strExp = null, defDis = null;
        InputStream fis4Idx = null;

        List<Long> indexAddr = AppUtils.getCachedTimestamps(dictPath);

        // 首先打開索引文件，得到每個索引單元的詞條名字、解釋的堆存偏移量。
        File compressedIdx = null;
        File plainIdx = new File(dictPath + ".idx");
        if (plainIdx.exists()) {
            try {
                fis4Idx = new BufferedInputStream(new FileInputStream(plainIdx));
            } catch (FileNotFoundException e) {
            }
        } else {
            compressedIdx = new File(dictPath + ".idx.dz");
            if (compressedIdx.exists()) {
                try {
                    // defDis is set only on the compressed path, so a failed skip to the letter
                    // offset returns this message for .idx.dz and null for a plain .idx.
                    defDis = String.format(getString(R.string.nofoundstardict4), bookName);
                    fis4Idx = new FileInputStream(compressedIdx);
                    fis4Idx = openGzipIfCompressed(fis4Idx);
                    if (fis4Idx == null)
                        return defDis;
                } catch (FileNotFoundException e) {
                }
            }
        }
        if (fis4Idx == null)
            return String.format(getString(R.string.nofoundstardict),bookName);
        try {
            try {
                word = word.toLowerCase(Locale.US);
                if (indexAddr != null) {
                    int chr = word.charAt(0) - 'a';
                    if (chr >=0 && chr < 26)
                        skipBytes(fis4Idx, indexAddr.get(chr));
                }
            } catch (Exception e) {
                return defDis;
            }

            int chr = 0;
            if (word.length() > 1)
                chr = word.charAt(1);

            int[] p_pos = new int[1];
            int[] p_len = new int[1];
            String[] p_word = new String[1];

            while (seekWordInIndex(fis4Idx, (char)chr, p_word, p_pos, p_len)) {
                // 檢查找到的單詞與查詢的是否相同。
                int cmp = word.compareToIgnoreCase(p_word[0]);
                if (cmp > 0) {
                    continue;
                }

                // 如果找到相同詞條，返回該詞條的解釋
                if (word.equalsIgnoreCase(p_word[0])) {
                    boolean validLen = p_len[0] >= 0 && p_len[0] <= dictContentSize(dictPath);
                    byte[] expBuffer = new byte[validLen ? p_len[0] : 0];

                    int result = readEntry(dictPath,p_pos,expBuffer,expBuffer.length);
                    if(result == 1){
                        strExp = new String(expBuffer);
                    }else{
                        String my_cword = null;
                        // -2 means no .dict or .dict.dz could be opened and -3 that the .dz is not
                        // gzip or gave no bytes; any other status, such as -1 for an empty plain
                        // read, uses the general message.
                        switch (result) {
                            case -2:
                                my_cword = String.format(getString(R.string.nofoundstardict2),bookName);
                                break;
                            case -3:
                                my_cword = String.format(getString(R.string.nofoundstardict3),bookName);
                                break;
                            default:
                                my_cword = String.format(getString(R.string.nofoundstardict1),bookName);
                                break;
                        }

                        strExp = my_cword;
                    }

                }
                break;
            }
        } catch (Exception e) {
        }finally{
            try {
                fis4Idx.close();
            } catch (Exception e) {
            }
        }
        return strExp;

    }

    private boolean onMenuItemSelected(int id) {
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            // Choosing a built-in font clears the definition font file, the stored Chinese font
            // path and the per-book phonetic font preference, and resets the phonetic view to the
            // bundled asset.
            case 0: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.defaultfont);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setItems(R.array.defaultfont_array, (DialogInterface dialog, int which) ->{
                        mDefFontType = which;
                        mCChineseFileStr = null;
                        TextView ob = (TextView) findViewById(R.id.textView1);
                        if (ob != null){
                            switch (which) {
                                case 0:
                                    AppUtils.applyTypefaceToViews(this, true, ob);
                                    break;
                                case 1:
                                    ob.setTypeface(Typeface.DEFAULT);
                                    break;
                                case 2:
                                    ob.setTypeface(Typeface.DEFAULT_BOLD);
                                    break;
                                case 3:
                                    ob.setTypeface(Typeface.MONOSPACE);
                                    break;
                                case 4:
                                    ob.setTypeface(Typeface.SANS_SERIF);
                                    break;
                                case 5:
                                    ob.setTypeface(Typeface.SERIF);
                                    break;
                                default:
                                    break;
                            }
                        }

                        TextView ob2 = (TextView) findViewById(R.id.ItemWord2);
                        if (ob2 != null){
                            ob2.setTypeface(Typeface.createFromAsset(
                                    getAssets(), "phonetic/phonetic.ttf"));
                        }
                        SharedPreferences.Editor sp = AppUtils.getPrefsEditor(this);
                        sp.remove("PhoneticFontType_" + bookName);
                        sp.remove("m_fontTypeCPath");
                        sp.putInt("m_deffontType", which);
                        sp.apply();
                    });
                    builder.show();
                    return true;
                }
            case 1:
            case 2:{
                    // Both pickers open FileDialog in the font directory, limited to .ttf files
                    // and without folder selection; request code 90 is the phonetic font and 91
                    // the definition font, both handled in onActivityResult.
                    Intent intent = new Intent(getBaseContext(), FileDialog.class);
                    intent.putExtra("START_PATH", AppUtils.getFontDir(getBaseContext(), false));
                    intent.putExtra("CAN_SELECT_DIR", false);
                    intent.putExtra("FORMAT_FILTER", new String[] {
                            "ttf"
                    });
                    startActivityForResult(intent, id == 1 ? 90 : 91);
                    return true;
                }
            case 3:{
                String tmpStr = null;
                try {
                    // Any failure here, such as an empty clipboard or an item without text, leaves
                    // tmpStr null, which becomes an empty string below.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData abc = clipboard.getPrimaryClip();
                    ClipData.Item item = abc.getItemAt(0);
                    tmpStr = item.getText().toString();
                    if(tmpStr.length() > 0) {
                        tmpStr = ChineseConverter.convert(this, tmpStr);
                        // A leading 釋義 becomes [釋義] before the text is formatted for HTML.
                        tmpStr = AppUtils.formatForHtml(tmpStr.replaceAll("^釋義", "[$0]"));
                    }
                } catch (Exception e2) {
                }
                // An existing entry for the word gets the clipboard text under UsI; otherwise a
                // new map with ItemName and ItemInfo is built, and either map goes to the classify
                // editor.
                Map<String,String> myItem = DictionaryManager.getInstance().getEntry(mWord);
                String usInfo;
                if(null == myItem){
                    myItem = new HashMap<>(2);
                    myItem.put("ItemName", mWord);
                    usInfo = "ItemInfo";
                }else{
                    usInfo = "UsI";
                }
                if(null == tmpStr)
                    tmpStr = "";
                myItem.put(usInfo, tmpStr);

                new EntryActionMenu(this).showClassifyEditor(myItem);
                return true;
            }
            case 4:
                // The toast names the new state, refreshView shows the change at once, and the
                // value is stored for later launches.
                mAutoTranChina = !mAutoTranChina;
                Toast.makeText(getApplication(), mAutoTranChina ? R.string.transform_china : R.string.no_transform_china,
                        Toast.LENGTH_SHORT).show();
                refreshView();
                SharedPreferences.Editor sp = AppUtils.getPrefsEditor(this);
                sp.putBoolean("Auto_Tranform_China",
                        mAutoTranChina);
                sp.apply();
                return true;
            default:
                return false;
        }
    }

    /**
     * Only RESULT_OK results are used: 90 stores the phonetic font per book and 91 the definition
     * font, each applied to its view at once when the file exists. A result without RESULT_PATH
     * stores null, and later refreshes then fall back to the asset or the default font type.
     */
    @Override
    public synchronized void onActivityResult(final int requestCode,
                                              int resultCode, final Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 90) {
                mPhoneticFileStr = data.getStringExtra("RESULT_PATH");
                SharedPreferences.Editor sp = AppUtils.getPrefsEditor(this);
                sp.putString("PhoneticFontType_"
                        + bookName, mPhoneticFileStr);
                sp.apply();
                if (mPhoneticFileStr != null) {
                    File FontList = new File(mPhoneticFileStr);

                    if (FontList.exists()) {
                        TextView ob = (TextView) findViewById(R.id.ItemWord2);
                        if (ob != null){
                            Typeface font = Typeface.createFromFile(FontList);
                            ob.setTypeface(font);
                        }
                    }
                }
            }
            if (requestCode == 91) {
                mCChineseFileStr = data.getStringExtra("RESULT_PATH");
                SharedPreferences.Editor sp = AppUtils.getPrefsEditor(this);
                sp.putString("m_fontTypeCPath",
                        mCChineseFileStr);
                sp.apply();
                if (mCChineseFileStr != null) {
                    File FontList = new File(mCChineseFileStr);
                    if (FontList.exists()) {
                        TextView ob = (TextView) findViewById(R.id.textView1);
                        if (ob != null){
                            Typeface font = Typeface.createFromFile(FontList);
                            ob.setTypeface(font);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.star_dictionary);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle bu = getIntent().getExtras();
        mWord = bu.getString("searchkey");
        if (mWord == null) {
            finish();
            return;
        }
        // Get the stardict path.
        SharedPreferences sharePrefs =
                AppUtils.getAppPrefs(this);
        if (sharePrefs != null) {
            // bookName is read before the phonetic font key because that key contains it.
            fontSize = sharePrefs.getInt("font_size",
                    AppUtils.fontSize);
            dictPath = sharePrefs.getString("m_dictName", null);
            bookName = sharePrefs.getString("m_dictBookName", null);
            SameTypeSequence = sharePrefs.getString("m_dictSameType", null);
            mPhoneticFileStr = sharePrefs.getString("PhoneticFontType_"
                    + bookName, null);
            mCChineseFileStr = sharePrefs.getString("m_fontTypeCPath", null);
            mDefFontType = sharePrefs.getInt("m_deffontType", 0);
            mAutoTranChina = sharePrefs.getBoolean("Auto_Tranform_China",
                    false);
        }

        if (dictPath != null) {
            // The speech engine is created only when a dictionary is set; onResume hands it to
            // SpeechHelper and onDestroy shuts it down.
            shareTts = SpeechHelper.initEngine(this);
            ImageView back2main = (ImageView) findViewById(R.id.ivBack2Main);
            back2main
                    .setOnClickListener(v -> finish());

            TextView ob3 = (TextView) findViewById(R.id.ItemTitle);
            if (ob3 != null) {
                ob3.setOnClickListener(v -> finish());
            }

            ImageView more = (ImageView) findViewById(R.id.ivMenu);
            if (more != null) {
                more.setOnClickListener(v -> showMenu(v));
            }

            String user_dict_path = AppUtils.getUserClassifyDir(this, false);
            if (user_dict_path != null) {
                List<String> itemNames = new ArrayList<>();
                File dictsPath = new File(user_dict_path);
                int selectedIndex = -1;
                // Lists the base names of .ifo files. The dictionary whose file name equals a base
                // name is preselected, and a later match replaces an earlier one.
                File[] ifoFiles = dictsPath.listFiles();
                for (File ifo_file : ifoFiles != null ? ifoFiles : new File[0]) {
                    String std = ifo_file.getName();
                    if (std.endsWith(".ifo")) {
                        String pathName = std.substring(0, std.length() - 4);
                        if (new File(dictPath).getName().equals(pathName)) {
                            selectedIndex = itemNames.size();
                        }

                        itemNames.add(pathName);
                    }
                }
                // The spinner appears only with at least two dictionaries. If the initial
                // selection fires onItemSelected, the name check below returns early because it
                // matches the current dictionary.
                if (itemNames.size() > 1) {
                    Spinner spinner = findViewById(R.id.star_dict_spinner);
                    ArrayAdapter<String> spinnerAdapter =
                            new ArrayAdapter<>(this, R.layout.spinner_item, itemNames);
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
                    spinner.setAdapter(spinnerAdapter);
                    if (selectedIndex != -1) {
                        spinner.setSelection(selectedIndex);
                    }
                    spinner.setVisibility(View.VISIBLE);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String selectedItem = (String) parent.getSelectedItem();
                            if (dictPath != null && new File(dictPath).getName().equals(selectedItem)) {
                                return;
                            }
                            // The new path is stored first. If a scan is already running, the view
                            // is refreshed at once, and explainWord may scan the index from its
                            // start; otherwise a table is built and the view refreshed when the
                            // scan ends.
                            findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
                            setDictPath(AppUtils.getUserClassifyDir(getApplicationContext(), false) + "/"+selectedItem);
                            if (mTableMarking) {
                                findViewById(R.id.marker_progress).setVisibility(View.GONE);
                                refreshView();
                                return;
                            }
                            buildSearchTableAsync(dictPath,()->{
                                findViewById(R.id.marker_progress).setVisibility(View.GONE);
                                refreshView();
                            });
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }

            EditText mEdloopkup = (EditText) findViewById(R.id.etItemWord);

            if (mEdloopkup != null) {
                mEdloopkup.setText(mWord);
                // The field shows the word as passed, while lookups use the trimmed form; Enter
                // reads the field again and trims it.
                mWord = mWord.trim();
                mEdloopkup.setOnKeyListener((v, keyCode, event) -> {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)
                            && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        // The keyboard is hidden before the new word is looked up.
                        imm.hideSoftInputFromWindow(v.getWindowToken(),
                                0);

                        mWord = ((TextView) v).getText().toString().trim();
                        refreshView();
                        return true;
                    }
                    return false;
                });

            }
            Button SpeakButton = (Button) findViewById(R.id.BtnSpeeh);
            // Speak the current word.
            if (SpeakButton != null) {
                SpeakButton.setOnClickListener(
                        v -> SpeechHelper.speakText(mWord, true));
            }
            // bookName is read from the .ifo when it was never stored, so the title, messages and the
            // per-book font key have a name.
            if(bookName == null)
                setDictPath(dictPath);
            // With a table the definition is shown at once. Otherwise a scan starts; if it ends
            // without a table, the stored dictionary is removed, so the next launch reports no
            // dictionary file, and the activity closes. While another scan runs, the activity
            // closes with a message instead of waiting.
            List<Long> indexAddr = AppUtils.getCachedTimestamps(dictPath);
            if (indexAddr != null) {
                refreshView();
            } else {
                if (!mTableMarking) {
                    findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
                    buildSearchTableAsync(dictPath, () ->{
                        findViewById(R.id.marker_progress).setVisibility(View.GONE);
                        if (AppUtils.getCachedTimestamps(dictPath) != null) {
                            refreshView();
                        } else {
                            SharedPreferences.Editor sp = AppUtils.getPrefsEditor(this);
                            sp.remove("m_dictName");
                            sp.remove("m_dictBookName");
                            sp.apply();
                            AppUtils.showToast(this,String.format(getString(R.string.nofoundstardict), new File(dictPath).getName()));
                            finish();
                        }
                    });
                }else{
                    AppUtils.showToast(this,String.format(getString(R.string.searchingstardictdata),bookName));
                    finish();
                }
            }
        } else {
            AppUtils.showToastResource(this,
                    R.string.unfound_dictfile);
            finish();
        }

    }

    @Override
    public void onDestroy() {
        // The engine is shut down and the field cleared so no later call reaches a stopped engine
        // through this activity.
        if (shareTts != null) {
            shareTts.shutdown();
            shareTts = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back always closes the activity and is not passed on to the superclass.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key opens the same popup as the menu icon; callOnClick exists from
            // API 15, and older releases use performClick.
            case KeyEvent.KEYCODE_MENU: {
                View more = findViewById(R.id.ivMenu);
                if (more != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        more.callOnClick();
                    } else {
                        more.performClick();
                    }
                }
                return true;
            }
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands this activity's engine to SpeechHelper again each time the activity returns to the
        // foreground.
        SpeechHelper.setEngine(shareTts);
    }
}
