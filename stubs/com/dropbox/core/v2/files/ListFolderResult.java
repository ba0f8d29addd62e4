// Stand-in for com.dropbox.core.v2.files.ListFolderResult (Dropbox Core SDK): the entries of a listed folder.
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {

    private final List<Metadata> entries;

    public ListFolderResult(List<Metadata> entries) {
        this.entries = entries;
    }

    public List<Metadata> getEntries() {
        return entries;
    }
}
