package com.dalribex.login;

/**
 * What the login dialogs hand a PIN to: a login with it, or the six-digit code that the
 * fingerprint setup made.
 */
public interface PinLoginListener {

    /**
     * Logs in with the PIN; url is the page the web view showed when the login started.
     */
    void loginWithPin(String pin, String url);

    /**
     * Sets up the generated code as this device's PIN for fingerprint login.
     */
    void onPinGenerated(String code);
}
