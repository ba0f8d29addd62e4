// Stand-in for com.dropbox.core.v2.users.DbxUserUsersRequests (Dropbox Core SDK): the account routes of a client.
package com.dropbox.core.v2.users;

import com.dropbox.core.DbxException;

public class DbxUserUsersRequests {

    private final String email;

    public DbxUserUsersRequests(String email) {
        this.email = email;
    }

    public FullAccount getCurrentAccount() throws DbxException {
        if (email == null) {
            throw new DbxException("invalid_access_token");
        }
        return new FullAccount(email);
    }
}
