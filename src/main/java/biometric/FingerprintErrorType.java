package biometric;

/**
 * Why a fingerprint reading did not log in.
 */
public enum FingerprintErrorType {
    /** The device has no fingerprint sensor, or the platform offers no fingerprint API. */
    NO_HARDWARE,
    /** The sensor is there but cannot be used now. */
    HARDWARE_UNAVAILABLE,
    /** No finger is enrolled on the device. */
    NO_FINGERPRINTS_REGISTERED,
    /** The sensor could not read the finger (dirty, moved too fast, ...). */
    SENSOR_FAILED,
    /** The sensor waited too long for a finger. */
    TIMEOUT,
    /** Too many misses: the sensor is locked for a while or until the device is unlocked. */
    LOCKED_OUT,
    /** A finger was read but not recognised. */
    AUTHENTICATION_FAILED,
    /** Any other platform error. */
    UNKNOWN
}
