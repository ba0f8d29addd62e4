// Stand-in for pro100svitlo's FingerprintAuthHelper: hands on to the platform FingerprintManager.
package com.pro100svitlo.fingerprintAuthHelper;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;

public class FingerprintAuthHelper {

    private final FingerprintManager fingerprintManager;
    private final String keyName;
    private final long tryTimeOut;
    private final boolean loggingEnable;
    private FahListener listener;
    private CancellationSignal cancellationSignal;

    private FingerprintAuthHelper(Builder builder) {
        fingerprintManager = builder.activity.getSystemService(FingerprintManager.class);
        listener = builder.listener;
        keyName = builder.keyName;
        tryTimeOut = builder.tryTimeOut;
        loggingEnable = builder.loggingEnable;
    }

    public boolean isHardwareEnable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public boolean isFingerprintEnrolled() {
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    /** Starts one authentication unless already listening or no enrolled fingerprint hardware is there. */
    public boolean startListening() {
        if (listener == null || cancellationSignal != null || !isHardwareEnable() || !isFingerprintEnrolled()) {
            return false;
        }
        CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fingerprintManager.authenticate(null, signal, 0, new Callback(signal), null);
        log("listening");
        listener.onFingerprintListening(true, 0);
        return true;
    }

    public boolean stopListening() {
        if (cancellationSignal == null) {
            return false;
        }
        cancellationSignal.cancel();
        cancellationSignal = null;
        log("stopped");
        return true;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing to keep: the owner starts listening again in onResume.
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing was kept.
    }

    public void onDestroy() {
        stopListening();
        listener = null;
    }

    private void log(String message) {
        if (loggingEnable) {
            Log.d("FingerprintAuthHelper", keyName + ": " + message);
        }
    }

    /** Reports one authentication's outcome, unless it was cancelled by stopListening. */
    private class Callback extends FingerprintManager.AuthenticationCallback {

        private final CancellationSignal signal;

        Callback(CancellationSignal signal) {
            this.signal = signal;
        }

        private boolean current() {
            return !signal.isCanceled() && listener != null;
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            if (!current()) return;
            cancellationSignal = null;
            log("success");
            listener.onFingerprintStatus(true, -1, "");
        }

        @Override
        public void onAuthenticationFailed() {
            if (!current()) return;
            log("not recognized");
            listener.onFingerprintStatus(false, -1, "Fingerprint not recognized");
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            if (!current()) return;
            listener.onFingerprintStatus(false, helpCode, helpString);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            if (!current()) return;
            cancellationSignal = null;
            log("error " + errorCode);
            listener.onFingerprintStatus(false, errorCode, errString);
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT && listener != null) {
                listener.onFingerprintListening(false, tryTimeOut);
            }
        }
    }

    public static class Builder {

        private final Activity activity;
        private final FahListener listener;
        private String keyName = "FingerprintAuthHelper";
        private long tryTimeOut;
        private boolean loggingEnable;

        public Builder(Activity activity, FahListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder setTryTimeOut(long milliseconds) {
            tryTimeOut = milliseconds;
            return this;
        }

        public Builder setKeyName(String keyName) {
            this.keyName = keyName;
            return this;
        }

        public Builder setLoggingEnable(boolean loggingEnable) {
            this.loggingEnable = loggingEnable;
            return this;
        }

        public FingerprintAuthHelper build() {
            return new FingerprintAuthHelper(this);
        }
    }
}
