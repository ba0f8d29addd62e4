// Stand-in for com.dropbox.core.v2.files.UploadBuilder (Dropbox Core SDK): an upload to one path of the local
// stand-in folder. Without withMode(WriteMode.OVERWRITE) an existing file is a conflict.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UploadBuilder {

    private final DbxUserFilesRequests files;
    private final File target;
    private WriteMode mode;

    UploadBuilder(DbxUserFilesRequests files, File target) {
        this.files = files;
        this.target = target;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    /** Stores everything read from in (which is left open) at the path; the file's mtime becomes its time. */
    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        if (target.exists() && mode != WriteMode.OVERWRITE) {
            throw new DbxException("path/conflict");
        }
        org.apache.commons.io.FileUtils.copyToFile(in, target);
        return files.fileMetadata(target);
    }
}
