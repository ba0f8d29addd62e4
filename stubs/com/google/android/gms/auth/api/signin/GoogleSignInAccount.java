// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth, not served here).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/** A signed-in Google account, known here by its email only. */
public class GoogleSignInAccount {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, GOOGLE_ACCOUNT_TYPE);
    }
}
