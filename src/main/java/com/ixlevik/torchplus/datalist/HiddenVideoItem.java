package com.ixlevik.torchplus.datalist;

/**
 * One hidden vault file: its row id, display name, path inside the vault, an extra text the
 * callers fill (a size or a count), the path it was hidden from and its cloud sync flag.
 */
public class HiddenVideoItem {
    String id;
    String name;
    String path;
    String extra;
    String originalPath;
    int syncStatus;

    public HiddenVideoItem(String id, String name, String path, String extra, String originalPath, int syncStatus) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.extra = extra;
        this.originalPath = originalPath;
        this.syncStatus = syncStatus;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public int getSyncStatus() {
        return syncStatus;
    }
}
