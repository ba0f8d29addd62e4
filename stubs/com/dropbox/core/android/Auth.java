// Stand-in for com.dropbox.core.android.Auth (Dropbox Android SDK): the OAuth2 sign-in. There is no Dropbox sign-in
// page here: startOAuth2Authentication only records that a login was started, and getOAuth2Token then hands out a
// token for the account named by the system property "torchplus.dropbox.account" (an email), once that is set.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {

    /** Tokens of this stand-in are this prefix followed by the account's email (read by DbxClientV2). */
    private static final String TOKEN_PREFIX = "torchplus-dropbox-token:";

    private static volatile boolean loginStarted = false;

    public static void startOAuth2Authentication(Context context, String appKey) {
        loginStarted = true;
    }

    /** The token of the login that was started, or null while none was started or no account is set. */
    public static String getOAuth2Token() {
        String email = System.getProperty("torchplus.dropbox.account");
        if (!loginStarted || email == null || email.isEmpty()) {
            return null;
        }
        // The login is finished once its token was handed out.
        loginStarted = false;
        return TOKEN_PREFIX + email;
    }
}
