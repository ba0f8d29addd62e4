// Stand-in for com.dropbox.core.v2.files.DownloadErrorException (Dropbox Core SDK): a download that failed.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class DownloadErrorException extends DbxException {

    public DownloadErrorException(String message) {
        super(message);
    }
}
