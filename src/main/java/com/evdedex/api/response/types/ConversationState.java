/*
 * Maps an ordinal or an exact, case-sensitive name to a ConversationState. Out-of-range indexes,
 * empty names and unknown names all give CLOSE.
 */
package com.evdedex.api.response.types;

import android.text.TextUtils;

public enum ConversationState {
    CLOSE, LOCKED, OPEN, PENDING, QUEUED;

    public static ConversationState fromIndex(int index) {
        ConversationState[] values = ConversationState.values();
        // Only the upper bound is checked, so index 5 or more yields CLOSE.
        return values.length > index ? values[index] : CLOSE;
    }

    public static ConversationState fromName(String stateName) {
        if (TextUtils.isEmpty(stateName)) {
            return CLOSE;
        }
        ConversationState state = CLOSE;
        for (ConversationState conversationState : ConversationState.values()) {
            if (conversationState.name().equals(stateName))
                state = conversationState;
        }
        return state;
    }

}
