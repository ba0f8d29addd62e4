// Stand-in for com.dropbox.core.v2.files.FileMetadata (Dropbox Core SDK): a file entry with its client-modified
// time (here the local file's mtime) and revision (here a string that changes only when the file changes).
package com.dropbox.core.v2.files;

import java.util.Date;

public class FileMetadata extends Metadata {

    private final Date clientModified;
    private final String rev;

    public FileMetadata(String name, String pathLower, Date clientModified, String rev) {
        super(name, pathLower);
        this.clientModified = clientModified;
        this.rev = rev;
    }

    public Date getClientModified() {
        return clientModified;
    }

    public String getRev() {
        return rev;
    }
}
