/*
 * Turns a dialog-type string into a DialogType. Empty input gives MAIN, and when exact valueOf
 * fails a case-insensitive match is tried.
 */
package com.evdedex.api.response.types;

import android.text.TextUtils;

import com.evdedex.infra.log.Logger;

public enum DialogType {
    MAIN,
    POST_SURVEY,
    AGENT,
    OTHER;

    private static final String TAG = DialogType.class.getSimpleName();

    public static DialogType fromString(String type) {
        DialogType result = MAIN;

        if (TextUtils.isEmpty(type)) {
            return result;
        }

        try {
            result = DialogType.valueOf(type);
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to parse DialogType from string: " + type);
            // For example, "post_survey" fails valueOf but matches POST_SURVEY here. A string
            // matching no name keeps the MAIN default.
            for (DialogType dialogType : DialogType.values()) {
                if (dialogType.name().equalsIgnoreCase(type)) {
                    return dialogType;
                }
            }
        }

        return result;
    }
}
