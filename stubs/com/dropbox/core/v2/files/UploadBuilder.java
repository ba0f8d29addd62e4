// Stand-in for com.dropbox.core.v2.files.UploadBuilder (Dropbox Core SDK): an upload to one path of the local
// stand-in folder, always in the mode the app asks for, WriteMode.OVERWRITE.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UploadBuilder {

    private final DbxUserFilesRequests files;
    private final File target;

    UploadBuilder(DbxUserFilesRequests files, File target) {
        this.files = files;
        this.target = target;
    }

    public UploadBuilder withMode(WriteMode mode) {
        return this;
    }

    /** Stores everything read from in (which is left open) at the path; the file's mtime becomes its time. */
    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        org.apache.commons.io.FileUtils.copyToFile(in, target);
        return files.fileMetadata(target);
    }
}
