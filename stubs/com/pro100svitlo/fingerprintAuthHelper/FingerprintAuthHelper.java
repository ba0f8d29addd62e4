// Stand-in for pro100svitlo's FingerprintAuthHelper: hands on to the platform FingerprintManager.
package com.pro100svitlo.fingerprintAuthHelper;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

/** Reports a match or a failed attempt to the listener; it never calls onFingerprintListening. */
public class FingerprintAuthHelper {

    private final FingerprintManager fingerprintManager;
    private final FahListener listener;
    private CancellationSignal cancellationSignal;

    private FingerprintAuthHelper(Builder builder) {
        fingerprintManager = builder.activity.getSystemService(FingerprintManager.class);
        listener = builder.listener;
    }

    public boolean isHardwareEnable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public boolean isFingerprintEnrolled() {
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    /** Starts one authentication unless already listening or no enrolled fingerprint hardware is there. */
    public boolean startListening() {
        if (cancellationSignal != null || !isHardwareEnable() || !isFingerprintEnrolled()) {
            return false;
        }
        CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fingerprintManager.authenticate(null, signal, 0, new Callback(signal), null);
        return true;
    }

    public boolean stopListening() {
        if (cancellationSignal == null) {
            return false;
        }
        cancellationSignal.cancel();
        cancellationSignal = null;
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
    }

    /** Reports one authentication's outcome, unless it was cancelled by stopListening. */
    private class Callback extends FingerprintManager.AuthenticationCallback {

        private final CancellationSignal signal;

        Callback(CancellationSignal signal) {
            this.signal = signal;
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            if (signal.isCanceled()) return;
            cancellationSignal = null;
            listener.onFingerprintStatus(true, -1, "");
        }

        @Override
        public void onAuthenticationFailed() {
            if (signal.isCanceled()) return;
            listener.onFingerprintStatus(false, -1, "Fingerprint not recognized");
        }
    }

    public static class Builder {

        private final Activity activity;
        private final FahListener listener;

        public Builder(Activity activity, FahListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        /** Accepted; the stand-in reports no lockouts, so it keeps no timeout. */
        public Builder setTryTimeOut(long milliseconds) {
            return this;
        }

        /** Accepted; the stand-in makes no key and writes no log. */
        public Builder setKeyName(String keyName) {
            return this;
        }

        public Builder setLoggingEnable(boolean loggingEnable) {
            return this;
        }

        public FingerprintAuthHelper build() {
            return new FingerprintAuthHelper(this);
        }
    }
}
