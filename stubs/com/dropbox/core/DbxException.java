// Stand-in for com.dropbox.core.DbxException (Dropbox Core SDK): the checked exception of every Dropbox call.
package com.dropbox.core;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }
}
