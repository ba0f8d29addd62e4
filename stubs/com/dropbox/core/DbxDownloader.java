// Stand-in for com.dropbox.core.DbxDownloader (Dropbox Core SDK): a pending download; here it copies a file of the
// local stand-in folder (see com.dropbox.core.v2.DbxClientV2).
package com.dropbox.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class DbxDownloader<R> {

    private final R result;
    private final File source;

    public DbxDownloader(R result, File source) {
        this.result = result;
        this.source = source;
    }

    /** Writes the file's content to out (which is left open) and returns its metadata. */
    public R download(OutputStream out) throws DbxException, IOException {
        org.apache.commons.io.FileUtils.copyFile(source, out);
        return result;
    }
}
