// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth, not served here).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Client made by GoogleSignIn.getClient; signing out forgets the remembered account. */
public class GoogleSignInClient {
    /** Action of the plain sign-in intent; its result is read by GoogleSignIn.getSignedInAccountFromIntent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        forget();
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        forget();
        return Tasks.forResult(null);
    }

    private void forget() {
        GoogleSignIn.prefs(context).edit().remove(GoogleSignIn.PREF_EMAIL).commit();
    }
}
