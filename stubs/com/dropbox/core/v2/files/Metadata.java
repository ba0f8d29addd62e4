// Stand-in for com.dropbox.core.v2.files.Metadata (Dropbox Core SDK): name and lower-case path of an entry.
package com.dropbox.core.v2.files;

public class Metadata {

    protected final String name;
    protected final String pathLower;

    public Metadata(String name, String pathLower) {
        this.name = name;
        this.pathLower = pathLower;
    }

    public String getName() {
        return name;
    }

    public String getPathLower() {
        return pathLower;
    }
}
