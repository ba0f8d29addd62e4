// Stand-in for com.dropbox.core.v2.DbxClientV2 (Dropbox Core SDK): a small working replacement of the user's Dropbox
// over a folder on this machine, named by the system property "torchplus.dropbox.dir" (default: "torchplus-dropbox"
// under java.io.tmpdir). Dropbox paths ("/a/b") map to files in that folder. The access token must be one handed
// out by com.dropbox.core.android.Auth; it carries the account's email.
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.users.DbxUserUsersRequests;

import java.io.File;

public class DbxClientV2 {

    /** Same prefix as com.dropbox.core.android.Auth puts in front of the email. */
    private static final String TOKEN_PREFIX = "torchplus-dropbox-token:";

    private final String email;

    public DbxClientV2(DbxRequestConfig requestConfig, String accessToken) {
        this.email = accessToken != null && accessToken.startsWith(TOKEN_PREFIX)
                ? accessToken.substring(TOKEN_PREFIX.length()) : null;
    }

    public DbxUserFilesRequests files() {
        String dir = System.getProperty("torchplus.dropbox.dir");
        File root = dir != null && !dir.isEmpty() ? new File(dir)
                : new File(System.getProperty("java.io.tmpdir"), "torchplus-dropbox");
        return new DbxUserFilesRequests(root, email != null);
    }

    public DbxUserUsersRequests users() {
        return new DbxUserUsersRequests(email);
    }
}
