/*
 * Schedules a timeout for each outgoing request and reacts when one expires. Each add puts the
 * request id in Message.what and the brand, conversation, type and external id in a MessageInfo in
 * Message.obj, then hands the message to the internal queue with a delay chosen by type. The
 * constructor registers this object with the queue, and a(Message) later unpacks those same
 * fields. Removing by request id, or clearing everything, goes straight to the queue.
 */
package com.evdedex.messaging.network;

import android.os.Message;

import com.evdedex.infra.d.c;
import com.evdedex.infra.utils.e;
import com.evdedex.infra.utils.f;

/**
 * Class holds messages and alerts the sender when they are not answered in time.
 * Allows add,remove Requests
 *
 */
public class MessageTimeoutQueue implements f {

    private static final String LOG_TAG = MessageTimeoutQueue.class.getSimpleName();

    private e timeoutQueue;
    private final com.evdedex.messaging.network.http.f httpSender;

    public enum MessageType {
        KEEP_ALIVE,
        PUBLISH
    }

    public MessageTimeoutQueue(com.evdedex.messaging.network.http.f httpSender) {
        this.httpSender = httpSender;

        timeoutQueue = new e(LOG_TAG, 10);
        // Passes this instance, whose a(Message) override reads the fields packed in
        // addMessageWithDelay.
        timeoutQueue.a(this);
    }

    public void addMessage(MessageType messageType, int requestId, String brandId, String conversationId, String externalId) {
        addMessageWithDelay(messageType, requestId, brandId, conversationId, externalId, 0);
    }

    public void addMessageWithDelay(MessageType messageType, int requestId, String brandId, String conversationId, String externalId, int additionalDelay) {
        c.a(LOG_TAG, "Adding message. requestId: " + requestId + " brandId: " + brandId + " dialogId: " + conversationId);
        Message message = Message.obtain();
        message.what = requestId;
        message.obj = new MessageInfo(brandId, conversationId, messageType, externalId);

        // With additionalDelay 5000, a PUBLISH is queued with 40 * 1000 + 5000 = 45000, and a
        // KEEP_ALIVE gets 15 * 1000 + 5000 = 20000. A null type matches neither branch, so nothing
        // is queued.
        if (messageType == MessageType.PUBLISH) {
            timeoutQueue.a(message, 40 * 1000 + additionalDelay);
        } else if (messageType == MessageType.KEEP_ALIVE) {
            // only one pending keep-alive per request id
            removeMessage(requestId);
            timeoutQueue.a(message, 15 * 1000 + additionalDelay);
        }
    }

    public boolean removeMessage(int requestId) {
        c.a(LOG_TAG, "Remove message from queue. requestId: " + requestId);
        return timeoutQueue.a(requestId);
    }

    public void removeAllMessages() {
        c.a(LOG_TAG, "Remove all messages from queue.");
        timeoutQueue.a();
    }

    @Override
    public void a(Message message) {
        int requestId = message.what;
        // obj is set to a MessageInfo in addMessageWithDelay, so this cast relies on every queued
        // message being built there.
        MessageInfo messageObjs = (MessageInfo) message.obj;

        c.a(LOG_TAG, "Timeout expired on messages. Set state to Error. requestId: " + requestId
                + " brandId: " + messageObjs.brandId + " conversationId: " + messageObjs.conversationId);

        // Only PUBLISH gets this call with the external and conversation ids, and it comes before
        // the brand-only call below.
        if (messageObjs.messageType == MessageType.PUBLISH) {
            httpSender.a(messageObjs.brandId, messageObjs.externalId, messageObjs.conversationId);
        }
        // Runs for both message types.
        httpSender.a(messageObjs.brandId);
    }

    private static class MessageInfo {
        String brandId;
        String conversationId;
        MessageType messageType;
        String externalId;

        public MessageInfo(String brandId, String conversationId, MessageType messageType, String externalId) {
            this.brandId = brandId;
            this.conversationId = conversationId;
            this.messageType = messageType;
            this.externalId = externalId;
        }
    }
}
