/*
 * Base for outgoing message types: it gives each a type tag and its text, and offers a shared
 * sanitize step for raw input.
 */
package com.evdedex.api.request.message;

public abstract class BasePublishMessage implements PublishMessage {
    abstract public PublishMessageType getType();

    abstract public String getText();

    public String sanitize(String rawMessage) {
        final String zeroWidthSpaceChar = "\u200B";//Invisible Unicode character.
        final String zeroWidthNonJoinerChar = "\u200C";//Invisible Unicode character.
        final String zeroWidthJoinerChar = "\u200D";//Invisible Unicode character.
        final String zeroWidthNoBreak = "\uFEFF";//Invisible Unicode character.


        // Trimming runs before zero-width characters are removed, so a space, a zero-width space,
        // a space and x end up as a space followed by x.
        String trimmedStartAndEndMessage = rawMessage.replaceAll("^\\s+|\\s+$", "");

        return trimmedStartAndEndMessage.replaceAll(zeroWidthSpaceChar, "")
                .replaceAll(zeroWidthNonJoinerChar, "")
                .replaceAll(zeroWidthJoinerChar, "")
                .replaceAll(zeroWidthNoBreak, "");
    }

    public enum PublishMessageType {TEXT, FILE, JSON, FORM_INVITATION, FORM_SUBMISSION, STRUCTURED_CONTENT};


}
