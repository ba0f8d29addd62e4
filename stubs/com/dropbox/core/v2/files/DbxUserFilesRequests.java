// Stand-in for com.dropbox.core.v2.files.DbxUserFilesRequests (Dropbox Core SDK): the file routes, working on the
// local stand-in folder (see com.dropbox.core.v2.DbxClientV2). Paths are matched without regard to case, as
// Dropbox does. Only the newest revision of a file is kept.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DbxUserFilesRequests {

    private final File root;
    private final boolean signedIn;

    public DbxUserFilesRequests(File root, boolean signedIn) {
        this.root = root;
        this.signedIn = signedIn;
    }

    /** The files of a folder ("" is the root); sub-folders are not listed. */
    public ListFolderResult listFolder(String path) throws DbxException {
        File dir = resolve(path);
        List<Metadata> entries = new ArrayList<Metadata>();
        if (!dir.isDirectory()) {
            if (dir.equals(root)) {
                return new ListFolderResult(entries);
            }
            throw new DbxException("path/not_found");
        }
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isFile()) {
                entries.add(fileMetadata(child));
            }
        }
        return new ListFolderResult(entries);
    }

    public UploadBuilder uploadBuilder(String path) throws DbxException {
        return new UploadBuilder(this, resolve(path));
    }

    /** The file at path; the newest content is served whatever rev is asked for. */
    public DbxDownloader<FileMetadata> download(String path, String rev) throws DownloadErrorException, DbxException {
        File file = resolve(path);
        if (!file.isFile()) {
            throw new DownloadErrorException("path/not_found");
        }
        return new DbxDownloader<FileMetadata>(fileMetadata(file), file);
    }

    public Metadata delete(String path) throws DeleteErrorException, DbxException {
        File file = resolve(path);
        if (file.equals(root) || !file.exists()) {
            throw new DeleteErrorException("path_lookup/not_found");
        }
        Metadata metadata = file.isFile() ? fileMetadata(file) : new Metadata(file.getName(), pathLower(file));
        deleteTree(file);
        return metadata;
    }

    FileMetadata fileMetadata(File file) {
        long modified = file.lastModified();
        return new FileMetadata(file.getName(), pathLower(file), new Date(modified),
                Long.toHexString(modified) + Long.toHexString(file.length()));
    }

    private String pathLower(File file) {
        String relative = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        return relative.replace(File.separatorChar, '/').toLowerCase(Locale.ROOT);
    }

    /** The local file for a Dropbox path, taking an existing name that differs only in case. */
    private File resolve(String path) throws DbxException {
        if (!signedIn) {
            throw new DbxException("invalid_access_token");
        }
        File file = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            File match = new File(file, part);
            String[] names = file.list();
            if (names != null) {
                for (String name : names) {
                    if (name.equalsIgnoreCase(part)) {
                        match = new File(file, name);
                        break;
                    }
                }
            }
            file = match;
        }
        return file;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
