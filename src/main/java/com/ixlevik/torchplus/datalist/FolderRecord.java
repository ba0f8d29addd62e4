/*
 * Immutable holder for one folder row: its id, its name, a sample stored name of one of its files,
 * and the file count, all kept as strings.
 */
package com.ixlevik.torchplus.datalist;

public class FolderRecord {
    private String id;
    /**
     * Already formatted as text, so callers can show it without converting it.
     */
    private String count;
    private String name;
    private String newName;

    public FolderRecord(String id, String name, String newName, String count) {
        this.id = id;
        this.name = name;
        this.newName = newName;
        this.count = count;
    }

    public String getCount() {
        return count;
    }

    public String getId() {
        return id;
    }

    public String getNewName() {
        return newName;
    }

    public String getName() {

        return name;
    }
}
