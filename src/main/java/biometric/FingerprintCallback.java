package biometric;

/**
 * Told what the sensor read after {@link FingerprintHelper#startListening(FingerprintCallback)}.
 * Calls arrive on the main thread.
 */
public interface FingerprintCallback {

    /**
     * A finger was recognised; listening has ended.
     *
     * @param fingerprintScannerId which platform API read it ({@link FingerprintHelper#SCANNER_FINGERPRINT_MANAGER})
     */
    void onAuthenticationSucceeded(int fingerprintScannerId);

    /**
     * A reading failed.
     *
     * @param type      why
     * @param willRetry true when the sensor keeps listening for another finger, false when
     *                  listening has ended
     * @param message   the platform's text for the failure, if any
     * @param code      which platform API reported it (0 when none could be used)
     * @param extraCode the platform's error or help code (0 for a finger that was not recognised)
     */
    void onAuthenticationFailed(FingerprintErrorType type, boolean willRetry, CharSequence message, int code, int extraCode);
}
