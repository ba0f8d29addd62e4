// Stand-in for com.dropbox.core.v2.files.WriteMode (Dropbox Core SDK): what an upload does with an existing file.
package com.dropbox.core.v2.files;

public final class WriteMode {

    public static final WriteMode OVERWRITE = new WriteMode();

    private WriteMode() {
    }
}
