package com.ralrodor;

/**
 * One entry of a folder list file: a word book, a word folder, a directory, a document or a link.
 * title is both the shown label and the book name ClassifyManager lists. checked is the clipboard
 * mark in myfolder_activity and, in the classify lists, marks the books imported at start.
 */
public class ClassifyEntry {
    public String title;
    public String path;
    public String explain = "";
    FileType type = FileType.eAuto;
    public boolean checked = false;
    public boolean enabled = true;
    private int wordCount = 0;

    public ClassifyEntry(String title) {
        this.title = title;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int count) {
        wordCount = count;
    }

    /**
     * A detached copy with every field, for pasting elsewhere. The copy starts unchecked.
     */
    public ClassifyEntry copy() {
        ClassifyEntry t = new ClassifyEntry(title);
        t.path = path;
        t.explain = explain;
        t.type = type;
        t.enabled = enabled;
        t.wordCount = wordCount;
        return t;
    }
}
