package biometric;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;

/**
 * Listens on the device's fingerprint sensor through the platform's FingerprintManager (Android 6
 * and later), with no system prompt: the login dialog is the fingerprint UI. One listening session
 * at a time; starting a new one cancels the previous one, and callbacks of a cancelled session are
 * dropped.
 */
public final class FingerprintHelper {

    /**
     * The scanner id sent with every callback that comes through FingerprintManager.
     */
    public static final int SCANNER_FINGERPRINT_MANAGER = 2;

    private static Context context;
    /**
     * Static, so there is one session for the whole process.
     */
    private static CancellationSignal session;

    private FingerprintHelper() {
    }

    /**
     * Keeps the application context that the platform APIs are reached through.
     */
    public static void initialize(Context context) {
        FingerprintHelper.context = context.getApplicationContext();
    }

    /**
     * Starts listening for a finger; the callback hears of the result on the main thread.
     */
    public static void startListening(FingerprintCallback callback) {
        // Cancelling first makes an earlier session's callbacks fail isCurrent, even when the
        // early return below is taken.
        stopListening();

        // Before Android 6 there is no FingerprintManager. A missing initialize call is also
        // reported as no hardware, and session stays null.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onAuthenticationFailed(FingerprintErrorType.NO_HARDWARE, false, null, 0, 0);
            return;
        }

        final CancellationSignal signal = new CancellationSignal();
        // Set before authenticate, because every callback checks it through isCurrent or end.
        session = signal;
        listenWithFingerprintManager(signal, callback);
    }

    /**
     * Cancels the listening session, if any; its callback hears nothing more.
     */
    public static void stopListening() {
        final CancellationSignal signal = session;
        // Cleared before cancel, so the error callback that the cancel triggers fails end() and is
        // not passed on.
        session = null;
        if (signal != null && !signal.isCanceled()) {
            signal.cancel();
        }
    }

    private static boolean isCurrent(CancellationSignal signal) {
        // Compares identity, because each session has its own signal object.
        return session == signal;
    }

    /** Ends the session when it is still the current one; false when it was already dropped. */
    private static boolean end(CancellationSignal signal) {
        if (!isCurrent(signal)) {
            return false;
        }
        session = null;
        return true;
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(Build.VERSION_CODES.M)
    private static void listenWithFingerprintManager(final CancellationSignal signal, final FingerprintCallback callback) {
        final FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        if (manager == null || !manager.isHardwareDetected()) {
            // Drops the session, since authenticate never received this signal.
            end(signal);
            callback.onAuthenticationFailed(FingerprintErrorType.NO_HARDWARE, false, null, SCANNER_FINGERPRINT_MANAGER, 0);
            return;
        }

        // No crypto object and flags 0. A null handler delivers the callbacks on the main thread.
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // end() is false for a cancelled or replaced session, so its success is dropped.
                if (end(signal)) {
                    callback.onAuthenticationSucceeded(SCANNER_FINGERPRINT_MANAGER);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // The sensor keeps listening after a finger it does not recognise.
                if (isCurrent(signal)) {
                    callback.onAuthenticationFailed(FingerprintErrorType.AUTHENTICATION_FAILED, true, null,
                            SCANNER_FINGERPRINT_MANAGER, 0);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                // Help, such as a finger moved too fast, keeps the session open, so it is reported
                // with willRetry true and not ended.
                if (isCurrent(signal)) {
                    callback.onAuthenticationFailed(FingerprintErrorType.SENSOR_FAILED, true, helpString,
                            SCANNER_FINGERPRINT_MANAGER, helpCode);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors end the session. The error that follows stopListening is dropped here.
                if (end(signal)) {
                    callback.onAuthenticationFailed(toErrorType(errorCode), false, errString,
                            SCANNER_FINGERPRINT_MANAGER, errorCode);
                }
            }
        }, null);
    }

    @SuppressWarnings("deprecation")
    private static FingerprintErrorType toErrorType(int errorCode) {
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                return FingerprintErrorType.HARDWARE_UNAVAILABLE;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
            case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                return FingerprintErrorType.SENSOR_FAILED;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                return FingerprintErrorType.TIMEOUT;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                return FingerprintErrorType.LOCKED_OUT;
            case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
                return FingerprintErrorType.NO_FINGERPRINTS_REGISTERED;
            case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
                return FingerprintErrorType.NO_HARDWARE;
            // Unlisted codes become UNKNOWN; the raw code still reaches the callback as extraCode.
            default:
                return FingerprintErrorType.UNKNOWN;
        }
    }
}
