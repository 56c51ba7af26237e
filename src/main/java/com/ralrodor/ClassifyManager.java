/*
 * Answers lookups over a shared static list of string maps, where a record is grouped by its
 * GrpKey value and described by MyKey, MyName and ItemName. It also keeps a list of word books
 * stored in user_classify_list.xml and the folder files it names. getBookNames caches titles and
 * paths in parallel lists that getFile indexes, and addBook clears that cache after appending.
 * loadBookNames reads a serialized name list, which saveBooks turns into xml entries.
 */
package com.ralrodor;

import android.content.Context;

import com.valrivel.AppUtils;
import com.dorratia.DictionaryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassifyManager {

    private static boolean classifyChecked = false;
    /**
     * Parallel caches built by getBookNames, so one index gives a book's title and its path; null
     * means the next call rebuilds them.
     */
    private static ArrayList<String> bookNames;
    private static ArrayList<String> bookPaths;
    /**
     * Must be set before the group lookups run; GrpKey and MyKey are parsed as integers on each
     * comparison.
     */
    public static List<Map<String, String>> records;
    public static ArrayList<String> pendingNames;
    public static ArrayList<String> folderNames;

    /**
     * Returns MyKey of the first record in the group whose MyName equals name, else 0. Group 0
     * selects records with no GrpKey at all, not records whose GrpKey is 0.
     */
    public static int findKey(final int groupId, final String name) {

        for (Map<String, String> t: records) {
            boolean m = (groupId == 0) ? !t.containsKey("GrpKey") :
                    (t.containsKey("GrpKey") && Integer.valueOf(t.get("GrpKey")) == groupId);
            if (m && t.containsKey("MyName") && name.equals(t.get("MyName"))) {
                return Integer.valueOf(t.get("MyKey"));
            }
        }
        return 0;
    }

    /**
     * Collects the distinct MyName values of the group in first-seen order, using the same group
     * rule as findKey.
     */
    public static ArrayList<String> getNamesInGroup(final Context context, final int groupId) {
        ArrayList<String> keys = new ArrayList<>();
        for (Map<String, String> t: records) {
            boolean m = (groupId == 0) ? !t.containsKey("GrpKey") :
                    (t.containsKey("GrpKey") && Integer.valueOf(t.get("GrpKey")) == groupId);
            if (m && t.containsKey("MyName")) {
                String s = t.get("MyName");
                if (!keys.contains(s)) {
                    keys.add(s);
                }
            }
        }
        return keys;
    }

    /**
     * GrpKey is parsed without a presence check, so every record holding an ItemName is expected
     * to hold a GrpKey as well.
     */
    public static boolean hasItemsInGroup(int groupId) {
        for (Map<String, String> t: records) {
            if (t.containsKey("ItemName") && Integer.valueOf(t.get("GrpKey")) == groupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the record maps themselves, not copies. Unlike findKey, group 0 here matches only
     * records whose GrpKey parses to 0.
     */
    public static List<Map<String, String>> getItemsInGroup(int groupId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> t: records) {
            if (t.containsKey("GrpKey") && Integer.valueOf(t.get("GrpKey")) == groupId
                    && t.containsKey("ItemName")) {
                list.add(t);
            }
        }
        return list;
    }

    /**
     * Keys of 0 or less, and keys with no named record, give the empty string.
     */
    public static String getNameByKey(int key) {

        if (key > 0) {
            for (Map<String, String> t : records) {
                if (t.containsKey("MyKey") && Integer.valueOf(t.get("MyKey")) == key && t.containsKey("MyName")) {
                    return t.get("MyName");
                }
            }
        }
        return "";
    }

    // - - - Simple file classification facility - - - - - - - - - - - - - - - - - - - - - -

    static void clearCache() {
        bookNames = null;
        bookPaths = null;
    }

    /**
     * Indexes the paths cached by getBookNames, which must have run first; an index outside
     * 0..size-1 gives null.
     */
    public File getFile(int mode) {
        if (mode >= 0 && mode < bookPaths.size()) {
            return new File(bookPaths.get(mode));
        }
        else {
            return null;
        }
    }

    public File getFile(String s) {
        if (s != null) {
            // An unknown title gives index -1 and so null; with duplicate titles the first one
            // wins.
            return getFile(bookNames.indexOf(s));
        }
        else {
            return null;
        }
    }

    /**
     * Walks the list file and the folder files it names, following checked entries. Each checked
     * book whose file exists is passed to DictionaryManager.importFile. Each checked folder is
     * queued and read from the front, breadth-first, until the queue is empty.
     */
    public void removeAllBooks() {
        List<ClassifyEntry> pool = new ArrayList<>();
        File classifyFile = new File(AppUtils.setBaseDir(null, true), "user_classify_list.xml");
        while (true) {
            ClassifyXmlStore store = new ClassifyXmlStore();
            List<ClassifyEntry> list = store.read(classifyFile);
            if (list != null && list.size() > 0) {
                for (ClassifyEntry t : list) {
                    if (t.checked) {
                        if (t.type == FileType.eWordFolder) {
                            pool.add(t);
                        } else if (t.type == FileType.eWordBook) {
                            final File file = new File(t.path);
                            if (file.exists()) {
                                DictionaryManager.getInstance().importFile(file);
                            }
                        }
                    }
                }
            }
            if (pool.size() > 0) {
                ClassifyEntry t = pool.remove(0);
                classifyFile = new File(t.path);
            }
            else {
                classifyFile = null;
            }
            if (classifyFile == null) {
                break;
            }
        }
    }

    public void addBook(String alias, File file) {
        boolean active = false;
        // A null current store means no append session is open, so this call opens one on the list
        // file and closes it itself. Otherwise the entry joins the open session, and closing is
        // left to whoever opened it.
        if (ClassifyXmlStore.current() == null) { // first time
            File classifyFile = new File(
                    AppUtils.setBaseDir(null, true), "user_classify_list.xml");
            ClassifyXmlStore.begin(classifyFile);
        } else {
            active = true;
        }
        // add new entry
        final ClassifyEntry t = new ClassifyEntry(alias);
        t.path = file.getAbsolutePath();
        t.type = FileType.eWordBook;
        ClassifyXmlStore.append(t);
        if (!active) ClassifyXmlStore.end(); // it's not active, so close it now
        // The cached names would not list the new book.
        clearCache();
    }

    /**
     * Each loaded name becomes a book entry pointing to a file of that name in the user classify
     * folder, and the entries are saved to the xml list. An empty or unreadable name list writes
     * nothing and returns false.
     */
    public boolean saveBooks() {
        ArrayList<String> list = loadBookNames();
        if (list.size() == 0) return false;
        String folder = AppUtils.getUserClassifyDir(null, false);
        List<ClassifyEntry> tempList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ClassifyEntry t = new ClassifyEntry(list.get(i));
            t.path = (new File(folder, t.title)).getAbsolutePath();
            t.type = FileType.eWordBook;
            tempList.add(t);
        }
        File classifyFile = new File(AppUtils.setBaseDir(null, true), "user_classify_list.xml");
        ClassifyXmlStore store = new ClassifyXmlStore();
        store.save(classifyFile, tempList);
        return true;
    }

    /**
     * Reads user_classify_list.dat as one serialized ArrayList. resolveClass admits only the
     * ArrayList and String class names, so any other class throws InvalidClassException. That
     * throw, a missing file or any other failure yields a new empty list rather than null.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> loadBookNames() {
        Object f = null;
        try {
            String baseDir = AppUtils.setBaseDir(null, false);
            if (baseDir != null) {
                f = new File(baseDir, "user_classify_list.dat");
                if (!((File) f).exists()) f = null;
            }
            if (f != null) {
                FileInputStream fs = new FileInputStream((File) f);
                try {
                ObjectInputStream os = new ObjectInputStream(fs) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName())) {
                            throw new InvalidClassException(name);
                        }
                        return super.resolveClass(desc);
                    }
                };
                f = (ArrayList<String>) os.readObject();
                try {
                    os.close();
                    fs.close();
                } catch (Exception ignored) {
                }
                } finally {
                    try { fs.close(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {
            f = null;
        }
        return f == null ? new ArrayList<>() : (ArrayList<String>)f;
    }

    /**
     * Built lazily and returned as the cache itself. Only enabled entries count here, whereas
     * removeAllBooks looks at checked ones.
     */
    @SuppressWarnings("all")
    public ArrayList<String> getBookNames() {
        if (bookNames != null) return bookNames;
        bookNames = new ArrayList<>();
        bookPaths = new ArrayList<>();
        List<ClassifyEntry> pool = new ArrayList<>();
        File classifyFile = new File(AppUtils.setBaseDir(null, true), "user_classify_list.xml");
        do {
            ClassifyXmlStore store = new ClassifyXmlStore();
            List<ClassifyEntry> list = store.read(classifyFile);
            if (list != null && list.size() > 0) {
                for (ClassifyEntry t: list) {
                    if (t.enabled) {
                        if (t.type == FileType.eWordFolder) {
                            pool.add(t);
                        }
                        else if (t.type == FileType.eWordBook) {
                            bookNames.add(t.title);
                            bookPaths.add(t.path);
                        }
                    }
                }
            }
            if (pool.size() > 0) {
                ClassifyEntry t = pool.remove(0);
                classifyFile = new File(t.path);
            } else {
                classifyFile = null;
            }
        } while (classifyFile != null && bookNames.size() < 200);
        return bookNames;
    }

    /**
     * Only a found file is remembered, so a missing file is checked again on every call. This
     * lookup uses setBaseDir with false, while the xml paths above are built with true.
     */
    public boolean hasClassifyFile() {

        if (classifyChecked) return true;

        final File file = new File(AppUtils.setBaseDir(null, false), "user_classify_list.xml");
        classifyChecked = file.exists();

        return classifyChecked;
    }
}
