package com.ralrodor;

/**
 * One level of the folder path in myfolder_activity: its title, list file and kind.
 */
class FolderInfo {
    String title;
    String path;
    boolean isWordFolder;

    FolderInfo(String title, String path, boolean isWordFolder) {
        this.title = title;
        this.path = path;
        this.isWordFolder = isWordFolder;
    }

    /**
     * Writes "title','path','T" (F for a plain folder), the triple onCreate splits on "','".
     */
    void appendTo(StringBuilder builder) {
        builder.append(title).append("','").append(path).append("','").append(isWordFolder ? "T" : "F");
    }
}
