/*
 * Base for dialog models that hold a channel type. Its static factory picks the concrete dialog
 * class from the JSON's channelType.
 */
package com.evdedex.api.response.model;

import android.text.TextUtils;

import org.json.JSONObject;

abstract public class MultiDialog {

    public ChannelType channelType = ChannelType.MESSAGING;

    protected MultiDialog() {
    }

    protected MultiDialog(JSONObject jsonObject) {
        ChannelType parsedChannelType = ChannelType.fromString(jsonObject.optString("channelType"));
        // Any value other than COBROWSE, including a missing or unknown one, ends up as MESSAGING.
        channelType = (ChannelType.COBROWSE == parsedChannelType) ? ChannelType.COBROWSE : ChannelType.MESSAGING;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    /**
     * Returns a CobrowseDialog for COBROWSE in any letter case and a Dialog otherwise, passing
     * both the same arguments.
     */
    public static Dialog create(JSONObject jsonObject, String root) {
        ChannelType parsedChannelType = ChannelType.fromString(jsonObject.optString("channelType"));
        if (ChannelType.COBROWSE == parsedChannelType) {
            return new CobrowseDialog(jsonObject, root);
        }
        return new Dialog(jsonObject, root);
    }

    public static enum ChannelType {
        MESSAGING, COBROWSE;

        public static ChannelType fromString(String value) {
            ChannelType parsedChannelType = MESSAGING;
            // Empty or null input, or no case-insensitive match, returns MESSAGING; e.g.
            // "cobrowse" gives COBROWSE.
            if (!TextUtils.isEmpty(value)) {
                for (ChannelType cur : ChannelType.values()) {
                    if (cur.name().equalsIgnoreCase(value)) {
                        parsedChannelType = cur;
                    }
                }
            }
            return parsedChannelType;
        }
    }
}
