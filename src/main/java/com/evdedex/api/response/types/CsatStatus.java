/*
 * Parses a CSAT status by exact constant name and returns EMPTY when the string is null or empty.
 */
package com.evdedex.api.response.types;

import android.text.TextUtils;

public enum CsatStatus {
    FILLED, PARTIALLY_FILLED, SKIPPED, EMPTY;

    public static CsatStatus fromString(String state) {
        if (TextUtils.isEmpty(state)) {
            return CsatStatus.EMPTY;
        } else {
            return CsatStatus.valueOf(state);
        }
    }
}
