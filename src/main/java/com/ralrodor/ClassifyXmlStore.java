package com.ralrodor;

import android.content.Context;
import android.util.Xml;

import com.valrivel.AppUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads and writes folder list files (user_classify_list.xml, myfolder.xml and every folder .xml).
 * Format:
 * <pre>
 * &lt;classify&gt;
 *   &lt;item title="..." path="..." explain="..." type="folder" checked="false" enabled="true" count="0"/&gt;
 * &lt;/classify&gt;
 * </pre>
 * type is FileType.getKey(). The static list and file are the folder myfolder_activity shows; the
 * instance methods work on other files without touching it.
 */
public class ClassifyXmlStore {

    private static List<ClassifyEntry> entries = null;
    private static File entriesFile = null;

    // Append session used by ClassifyManager.addBook: begin, append, end.
    private static File sessionFile = null;
    private static List<ClassifyEntry> sessionItems = null;

    public static List<ClassifyEntry> getEntries() {
        return entries;
    }

    public static void setEntries(List<ClassifyEntry> list) {
        entries = list;
    }

    public static void clear() {
        entries = null;
        entriesFile = null;
    }

    /**
     * Makes the file the current folder. A missing or empty file gives an empty list.
     */
    public static List<ClassifyEntry> load(File file) {
        entries = parse(file);
        entriesFile = file;
        return entries;
    }

    public static void save() {
        if (entriesFile != null && entries != null)
            writeFile(entriesFile, entries);
    }

    public static void add(ClassifyEntry item) {
        if (entries == null)
            entries = new ArrayList<>();
        entries.add(item);
    }

    public static void addAll(Collection<ClassifyEntry> items) {
        if (entries == null)
            entries = new ArrayList<>();
        entries.addAll(items);
    }

    public static Object current() {
        return sessionFile;
    }

    public static void begin(File file) {
        sessionFile = file;
        sessionItems = new ArrayList<>();
    }

    public static void append(ClassifyEntry item) {
        if (sessionItems != null)
            sessionItems.add(item);
    }

    /**
     * Adds the appended entries to the end of the session file. When that file is the folder
     * shown, the entries join the shown list too, so its next save keeps them.
     */
    public static void end() {
        if (sessionFile != null && sessionItems != null && sessionItems.size() > 0) {
            List<ClassifyEntry> list = parse(sessionFile);
            list.addAll(sessionItems);
            writeFile(sessionFile, list);
            if (entries != null && entriesFile != null
                    && entriesFile.getAbsolutePath().equals(sessionFile.getAbsolutePath()))
                entries.addAll(sessionItems);
        }
        sessionFile = null;
        sessionItems = null;
    }

    /**
     * Reads a list file without changing the current folder.
     */
    public List<ClassifyEntry> read(File file) {
        return parse(file);
    }

    public void save(File file, List<ClassifyEntry> list) {
        writeFile(file, list);
    }

    public void write(File file, List<ClassifyEntry> list) {
        writeFile(file, list);
    }

    /**
     * The folder file of "my folder" is &lt;base dir&gt;/myfolder.xml.
     */
    public boolean hasFolderFile() {
        String base = AppUtils.setBaseDir(null, false);
        return base != null && new File(base, "myfolder.xml").exists();
    }

    public void createFolderFile(Context context) {
        String base = AppUtils.setBaseDir(context, true);
        if (base != null)
            writeFile(new File(base, "myfolder.xml"), new ArrayList<ClassifyEntry>());
    }

    private static List<ClassifyEntry> parse(File file) {
        List<ClassifyEntry> list = new ArrayList<>();
        if (file == null || !file.exists() || file.length() == 0)
            return list;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String title = parser.getAttributeValue(null, "title");
                    ClassifyEntry t = new ClassifyEntry(title);
                    t.path = parser.getAttributeValue(null, "path");
                    t.explain = parser.getAttributeValue(null, "explain");
                    String key = parser.getAttributeValue(null, "type");
                    for (FileType ft : FileType.values()) {
                        if (ft.getKey().equals(key)) {
                            t.type = ft;
                            break;
                        }
                    }
                    t.checked = "true".equals(parser.getAttributeValue(null, "checked"));
                    t.enabled = !"false".equals(parser.getAttributeValue(null, "enabled"));
                    try {
                        t.setWordCount(Integer.parseInt(parser.getAttributeValue(null, "count")));
                    } catch (Exception ignored) {
                    }
                    list.add(t);
                }
                event = parser.next();
            }
        } catch (Exception ignored) {
            // A broken file keeps the entries read before the error.
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    private static boolean writeFile(File file, List<ClassifyEntry> list) {
        OutputStream out = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists())
                dir.mkdirs();
            out = new FileOutputStream(file);
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "classify");
            for (ClassifyEntry t : list) {
                xml.startTag(null, "item");
                if (t.title != null) xml.attribute(null, "title", t.title);
                if (t.path != null) xml.attribute(null, "path", t.path);
                if (t.explain != null) xml.attribute(null, "explain", t.explain);
                xml.attribute(null, "type", t.type.getKey());
                xml.attribute(null, "checked", String.valueOf(t.checked));
                xml.attribute(null, "enabled", String.valueOf(t.enabled));
                xml.attribute(null, "count", String.valueOf(t.getWordCount()));
                xml.endTag(null, "item");
            }
            xml.endTag(null, "classify");
            xml.endDocument();
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
