// Stand-in for com.google.api.services.drive.model.FileList (google-api-services-drive, not served here).
package com.google.api.services.drive.model;

import java.util.List;

/** The files a list request returns. */
public final class FileList {
    private List<File> files;

    public List<File> getFiles() {
        return files;
    }

    public FileList setFiles(List<File> files) {
        this.files = files;
        return this;
    }

    /** The stand-in lists every file in one page, so there is never a next one. */
    public String getNextPageToken() {
        return null;
    }
}
