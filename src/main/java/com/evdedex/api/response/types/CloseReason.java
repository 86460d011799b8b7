/*
 * Turns a close-reason string into a CloseReason constant. Empty or null input gives SYSTEM, and
 * when an exact name lookup fails a case-insensitive match is tried instead.
 */
package com.evdedex.api.response.types;

import android.text.TextUtils;

import com.evdedex.infra.log.Logger;

public enum CloseReason {
    CONSUMER,
    AGENT,
    SYSTEM,
    TIMEOUT;

    private static final String TAG = CloseReason.class.getSimpleName();

    public static CloseReason fromString(String reason) {
        CloseReason result = SYSTEM;

        if (TextUtils.isEmpty(reason)) {
            return result;
        }

        try {
            result = CloseReason.valueOf(reason);
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to parse CloseReason from string: " + reason);
            // valueOf throws on a case mismatch such as "agent", and this loop then returns AGENT.
            // A string matching no name falls through to SYSTEM.
            for (CloseReason closeReason : CloseReason.values()) {
                if (closeReason.name().equalsIgnoreCase(reason)) {
                    return closeReason;
                }
            }
        }

        return result;
    }
}
