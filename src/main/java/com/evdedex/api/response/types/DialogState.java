/*
 * Converts a string or a ConversationState into a DialogState by case-insensitive name match,
 * returning CLOSE for null or unrecognised input.
 */
package com.evdedex.api.response.types;

public enum DialogState {
    CLOSE,
    LOCKED,
    OPEN,
    PENDING,
    QUEUED;

    public static DialogState fromString(String stateString) {
        if (stateString == null) {
            return CLOSE;
        }
        DialogState result = CLOSE;

        for (DialogState dialogState : DialogState.values()) {
            if (dialogState.name().equalsIgnoreCase(stateString)) {
                result = dialogState;
            }
        }

        return result;
    }

    public static DialogState fromConversationState(ConversationState conversationState) {
        if (conversationState == null) {
            return CLOSE;
        }

        // Both enums declare the same five names, so each ConversationState maps to the
        // DialogState of the same name.
        return fromString(conversationState.name());
    }
}
