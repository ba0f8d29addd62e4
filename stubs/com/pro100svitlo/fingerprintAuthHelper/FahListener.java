// Stand-in for pro100svitlo's FahListener: told of fingerprint results and of listening starts and lockouts.
package com.pro100svitlo.fingerprintAuthHelper;

public interface FahListener {

    void onFingerprintStatus(boolean authSuccessful, int errorType, CharSequence errorMessage);

    void onFingerprintListening(boolean listening, long milliseconds);
}
