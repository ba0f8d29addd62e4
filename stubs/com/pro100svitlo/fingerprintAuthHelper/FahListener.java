// Stand-in for pro100svitlo's FahListener: told of fingerprint results (the stand-in helper never calls onFingerprintListening).
package com.pro100svitlo.fingerprintAuthHelper;

public interface FahListener {

    void onFingerprintStatus(boolean authSuccessful, int errorType, CharSequence errorMessage);

    void onFingerprintListening(boolean listening, long milliseconds);
}
