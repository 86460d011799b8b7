/*
 * Builds the JSON body of an outgoing publish request and parses the server's reply to it. Each of
 * the three constructors fills only the fields that its event Type needs. writeBody is called with
 * the request's outer JSON object and switches on that type to copy just those fields into a
 * nested body and event structure. PublishEventResponse reads back the sequence number the server
 * assigns to the event.
 */
package com.evdedex.api.request;

import com.evdedex.api.request.message.PublishMessage;
import com.evdedex.api.response.BaseResponse;
import com.evdedex.api.response.model.ContentType;
import com.evdedex.api.response.model.EventMetadata;
import com.evdedex.infra.model.types.ChatState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishEvent extends BaseRequest {

    public static class PublishEventResponse extends BaseResponse<PublishEventResponse.SequenceHolder> {
        SequenceHolder info;

        /**
         * Reads body.sequence, and a body without that key leaves sequence at -1. A reply with no
         * body object at all makes getJSONObject throw JSONException.
         */
        public PublishEventResponse(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
            info = new SequenceHolder();
            JSONObject body = jsonObject.getJSONObject("body");
            if (body != null) {
                info.sequence = body.optInt("sequence", -1);
            }
        }

        public SequenceHolder getInfo() {
            return info;
        }

        public static class SequenceHolder {
            public int sequence;
        }
    }

    public enum Type {
        ContentEvent, ChatStateEvent, AcceptStatusEvent;
    }

    private String dialogId;
    private String conversationId;

    private Type type;

    // for chat state event
    private ChatState chatState;

    // for accept status event
    // status is delivered/read
    private String status;
    int[] sequenceList;

    // for both content event and accept status event
    private EventMetadata metadata;

    // for content event
    private PublishMessage message;
    private ContentType contentType;
    private String eventId;

    /**
     * Constructor for content events; chatState, status and sequenceList stay null.
     */
    public PublishEvent(String dialogId, String conversationId,
                        PublishMessage message, Type type, ContentType contentType, String eventId, EventMetadata metadata) {
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.message = message;
        this.contentType = contentType;
        this.type = type;
        this.eventId = eventId;
        this.metadata = metadata;
    }

    /**
     * Constructor for chat-state events; metadata stays null, so no metadata key is written.
     */
    public PublishEvent(String dialogId, String conversationId, Type type, ChatState chatState) {
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.type = type;
        this.chatState = chatState;
    }

    /**
     * Constructor for accept-status events; message, contentType, eventId and chatState stay null.
     */
    public PublishEvent(String dialogId, String conversationId, Type type, String status, int[] sequenceList, EventMetadata metadata) {
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.type = type;
        this.status = status;
        this.sequenceList = sequenceList;
        this.metadata = metadata;
    }

    @Override
    protected void writeBody(JSONObject jsonObject) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("dialogId", dialogId);
        body.put("conversationId", conversationId);

        JSONObject event = new JSONObject();
        // The enum constant's name is the value sent, e.g. ChatStateEvent, so renaming a constant
        // changes the JSON.
        event.put("type", type.name());
        switch (type) {
            case ChatStateEvent:
                // Needs chatState set, and only the four-argument constructor sets it; otherwise
                // this dereferences null.
                event.put("chatState", chatState.name());
                break;
            case ContentEvent:
                event.put("contentType", contentType.getValue());
                event.put("message", message.getMessage());
                // eventId goes into body beside dialogId and conversationId, not inside event.
                body.put("eventId", eventId);
                if(metadata != null) {
                    // Metadata is put on the outer request object rather than inside body, and it
                    // is skipped when null.
                    jsonObject.put("metadata", metadata.toJson());
                }
                break;
            case AcceptStatusEvent:
                event.put("status", status);
                JSONArray sl = new JSONArray();
                // Copies the ints one by one into a JSON array, e.g. {3, 4} becomes [3,4], so
                // sequenceList must be non-null for this case.
                for (int i = 0; i < sequenceList.length; i++) {
                    sl.put(sequenceList[i]);
                }
                event.put("sequenceList", sl);
                if(metadata != null) {
                    jsonObject.put("metadata", metadata.toJson());
                }
                break;
        }
        body.put("event", event);
        jsonObject.put("body", body);
    }

    @Override
    public String getTypeName() {
        return "ms.PublishEvent";
    }
}
