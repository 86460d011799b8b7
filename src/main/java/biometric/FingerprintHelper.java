package biometric;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;

import com.betfair.sportsbook.R;

import java.util.concurrent.Executor;

/**
 * Listens on the device's fingerprint sensor through the platform: BiometricPrompt from Android 9,
 * FingerprintManager on Android 6 to 8. One listening session at a time; starting a new one
 * cancels the previous one, and callbacks of a cancelled session are dropped.
 */
public final class FingerprintHelper {

    public static final int SCANNER_BIOMETRIC_PROMPT = 1;
    public static final int SCANNER_FINGERPRINT_MANAGER = 2;

    private static Context context;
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
        stopListening();

        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onAuthenticationFailed(FingerprintErrorType.NO_HARDWARE, false, null, 0, 0);
            return;
        }

        final CancellationSignal signal = new CancellationSignal();
        session = signal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            listenWithBiometricPrompt(signal, callback);
        } else {
            listenWithFingerprintManager(signal, callback);
        }
    }

    /**
     * Cancels the listening session, if any; its callback hears nothing more.
     */
    public static void stopListening() {
        final CancellationSignal signal = session;
        session = null;
        if (signal != null && !signal.isCanceled()) {
            signal.cancel();
        }
    }

    private static boolean isCurrent(CancellationSignal signal) {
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

    @RequiresApi(Build.VERSION_CODES.P)
    private static void listenWithBiometricPrompt(final CancellationSignal signal, final FingerprintCallback callback) {
        final Executor mainExecutor = context.getMainExecutor();
        final BiometricPrompt prompt = new BiometricPrompt.Builder(context)
                .setTitle(context.getString(R.string.login_fingerprint_title))
                .setDescription(context.getString(R.string.login_fingerprint_touch_sensor_status))
                .setNegativeButton(context.getString(R.string.login_fingerprint_cancel), mainExecutor, (dialog, which) -> {
                    if (end(signal)) {
                        signal.cancel();
                        callback.onAuthenticationFailed(FingerprintErrorType.USER_CANCELED, false, null,
                                SCANNER_BIOMETRIC_PROMPT, BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
                    }
                })
                .build();

        prompt.authenticate(signal, mainExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                if (end(signal)) {
                    callback.onAuthenticationSucceeded(SCANNER_BIOMETRIC_PROMPT);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // The prompt keeps listening after a finger it does not recognise.
                if (isCurrent(signal)) {
                    callback.onAuthenticationFailed(FingerprintErrorType.AUTHENTICATION_FAILED, true, null,
                            SCANNER_BIOMETRIC_PROMPT, 0);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (isCurrent(signal)) {
                    callback.onAuthenticationFailed(FingerprintErrorType.SENSOR_FAILED, true, helpString,
                            SCANNER_BIOMETRIC_PROMPT, helpCode);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (end(signal)) {
                    callback.onAuthenticationFailed(toErrorType(errorCode), false, errString,
                            SCANNER_BIOMETRIC_PROMPT, errorCode);
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(Build.VERSION_CODES.M)
    private static void listenWithFingerprintManager(final CancellationSignal signal, final FingerprintCallback callback) {
        final FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        if (manager == null || !manager.isHardwareDetected()) {
            end(signal);
            callback.onAuthenticationFailed(FingerprintErrorType.NO_HARDWARE, false, null, SCANNER_FINGERPRINT_MANAGER, 0);
            return;
        }

        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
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
                if (isCurrent(signal)) {
                    callback.onAuthenticationFailed(FingerprintErrorType.SENSOR_FAILED, true, helpString,
                            SCANNER_FINGERPRINT_MANAGER, helpCode);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (end(signal)) {
                    callback.onAuthenticationFailed(toErrorType(errorCode), false, errString,
                            SCANNER_FINGERPRINT_MANAGER, errorCode);
                }
            }
        }, null);
    }

    /**
     * BiometricPrompt's error codes have the same values as FingerprintManager's.
     */
    private static FingerprintErrorType toErrorType(int errorCode) {
        switch (errorCode) {
            case 1: // ERROR_HW_UNAVAILABLE
                return FingerprintErrorType.HARDWARE_UNAVAILABLE;
            case 2: // ERROR_UNABLE_TO_PROCESS
            case 4: // ERROR_NO_SPACE
                return FingerprintErrorType.SENSOR_FAILED;
            case 3: // ERROR_TIMEOUT
                return FingerprintErrorType.TIMEOUT;
            case 7: // ERROR_LOCKOUT
            case 9: // ERROR_LOCKOUT_PERMANENT
                return FingerprintErrorType.LOCKED_OUT;
            case 10: // ERROR_USER_CANCELED
                return FingerprintErrorType.USER_CANCELED;
            case 11: // ERROR_NO_BIOMETRICS / ERROR_NO_FINGERPRINTS
                return FingerprintErrorType.NO_FINGERPRINTS_REGISTERED;
            case 12: // ERROR_HW_NOT_PRESENT
                return FingerprintErrorType.NO_HARDWARE;
            default:
                return FingerprintErrorType.UNKNOWN;
        }
    }
}
