// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, not served here).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Sign-in without Google Play services. The account that signs in is named by the system property
 * {@value #ACCOUNT_PROPERTY} (an email); with the property unset or blank the sign-in fails. A
 * successful sign-in is remembered in the app's SharedPreferences until signOut() or revokeAccess().
 */
public final class GoogleSignIn {
    /** System property naming the email of the account that signs in on this machine. */
    public static final String ACCOUNT_PROPERTY = "torchplus.google.account";

    static final String PREFS_NAME = "google_sign_in_stand_in";
    static final String PREF_EMAIL = "signed_in_email";

    /** The app whose client made the last sign-in intent; the sign-in result is remembered there. */
    private static Context signInContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        signInContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity.getApplicationContext());
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(PREF_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /**
     * Completes the sign-in started with getSignInIntent(): succeeds with the account named by
     * {@value #ACCOUNT_PROPERTY}, or fails with an ApiException (SIGN_IN_REQUIRED) when it is unset.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = System.getProperty(ACCOUNT_PROPERTY);
        if (email == null || email.trim().isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
                    "No account: set the system property " + ACCOUNT_PROPERTY)));
        }
        email = email.trim();
        if (signInContext != null) {
            prefs(signInContext).edit().putString(PREF_EMAIL, email).commit();
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
