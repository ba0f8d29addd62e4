// Stand-in for com.dropbox.core.v2.files.DeleteErrorException (Dropbox Core SDK): a delete that failed.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class DeleteErrorException extends DbxException {

    public DeleteErrorException(String message) {
        super(message);
    }
}
