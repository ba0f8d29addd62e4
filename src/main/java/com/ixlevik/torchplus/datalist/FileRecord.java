/*
 * Plain holder for one file's numeric id, name and path, fixed by the constructor and exposed
 * through read-only getters.
 */
package com.ixlevik.torchplus.datalist;

public class FileRecord {
    String name;
    String path;
    int id;

    public FileRecord(int id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }

    public String getName() {

        return name;
    }
}
