/*
 * Parses one incoming event JSON object into public fields. The constructor reads "type", takes
 * one of four cases and fills only that case's fields, leaving the rest null. Content events
 * become a message object chosen by content type, and text is checked for URLs through
 * extractUrls. Content and rich content events can both carry quick replies, which
 * parseQuickReplies keeps as raw JSON text. Rich content is parsed only when the shared
 * MessagingClient configuration enables it.
 */
package com.evdedex.api.response.model;

import android.webkit.URLUtil;

import com.evdedex.api.exception.BadMessageException;
import com.evdedex.api.request.message.BasePublishMessage;
import com.evdedex.api.request.message.FileMessage;
import com.evdedex.api.request.message.FormInvitationMessage;
import com.evdedex.api.request.message.FormSubmissionMessage;
import com.evdedex.api.request.message.RichContentMessage;
import com.evdedex.api.request.message.TextMessage;
import com.evdedex.api.request.message.UrlMessage;
import com.evdedex.api.response.types.DeliveryStatus;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.model.types.ChatState;
import com.evdedex.messaging.MessagingClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    private static final String TAG = Event.class.getSimpleName();

    public static enum Types {
        AcceptStatusEvent,
        ChatStateEvent,
        ContentEvent, //Type for messages
        RichContentEvent //Structured content
    }

    public Types type;

    // for content event
    public BasePublishMessage message;
    public ChatState chatState;
    public DeliveryStatus deliveryStatus;
    public int[] sequenceList;
    public String contentType;
    public String quickReplies;

    /**
     * Returns, in input order, the whitespace-separated tokens that URLUtil accepts as URLs, after
     * zero-width characters and newlines are removed; if none match, it returns an empty array.
     */
    public String[] extractUrls(String input) {
        final String zeroWidthSpaceChar = "\u200B";//Invisible Unicode character.
        final String zeroWidthNonJoinerChar = "\u200C";//Invisible Unicode character.
        final String zeroWidthJoinerChar = "\u200D";//Invisible Unicode character.
        final String zeroWidthNoBreak = "\uFEFF";//Invisible Unicode character.

        String sanitized = input
                .replaceAll(zeroWidthSpaceChar, "")
                .replaceAll(zeroWidthNonJoinerChar, "")
                .replaceAll(zeroWidthJoinerChar, "")
                .replaceAll(zeroWidthNoBreak, "")
                .trim()
                .replaceAll("\n", "");

        List<String> urls = new ArrayList<>();
        String[] words = sanitized.split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (URLUtil.isValidUrl(words[i])) {
                urls.add(words[i]);
            }
        }
        return urls.toArray(new String[urls.size()]);
    }

    public Event(JSONObject eventJson) throws BadMessageException, JSONException {
        // A null object only logs a warning and leaves every field null, including type.
        if (eventJson == null) {
            Logger.warn(TAG, "No EVENT content!");
            return;
        }

        String typeS = eventJson.getString("type");
        // valueOf throws IllegalArgumentException for a name not in Types, and a missing key makes
        // getString throw JSONException.
        type = Types.valueOf(typeS);

        switch (type) {
            case ChatStateEvent:
                // A missing chatState defaults to GONE, but an unknown name still throws from
                // valueOf.
                chatState = ChatState.valueOf(eventJson.optString("chatState", "GONE"));
                break;
            case AcceptStatusEvent:
                String statusString = eventJson.optString("status");
                // A missing status reads as an empty string, which also fails valueOf and becomes
                // a BadMessageException.
                try {
                    deliveryStatus = DeliveryStatus.valueOf(statusString);
                }
                catch(IllegalArgumentException e) {
                    throw new BadMessageException("Bad Accept Status: "+statusString);
                }
                JSONArray sl = eventJson.optJSONArray("sequenceList");

                // A missing list yields an empty sequenceList rather than null, and a non-numeric
                // entry makes getInt throw.
                if (sl == null) {
                    sl = new JSONArray();
                }
                sequenceList = new int[sl.length()];
                for (int i = 0; i < sl.length(); i++) {
                    sequenceList[i] = sl.getInt(i);
                }

                break;
            case ContentEvent:
                //Supporting Messaging content
                contentType = eventJson.optString("contentType");
                ContentType cType = ContentType.fromString(contentType);
                JSONObject msg = null;
                // For file, form invitation and form submission types, a message that is not a
                // JSON object leaves message null.
                if (cType.isFile()) {
                    // file share
                    msg = eventJson.optJSONObject("message");
                    if (msg != null) {
                        Logger.debug(TAG, "Event: parsing file message");
                        message = new FileMessage(msg);
                    }
                } else if (cType.isText()){
                    // url or text message
                    String eventMessage = eventJson.optString("message");
                    String[] urls = extractUrls(eventMessage);
                    // If any URL is found, the text becomes a UrlMessage that carries the whole
                    // text but only the first URL, so with two links only the first is kept.
                    if(urls.length > 0) {
                        Logger.debug(TAG, "Event: parsing url message");
                        message = new UrlMessage(eventMessage, urls[0]);
                    } else {
                        message = new TextMessage(eventJson.optString("message"));
                    }
                } else if (cType.isFormInvitation()){
                    // form invitation
                    msg = eventJson.optJSONObject("message");
                    if (msg != null) {
                        Logger.debug(TAG, "Event: parsing form invitation message");
                        message = new FormInvitationMessage(msg);
                    }
                } else if (cType.isFormSubmission()){
                    // form submission
                    msg = eventJson.optJSONObject("message");
                    if (msg != null) {
                        Logger.debug(TAG, "Event: parsing form Submission message");
                        message = new FormSubmissionMessage(msg);
                    }
                } else {
                    Logger.warn(TAG, "Event: received an unsupported message type");
                    // Unsupported content types still yield a placeholder text message, so message
                    // is non-null in this branch.
                    message = new TextMessage("Message Type Not supported");
                }
                // Quick replies are read for every content type, the unsupported ones included.
                parseQuickReplies(eventJson);
                break;
            case RichContentEvent:
                // Reads the MessagingClient singleton's configuration while parsing, so the same
                // JSON can give different results depending on that setting.
                if(MessagingClient.getInstance().getConfiguration().isRichContentEnabled()) {
                    Logger.debug(TAG, "Event: parsing RichContentEvent");
                    message = new RichContentMessage(eventJson.optString("content"));
                    parseQuickReplies(eventJson);
                }
                else {
                    // When the feature is disabled, type is set but message and quickReplies stay
                    // null.
                    Logger.debug(TAG, "Event: got RichContentEvent but was not parsed since the feature is disabled in branding");
                }
                break;
        }
    }

    /**
     * Stores the quickReplies object as its JSON string; a missing value or one that is not an
     * object leaves the field unchanged.
     */
    private void parseQuickReplies(JSONObject eventJson) {
        JSONObject quickRepliesJson = eventJson.optJSONObject("quickReplies");

        if(quickRepliesJson != null){
            quickReplies = quickRepliesJson.toString();
        }
    }
}
