/*
 * Stores chat messages in the local messages table and keeps an attached UI listener and app
 * broadcasts in step with the changes. Writes come from single sends (addOrUpdateMessage), bulk
 * batches of server events (addMultipleMessages) and state updates keyed by event id, row id,
 * dialog id or server sequence. Most work is wrapped in a DbTask or posted to DbExecutor, so it
 * runs on the database thread rather than the caller's. Reads join messages with dialogs, users
 * and files and are returned as MessageItem lists. The event id is the main key, and dialog id
 * plus server sequence is the fallback when an event has none. The active listener and the
 * quickRepliesHolder field are state shared by all of these paths.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.evdedex.api.request.message.BasePublishMessage;
import com.evdedex.api.request.message.FilePublishMessage;
import com.evdedex.api.request.message.FormInvitationMessage;
import com.evdedex.api.request.message.FormSubmissionMessage;
import com.evdedex.api.response.events.ResponseEvent;
import com.evdedex.api.response.model.ContentType;
import com.evdedex.api.response.model.Participants;
import com.evdedex.api.response.types.ConversationState;
import com.evdedex.api.response.types.DeliveryStatus;
import com.evdedex.api.response.types.DialogState;
import com.evdedex.infra.ConversationFilter;
import com.evdedex.infra.Infra;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.database.DatabaseTable;
import com.evdedex.infra.database.DbExecutor;
import com.evdedex.infra.database.DbTask;
import com.evdedex.infra.database.operations.DbInsert;
import com.evdedex.infra.database.operations.DbInsertUpdate;
import com.evdedex.infra.database.operations.DbOperation;
import com.evdedex.infra.database.operations.DbUpdate;
import com.evdedex.infra.database.tables.MessagesTable;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.security.DataStorage;
import com.evdedex.infra.security.Encryptor;
import com.evdedex.infra.settings.ConfigKeys;
import com.evdedex.infra.utils.BroadcastUtils;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.IdUtils;
import com.evdedex.infra.utils.ImageUtils;
import com.evdedex.messaging.MessagingController;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.commands.MessageCommand;
import com.evdedex.messaging.network.MessageTimeoutQueue;
import com.evdedex.messaging.network.http.MessageTimeoutCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Table of the chat messages.
 * Stores, updates and queries messages and pushes the changes to the active messages listener.
 */
public class AmsMessages extends DatabaseTable implements MessagesRepository {

    private final static String TAG = "AmsMessages";

    /**
     * Controller that supplies the conversation filter, dialogs, conversations, users, files,
     * forms, accounts and resend logic; the timeout callback also reports back to it.
     */
    private final MessagingController messagingManager;
    // listeners
    private MessagesListener currentListener = null; // UI listener for current UI view
    /**
     * Fallback returned by getActiveListener while no UI listener is attached, so every notify
     * path can call the listener without a null check.
     */
    private MessagesListener defaultListener = new NoOpMessagesListener();
    /**
     * Latest quick replies taken from an agent message. updateQuickReplies replaces it,
     * getQuickRepliesMessage loads it lazily, addMultipleMessages persists it after a batch, and
     * resetQuickReplies drops it.
     */
    private QuickRepliesMessage quickRepliesHolder = null;

    /**
     * Created in the constructor around a callback that reports timeouts to the controller or
     * marks the message as ERROR; clearTimeoutQueue empties it.
     */
    public final MessageTimeoutQueue messageTimeoutQueue;
    public final MessageBuffer messageBuffer;

    public AmsMessages(MessagingController messagingManager) {
        super("messages");

        this.messagingManager = messagingManager;

        // Bridges the timeout queue back into this table: the queue only knows ids, and this
        // callback turns them into controller calls or database state changes.
        MessageTimeoutCallback messageTimeoutCallback = new MessageTimeoutCallback() {
            @Override
            public void onMessageTimeout(String messageId) {
                // A plain timeout is handed to the controller, which owns the resend and error
                // handling for the message.
                AmsMessages.this.messagingManager.onMessageTimeout(messageId);
                Logger.warn(TAG, "on message timeout received");
            }

            @Override
            public void onUpdateMessageTimeout(String targetId, String eventId, String dialogId) {
                // An update timeout marks the message row as ERROR by event id; that call posts
                // the write to DbExecutor and then notifies the listener.
                AmsMessages.this.updateMessageStateByEventId(eventId, targetId, dialogId, MessagingChatMessage.MessageState.ERROR);
                Logger.warn(TAG, "on update message timeout");
            }
        };

        messageTimeoutQueue = new MessageTimeoutQueue(messageTimeoutCallback);
        messageBuffer = new MessageBuffer();
    }

    /**
     * Drops every pending entry, so no timeout callback fires for messages that were already
     * queued.
     */
    public void clearTimeoutQueue() {
        messageTimeoutQueue.removeAll();
    }

    public void shutDown() {
    }

    /**
     * Writes only a debug line with the two ids. Many write paths call it as their last step after
     * the database change and listener notification.
     */
    private void updateCursorAndBroadcast(String targetId, String dialogId) {
        Logger.debug(TAG, "Updating cursor and broadcast. target id = " + targetId + " dialog id = " + dialogId);
    }

    /**
     * Wraps updateCursorAndBroadcast in a DbTask so callers can run it on the database thread
     * alongside their other tasks.
     */
    public DbTask<Void> updateCursorAndBroadcastTask(final String targetId, final String dialogId) {
        return new DbTask<Void>(new DbTask.Task<Void>() {
            @Override
            public Void call() {
                updateCursorAndBroadcast(targetId, dialogId);
                return null;
            }
        });
    }

    /**
     * Builds the messages-with-dialogs-users-files query for one brand and adds the optional time
     * window, conversation filter and pagination before running it; the cursor is returned in
     * ascending timeStamp order.
     */
    Cursor queryMessagesByTargetId(String targetId, int limit, long dateFrom, long dateTo) {
        StringBuilder queryBuilder = buildMessagesJoinQuery();
        queryBuilder.append(" WHERE ");

        //append the targetId condition
        queryBuilder.append("dialogs").append(".").append("brand_id").append(" = ?");

        // dateFrom is an upper bound and dateTo a lower bound: with dateFrom 5000 and dateTo 1000,
        // only rows with timeStamp from 1000 to 5000 are kept. Passing -1 leaves that side open.
        if (dateFrom > -1) {
            queryBuilder.append(" AND ").append("timeStamp").append(" <= ").append(dateFrom);
        }

        if (dateTo > -1) {
            queryBuilder.append(" AND ").append("timeStamp").append(" >= ").append(dateTo);
        }

        // prepare filter query if needed
        ConversationFilter filter = messagingManager.getConversationFilter();

        // A day count of -1 disables the date filter. Otherwise the cutoff is now minus days times
        // 86,400,000 ms; with 7 days that is 604,800,000 ms before now, compared against the
        // dialog end or start time chosen by the filter's date type.
        if (filter.getDays() > -1) {
            final long ONE_DAY = 1000 * 60 * 60 * 24;
            long timeToDays = filter.getDays() * ONE_DAY;
            long dateTimeStamp = System.currentTimeMillis() - timeToDays;
            switch (filter.getDateType()) {
                case endConversationDate:
                    queryBuilder.append(" AND ").append("dialogs").append(".").append("end_timestamp").append(" >= ").append(dateTimeStamp);
                    break;

                case startConversationDate:
                    queryBuilder.append(" AND ").append("dialogs").append(".").append("start_timestamp").append(" >= ").append(dateTimeStamp);
                    break;

            }
        }

        // Only OPEN and CLOSE add a dialog-state condition, compared against the enum ordinal
        // stored in the dialogs table; any other filter state adds no condition and returns
        // messages from every dialog.
        switch (filter.getState()) {
            case OPEN:
                queryBuilder.append(" AND ").append("dialogs").append(".").append("state").append(" = ").append(ConversationState.OPEN.ordinal());
                break;

            case CLOSE:
                queryBuilder.append(" AND ").append("dialogs").append(".").append("state").append(" = ").append(ConversationState.CLOSE.ordinal());
                break;

        }

        StringBuilder query;

        // With a positive limit, the inner query takes the newest rows and the outer query puts
        // them back in chronological order. With 250 matches and limit 100, it returns matches 151
        // to 250 sorted from oldest to newest.
        if (limit > 0) {
            // Create Pagination query

            // Newest messages first, limited
            query = queryBuilder.append(" ORDER BY ").append("timeStamp").append(" DESC ").append(" LIMIT ").append(limit);

            // Select * FROM ( LIMITED_QUERY ) ORDER BY TIME_STAMP ASC
            queryBuilder = new StringBuilder();
            queryBuilder.append("Select * FROM ( ").append(query).append(" ) ORDER BY ").append("timeStamp").append(" ASC ");
        } else {
            // Without a limit, every matching row is returned from oldest to newest.
            queryBuilder.append(" ORDER BY ").append("timeStamp").append(" ASC ");
        }

        return getDB().rawQuery(queryBuilder.toString(), targetId);
    }

    /**
     * Returns one dialog's messages, joined with dialog and user data, oldest first, optionally
     * limited.
     */
    Cursor queryMessagesByConversationId(String conversationId, int limit) {
        StringBuilder queryBuilder = buildConversationJoinQuery();
        queryBuilder.append(" WHERE ");

        //append the dialog id condition
        queryBuilder.append("dialogs").append(".").append("dialog_id").append(" = ?");

        // No direction is given, so SQLite sorts ascending; combined with LIMIT this returns the
        // oldest rows, unlike the target query, which keeps the newest.
        queryBuilder.append(" ORDER BY ").append("timeStamp");

        // Only -1 turns the LIMIT clause off; any other value, including 0, is appended as given.
        if (limit != -1) {
            queryBuilder.append(" LIMIT ").append(limit);
        }

        return getDB().rawQuery(queryBuilder.toString(), conversationId);
    }

    /**
     * Shared SELECT for queryMessagesByTargetId. The left joins keep messages that have no dialog,
     * user or file row; the columns from those missing rows come back as null.
     */
    private StringBuilder buildMessagesJoinQuery() {
        StringBuilder queryBuilder = new StringBuilder();
        // Both messages and users have an encryptVer column, so each gets its own alias to keep
        // the cursor columns unambiguous; the file row id is likewise aliased as file_row_id so it
        // does not clash with messages._id.
        queryBuilder.append("select ").append("messages").append(".").append("_id").append(",").
                append("messages").append(".").append("eventId").append(",")
                .append("messages").append(".").append("originatorId").append(",")
                .append("messages").append(".").append("encryptVer").append(" AS ").append("message_encryptVer").append(",")
                .append("users").append(".").append("encryptVer").append(" AS ").append("user_encryptVer").append(",")
                .append("serverSequence").append(",")
                .append("dialogId").append(",")
                .append("text").append(",")
                .append("contentType").append(",")
                .append("type").append(",")
                .append("status").append(",")
                .append("timeStamp").append(",")
                .append("profileImage").append(",")
                .append("nickname").append(",")
                .append("files").append(".").append("_id").append(" AS ").append("file_row_id").append(",")
                .append("fileType").append(",")
                .append("localUrl").append(",")
                .append("preview").append(",")
                .append("loadStatus").append(",")
                .append("relatedMessageRowID").append(",")
                .append("swiftPath").append(" from ").append("messages")
                .append(" left join ").append("dialogs")
                .append(" on ").append("messages").append(".").append("dialogId").append("=")
                .append("dialogs").append(".").append("dialog_id")
                .append(" left join ").append("users")
                .append(" on ").append("messages").append(".").append("originatorId").append("=")
                .append("users").append(".").append("originatorId")
                .append(" left join ").append("files").append(" on ").append("messages").append(".").append("_id").append("=")
                .append("files").append(".").append("relatedMessageRowID");
        return queryBuilder;
    }

    /**
     * SELECT used for queries by dialog id. It adds the user's profile fields but no file columns,
     * and it reads encryptVer without a table prefix.
     */
    private StringBuilder buildConversationJoinQuery() {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select ").append("messages").append("._id, serverSequence,convID,text,contentType,type,status,").
                append("messages").append(".eventId,").
                append("messages").append(".originatorId,timeStamp,encryptVer,").
                append("description,firstName,lastName,phoneNumber,userType,email,profileImage,coverImage from ").
                append("messages").
                append(" left join ").append("dialogs").
                append(" on ").append("messages").append(".").append("dialogId").append("=").append("dialogs").append(".").append("dialog_id").
                append(" left join ").append("users").append(" on ").append("messages").append(".").append("originatorId").append("=").append("users").append(".").append("originatorId");
        return queryBuilder;
    }

    /**
     * Responsible to add or update message by event id.
     * In case the message has no event id, a new one is generated and the message is
     * inserted or updated by dialog id and server sequence.
     */
    public DbTask<Long> addOrUpdateMessage(final String targetId, final MessagingChatMessage message, final boolean updateListenersAndSend) {

        // The returned task yields the row id that was inserted or updated, or -1 when an existing
        // row already matched and nothing needed writing; callers run it on the database thread.
        return new DbTask<Long>(new DbTask.Task<Long>() {

            @Override
            public Long call() {

                long rowId;

                // Saved before the event id is possibly generated below, because the notify step
                // later needs to know whether the message arrived without one.
                boolean emptyEventId = TextUtils.isEmpty(message.getEventId());

                if (!emptyEventId) {
                    // Msg with event id , insert or update is per event id
                    Cursor cursor = getDB().query(getMessageColumns(),
                            "eventId = ?", new String[]{message.getEventId()},
                            null, null, null);

                    // An existing row with this event id is compared field by field, so repeated
                    // deliveries of the same event only write status or sequence changes.
                    if (cursor != null && cursor.moveToFirst()) {
                        // Prepare update
                        ContentValues contentValues = buildUpdateValues(message, cursor);

                        // buildUpdateValues returns an empty set when neither the status nor the
                        // sequence would change, or when the status change is not a valid
                        // transition.
                        if (contentValues.size() > 0) {
                            // Update content; the row id is the updated row's, not the count
                            getDB().update(contentValues, "eventId=?", new String[]{String.valueOf(message.getEventId())});
                            rowId = cursor.getLong(cursor.getColumnIndex("_id"));

                            Logger.debug(TAG, "Adding message: This message was update with message: " + message + " rowId = " + rowId);
                        } else {
                            // -1 marks "already stored, nothing changed"; the notify step below
                            // reacts to it by refreshing the existing item instead of adding a new
                            // one.
                            rowId = -1;
                            Logger.debug(TAG, "Adding message: Skip add\\update this message since its already exist" + message + " rowId = " + rowId);
                        }

                    } else {
                        // Insert new one
                        rowId = getDB().insert(toContentValuesWithEventId(message));

                        Logger.debug(TAG, "Adding message: " + message + " rowId = " + rowId);
                    }
                    // The cursor was opened on both the update and the insert paths, so it is
                    // closed here once the row id is known.
                    if (cursor != null) {
                        cursor.close();
                    }

                } else {
                    // The message has no event id, so one is generated here and
                    // the message is inserted or updated by dialog id and server sequence.
                    Logger.info(TAG, "Received new message without event id, generating new one.. ");
                    // The generated id is stored in the message object itself, so the caller's
                    // instance carries the event id that was inserted.
                    message.setEventId(IdUtils.generateId());

                    String where = "dialogId = ? AND serverSequence = ?";

                    // The insert values include the new event id and the update values leave it
                    // out. A row already stored for this dialog and sequence therefore keeps its
                    // own event id and only refreshes its other columns.
                    rowId = getDB().insertOrUpdate(toContentValuesWithEventId(message),
                            toContentValues(message),
                            where, new String[]{message.getDialogId(), String.valueOf(message.getServerSequence())});

                    Logger.debug(TAG, "Insert or Update message: " + message + " rowId = " + rowId);

                }

                // Listener and broadcast work runs only when the caller asks for it, which lets
                // internal writes stay silent.
                if (updateListenersAndSend) {
                    // Any real row id, whether from an insert or an update, is pushed as a new
                    // item; the file lookup in buildMessageItem uses that row id.
                    if (rowId != -1) {
                        // Updating on ui with given row
                        getActiveListener().addMessage(buildMessageItem(rowId, message, -1));
                    } else {
                        String eventId = message.getEventId();

                        if (emptyEventId) {
                            // Get event id by sequence
                            Logger.debug(TAG, "Updating message that originally didn't have event id. ");
                            // When the row already existed, its stored event id may differ from
                            // the one generated above, because the update values leave eventId
                            // out. The stored one is looked up by dialog and sequence so the right
                            // listener item is refreshed.
                            eventId = getEventIdByServerSequence(message.getDialogId(), message.getServerSequence());
                        }
                        // Updating on ui with given eventId
                        if (!TextUtils.isEmpty(eventId)) {
                            notifyMessageUpdatedByEventId(eventId);
                        }
                    }

                    updateCursorAndBroadcast(targetId, message.getDialogId());

                    // The broadcast carries state and type as enum ordinals, so receivers must map
                    // them back with the same enum order.
                    Bundle bundle = new Bundle();
                    bundle.putString("SERVICE_EXTRA_TARGET_ID", targetId);
                    bundle.putString("EXTRA_DIALOG_ID", message.getDialogId());
                    bundle.putString("EXTRA_ORIGINATOR_ID", message.getOriginatorId());
                    bundle.putInt("EXTRA_MESSAGE_STATE", message.getMessageState().ordinal());
                    bundle.putInt("EXTRA_MESSAGE_TYPE", message.getMessageType().ordinal());
                    bundle.putString("SERVICE_EXTRA_MESSAGE", message.getMessage());
                    BroadcastUtils.send("ACTION_NEW_MESSAGE", bundle);
                }

                return rowId;
            }
        });


    }

    /**
     * Add multiple messages with one DB query
     */
    public DbTask<Void> addMultipleMessages(final ArrayList<ResponseEvent> responseMessages, final String originatorId, final String brandId, final String targetId, final String dialogId, final String conversationId, final long clockDiff, final boolean isFirstNotification, final boolean callActiveListener) {

        // The task converts a batch of server events for one dialog into insert, update and state
        // operations, runs them in one transaction, then notifies the listener, sends broadcasts
        // and read acknowledgements.
        return new DbTask<Void>(new DbTask.Task<Void>() {

            public String[] getUrls(String text) {
                List<String> urls = new ArrayList<>();
                String[] words = text.split("\\s+");
                for (int i = 0; i < words.length; i++) {
                    if (URLUtil.isValidUrl(words[i])) {
                        urls.add(words[i]);
                    }
                }
                return urls.toArray(new String[urls.size()]);
            }

            // Messages containing a valid url get the matching url message type
            private MessagingChatMessage.MessageType toUrlMessageType(MessagingChatMessage.MessageType msgType, String text) {
                // Only the three plain text types are promoted to a URL type; every other type, or
                // text with no URL, is returned unchanged.
                if (getUrls(text).length > 0) {
                    if (msgType == MessagingChatMessage.MessageType.CONSUMER) {
                        return MessagingChatMessage.MessageType.CONSUMER_URL;
                    }
                    if (msgType == MessagingChatMessage.MessageType.CONSUMER_MASKED) {
                        return MessagingChatMessage.MessageType.CONSUMER_URL_MASKED;
                    }
                    if (msgType == MessagingChatMessage.MessageType.AGENT) {
                        return MessagingChatMessage.MessageType.AGENT_URL;
                    }
                }
                return msgType;
            }

            @Override
            public Void call() {

                // A null list does nothing at all: no transaction, no notification and no read
                // acknowledgement.
                if (responseMessages != null) {

                    Logger.debug(TAG, "Start addMultipleMessages. num of commands = " + responseMessages.size());
                    ArrayList<DbOperation> bulkActions = new ArrayList<>(responseMessages.size());

                    // Keeps the last content message built in the loop; only it is described in
                    // the broadcast sent after the transaction.
                    MessagingChatMessage message = null;
                    // The first and last content sequences bound the range that updateMessages
                    // turns into timestamps. maxSequenceAcceptStatusFromAgent holds the sequence
                    // of the latest agent message, and the read and accept maxima collect the
                    // highest sequence per status so that one bulk update replaces many small
                    // ones.
                    int minSequenceTextMessage = -1;
                    int maxSequenceAcceptStatusFromAgent = -1;
                    int maxSequenceAcceptStatus = -1;
                    int maxSequenceReadStatus = -1;
                    int maxSequenceTextMessage = -1;

                    for (ResponseEvent e : responseMessages) {
                        BasePublishMessage msgContent = null;

                        // Entries without an event are skipped, so one bad entry does not stop the
                        // rest of the batch.
                        if (e.event == null) {
                            Logger.warn(TAG, "received message with empty event! continuing to next message.. ");
                            continue;
                        }

                        switch (e.event.type) {
                            case ContentEvent:
                                msgContent = e.event.message;

                                // A null content, or a text message with empty text, is logged and
                                // skipped; the break leaves the switch, so no row and no sequence
                                // bookkeeping are added for it.
                                if (msgContent == null || (msgContent.getType() == BasePublishMessage.PublishMessageType.TEXT && TextUtils.isEmpty(msgContent.getText()))) {
                                    Logger.warn(TAG, "Text message received in query messages is empty :| shouldn't happen! dialogId = " + dialogId + " , sequence = " + e.sequence);
                                    break;
                                }

                                ContentType contentType = ContentType.fromString(e.event.contentType);
                                MessagingChatMessage.MessageState msgState;
                                MessagingChatMessage.MessageType msgType;

                                // Events from the current user are stored as SENT with a consumer
                                // type derived from the event; everything else is RECEIVED.
                                if (TextUtils.equals(originatorId, e.originatorId)) {
                                    msgState = MessagingChatMessage.MessageState.SENT;
                                    msgType = MessagingChatMessage.MessageType.fromConsumerEvent(e.event, contentType);
                                } else {
                                    msgState = MessagingChatMessage.MessageState.RECEIVED;

                                    // Controller-role senders become system messages and do not
                                    // count as agent activity; other senders notify dialogs and
                                    // conversations that an agent message arrived.
                                    if (e.originatorMetadata != null && e.originatorMetadata.role == Participants.ParticipantRole.CONTROLLER) {
                                        msgType = MessagingChatMessage.MessageType.CONTROLLER_SYSTEM;
                                    } else {
                                        msgType = MessagingChatMessage.MessageType.fromAgentContentType(contentType);
                                        messagingManager.amsDialogs.onAgentMessageReceived(targetId);
                                        messagingManager.amsConversations.onAgentMessageReceived(targetId);
                                        // We save sequence received from agent
                                        maxSequenceAcceptStatusFromAgent = e.sequence;
                                    }
                                }

                                // Only plain consumer, masked consumer and agent types are checked
                                // for URLs, which keeps structured and file types as they are.
                                if (msgType == MessagingChatMessage.MessageType.CONSUMER ||
                                        msgType == MessagingChatMessage.MessageType.CONSUMER_MASKED ||
                                        msgType == MessagingChatMessage.MessageType.AGENT) {
                                    msgType = toUrlMessageType(msgType, msgContent.getText());
                                }

                                // createMessageEntry appends the database operation to
                                // bulkActions; nothing is written until runTransaction at the end
                                // of the batch.
                                message = createMessageEntry(bulkActions, msgState, msgType, e, msgContent, contentType);

                                updateQuickReplies(brandId, e, msgType, dialogId);

                                // The first content event fixes the low end of the notified range;
                                // each later one moves the high end, since events are processed in
                                // list order.
                                if (minSequenceTextMessage == -1) {
                                    minSequenceTextMessage = e.sequence;
                                }

                                maxSequenceTextMessage = e.sequence;

                                break;
                            case RichContentEvent:
                                msgContent = e.event.message;

                                if (msgContent == null || (msgContent.getType() == BasePublishMessage.PublishMessageType.TEXT && TextUtils.isEmpty(msgContent.getText()))) {
                                    Logger.warn(TAG, "Text message received in query messages is empty :| shouldn't happen! dialogId = " + dialogId + " , sequence = " + e.sequence);
                                    break;
                                }

                                // Rich content is always stored as structured content with the
                                // agent structured type, whoever sent it; only the state and the
                                // agent bookkeeping depend on the sender.
                                contentType = ContentType.text_structured_content;
                                msgType = MessagingChatMessage.MessageType.AGENT_STRUCTURED_CONTENT;

                                if (TextUtils.equals(originatorId, e.originatorId)) {
                                    msgState = MessagingChatMessage.MessageState.SENT;
                                } else {
                                    msgState = MessagingChatMessage.MessageState.RECEIVED;
                                    messagingManager.amsDialogs.onAgentMessageReceived(targetId);
                                    messagingManager.amsConversations.onAgentMessageReceived(targetId);
                                    // We save sequence received from agent
                                    maxSequenceAcceptStatusFromAgent = e.sequence;
                                }

                                message = createMessageEntry(bulkActions, msgState, msgType, e, msgContent, contentType);
                                updateQuickReplies(brandId, e, msgType, dialogId);

                                if (minSequenceTextMessage == -1) {
                                    minSequenceTextMessage = e.sequence;
                                }

                                maxSequenceTextMessage = e.sequence;

                                break;

                            case AcceptStatusEvent:
                                // A delivery status with no mapping in toMessageState yields null
                                // and the event is skipped.
                                MessagingChatMessage.MessageState messageState = toMessageState(e.event.status);
                                // Create an update query for each DeliveryStatus event
                                int[] sequenceArray = e.event.sequenceList;

                                if (messageState == null) {
                                    Logger.warn(TAG, "messageState is null :| shouldn't happen! original status: " + e.event.status + ", dialogId = " + dialogId + " , sequence = " + Arrays.toString(sequenceArray));
                                    break;
                                }

                                if (sequenceArray == null || sequenceArray.length <= 0) {
                                    break;
                                }

                                // Accept events from the current user are processed. From others,
                                // an event is ignored when its first sequence equals the latest
                                // agent message's sequence, which filters out statuses that refer
                                // to that agent message.
                                if (TextUtils.equals(originatorId, e.originatorId) || sequenceArray[0] != maxSequenceAcceptStatusFromAgent) {
                                    // The last entry of the list is taken as the event's highest
                                    // sequence and drives the max tracking below.
                                    int currentSequence = sequenceArray[sequenceArray.length - 1];

                                    // A new highest READ or RECEIVED sequence is only recorded;
                                    // the dialog-wide updates after the loop then cover every
                                    // lower sequence at once instead of one update per event.
                                    if (messageState == MessagingChatMessage.MessageState.READ && maxSequenceReadStatus < currentSequence) {
                                        maxSequenceReadStatus = currentSequence;
                                    } else if (messageState == MessagingChatMessage.MessageState.RECEIVED && maxSequenceAcceptStatus < currentSequence) {
                                        maxSequenceAcceptStatus = currentSequence;
                                    } else {
                                        // Update DB
                                        // Updates are done in batches of 996 sequences to keep the number of query arguments below SQLite's limit
                                        final int batchNumber = 996;
                                        final int openArgsNumber = 2; //dialog id and status
                                        final int closeArgsNumber = 1;
                                        final int sequenceLength = sequenceArray.length;

                                        // Example: 2,000 sequences produce batches of 996, 996 and
                                        // 8 starting at offsets 0, 996 and 1,992; a list of up to
                                        // 996 entries is used directly without copying.
                                        for (int i = 0; i < sequenceLength; i += (batchNumber)) {

                                            int size = sequenceLength - i > batchNumber ? batchNumber : sequenceLength - i;
                                            int[] sequenceSubArray;

                                            if (size == sequenceLength) {
                                                sequenceSubArray = sequenceArray;
                                            } else {
                                                sequenceSubArray = new int[batchNumber + closeArgsNumber];
                                                System.arraycopy(sequenceArray, i, sequenceSubArray, 0, size);
                                            }

                                            ContentValues updateContentValues = new ContentValues();
                                            StringBuilder where = new StringBuilder();

                                            // Two leading arguments (dialog id and status) plus
                                            // one per sequence in this batch, matching the
                                            // placeholders fillSequenceQuery writes.
                                            String[] whereArgs = new String[openArgsNumber + size];

                                            fillSequenceQuery(dialogId, sequenceSubArray, messageState, size, updateContentValues, where, whereArgs);

                                            bulkActions.add(new DbUpdate(updateContentValues, where.toString(), whereArgs));
                                        }
                                    }

                                    // Status events can widen the notified range too, so the
                                    // listener also refreshes messages whose status changed.
                                    if (minSequenceTextMessage == -1) {
                                        minSequenceTextMessage = sequenceArray[0];
                                    }

                                    if (maxSequenceTextMessage < currentSequence) {
                                        maxSequenceTextMessage = currentSequence;
                                    }
                                } else {
                                    Logger.debug(TAG, "AcceptStatusEvent recieved from agent for agent message. we ignore this event. lastAgentMsgSequence = " + maxSequenceAcceptStatusFromAgent);
                                }

                                break;
                        }
                    }

                    Logger.debug(TAG, "dialogId = " + dialogId + ", responseMessages.size()  = " + responseMessages.size());

                    // The holder is written to shared preferences only while the dialog is still
                    // open, which matches the check in updateQuickReplies.
                    if (quickRepliesHolder != null && !MessagingFactory.getInstance().getController().isDialogClosed(dialogId)) {
                        Logger.debug(TAG, "QuickReplies exist in the received message, write to SharedPrefs");
                        quickRepliesHolder.writeToSharedPrefs();
                    }

                    // The bulk READ update runs first. The RECEIVED update is added only when its
                    // max is higher than the READ max, since READ already covers everything up to
                    // that sequence.
                    if (maxSequenceReadStatus > -1) {
                        // Mark all messages received from host as read
                        Logger.debug(TAG, "dialogId = " + dialogId + ", maxReadStatusSequence = " + maxSequenceReadStatus);
                        DbUpdate updateMessagesStateToRead = updateMessagesStateByDialogMax(dialogId, MessagingChatMessage.MessageState.READ, maxSequenceReadStatus);
                        bulkActions.add(updateMessagesStateToRead);
                    }

                    if (maxSequenceAcceptStatus > -1 && maxSequenceAcceptStatus > maxSequenceReadStatus) {
                        // Mark messages as REC if they weren't read yet
                        Logger.debug(TAG, "dialogId = " + dialogId + ", maxAcceptStatusSequence = " + maxSequenceAcceptStatus);
                        DbUpdate updateMessagesStateToReceived = updateMessagesStateByDialogMax(dialogId, MessagingChatMessage.MessageState.RECEIVED, maxSequenceAcceptStatus);
                        bulkActions.add(updateMessagesStateToReceived);
                    }

                    // All collected operations run in one transaction, before any listener call,
                    // because updateMessages and the notifications read back rows this batch has
                    // just written.
                    getDB().runTransaction(bulkActions);

                    // One broadcast per batch, describing only the last content message; no dialog
                    // id is put in this bundle.
                    if (message != null && callActiveListener) {
                        Bundle bundle = new Bundle();
                        bundle.putString("SERVICE_EXTRA_TARGET_ID", targetId);
                        bundle.putString("EXTRA_ORIGINATOR_ID", message.getOriginatorId());
                        bundle.putInt("EXTRA_MESSAGE_STATE", message.getMessageState().ordinal());
                        bundle.putInt("EXTRA_MESSAGE_TYPE", message.getMessageType().ordinal());
                        bundle.putString("SERVICE_EXTRA_MESSAGE", message.getMessage());
                        BroadcastUtils.send("ACTION_NEW_MESSAGE", bundle);
                    }

                    if (callActiveListener) {
                        // The range is turned into timestamps by looking up the first and last
                        // sequences in the database; the first notification of a query reports a
                        // query result, later ones an update.
                        updateMessages(isFirstNotification, dialogId, minSequenceTextMessage, maxSequenceTextMessage);
                        updateCursorAndBroadcast(targetId, dialogId);
                    }

                    // Send read acknowledgements for the unread messages
                    markMessagesAsRead(brandId, targetId, originatorId);
                }

                return null;
            }

            // Builds the message, picks insert, insert-or-update or update, attaches file and form
            // side effects to that operation and appends it to bulkActions; the returned message
            // is used for the broadcast.
            private MessagingChatMessage createMessageEntry(ArrayList<DbOperation> bulkActions, MessagingChatMessage.MessageState msgState, MessagingChatMessage.MessageType msgType, ResponseEvent e, BasePublishMessage msgContent, ContentType contentType) {

                String eventId = e.eventId;

                MessagingChatMessage message;

                if (TextUtils.isEmpty(eventId)) {
                    // Received CE from REST query without event id,
                    // we create a new event id. and update in DB per sequence and dialog id
                    eventId = IdUtils.generateId();

                    Logger.debug(TAG, "no event id for message: " + msgContent.getText() + " creating event id: " + eventId);

                    // Update per server sequence when there is no event id
                    String selection = "dialogId = ? AND serverSequence = ?";

                    // The generated event id only applies when a new row is inserted; an existing
                    // row for the same dialog and sequence keeps its event id, because the update
                    // values leave it out.
                    message = buildMessage(msgContent.getText(), msgState, msgType, e, eventId, contentType.getValue());

                    DbInsertUpdate insertOrUpdateAction = new DbInsertUpdate(toContentValuesWithEventId(message), toContentValues(message), selection, new String[]{dialogId, String.valueOf(e.sequence)});

                    handleFileEvents(msgContent, insertOrUpdateAction);
                    handleFormEvents(msgContent, message, brandId, bulkActions);

                    bulkActions.add(insertOrUpdateAction);
                } else {
                    // Normal flow we have the event id
                    message = buildMessage(msgContent.getText(), msgState, msgType, e, eventId, contentType.getValue());
                    // Adding CE with event id to DB
                    Cursor cursor = getDB().query(getMessageColumns(),
                            "eventId = ?", new String[]{message.getEventId()},
                            null, null, null);

                    // The lookup runs at once on the open database, so rows that earlier
                    // operations in the same pending batch will insert are not yet visible here.
                    if (cursor != null && cursor.moveToFirst()) {
                        // Prepare update
                        final ContentValues contentValues = buildUpdateValues(message, cursor);

                        // Nothing is queued when the stored row already has the same status and
                        // sequence, so re-received history produces no writes.
                        if (contentValues.size() > 0) {
                            Logger.debug(TAG, "Updating message: This message need to be update with message: " + message);

                            DbUpdate updateAction = new DbUpdate(contentValues, "eventId=?", new String[]{String.valueOf(message.getEventId())});
                            handleFileEvents(msgContent, updateAction);
                            handleFormEvents(msgContent, message, brandId, bulkActions);

                            bulkActions.add(updateAction);
                        } else {
                            Logger.debug(TAG, "Updating message: Skip updating this message since its already exist" + message);
                        }
                    } else {
                        // A new row is inserted with its event id; its row id becomes known only
                        // when the transaction runs, which is why file handling is attached as a
                        // listener.
                        DbInsert insertAction = new DbInsert(toContentValuesWithEventId(message));

                        handleFileEvents(msgContent, insertAction);
                        handleFormEvents(msgContent, message, targetId, bulkActions);

                        bulkActions.add(insertAction);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return message;
            }

            // Builds the in-memory message with the server time shifted by the clock difference,
            // e.g. server time 1,000,000 and clockDiff -250 give 999,750.
            private MessagingChatMessage buildMessage(String text, MessagingChatMessage.MessageState msgState, MessagingChatMessage.MessageType msgType, ResponseEvent e, String eventId, String contentType) {
                MessagingChatMessage message;
                long correctedTime = e.serverTimestamp + clockDiff;
                // The message object is marked as unencrypted; toContentValues encrypts the text
                // with the current storage version when the row is written.
                message = new MessagingChatMessage(e.originatorId, text, correctedTime, dialogId, eventId, msgType, msgState, e.sequence, contentType, EncryptionVersion.NONE);
                Logger.debug(TAG, "creating message '" + text + "', seq: " + e.sequence + ", at time: " + e.serverTimestamp + ", dialogId: " + dialogId + ", clock diff: " + clockDiff + " = " + correctedTime);
                return message;
            }

            // Form invitations register a new Form in the forms manager; form submissions update a
            // known form and queue a status change on the invitation message.
            private void handleFormEvents(BasePublishMessage content, MessagingChatMessage message, String targetId, ArrayList<DbOperation> bulkActions) {

                if (content.getType() == BasePublishMessage.PublishMessageType.FORM_INVITATION) {
                    // new form added
                    FormInvitationMessage m = (FormInvitationMessage) content;
                    Logger.debug(TAG, "onResult: new form obj to DB getMessage " + m.getMessage());
                    // The form is keyed by invitation id and keeps the dialog, the conversation
                    // passed to the batch, the account token for targetId, and the message's
                    // sequence and event id, so a later submission can find the message again.
                    messagingManager.formsController.formsManager.addForm(m.getInvitationId(), new Form(message.getDialogId(),
                            conversationId,
                            m.getInvitationId(),
                            m.getFormId(),
                            m.getTitle(),
                            messagingManager.accountsController.getToken(targetId),
                            targetId,
                            message.getServerSequence(),
                            message.getEventId()));
                }
                if (content.getType() == BasePublishMessage.PublishMessageType.FORM_SUBMISSION) {
                    // form status update
                    FormSubmissionMessage m = (FormSubmissionMessage) content;
                    Form f = messagingManager.formsController.formsManager.getForm(m.getInvitationId());
                    // A submission for an invitation that was never registered is ignored, and no
                    // status change is queued.
                    if (f != null) {
                        // Update form status
                        messagingManager.formsController.formsManager.updateForm(m.getInvitationId(), m.getSubmissionId());
                        Logger.debug(TAG, "Updating message: This message need to be update with message: ");

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("status", toMessageState(DeliveryStatus.SUBMITTED).ordinal());

                        // The status change targets the invitation message via the event id saved
                        // in the Form, not the submission message being processed.
                        DbUpdate updateFormMessage = new DbUpdate(contentValues, "eventId=?", new String[]{String.valueOf(f.getEventId())});
                        bulkActions.add(updateFormMessage);

                    }
                }
            }

            // For file messages, the file row is created only after the message row exists, so the
            // step is deferred until the operation reports the new row id.
            private void handleFileEvents(BasePublishMessage content, DbOperation msgInsertAction) {
                if (content.getType() == BasePublishMessage.PublishMessageType.FILE) {

                    msgInsertAction.setOnInsertCompleteListener(new DbOperation.InsertListener() {
                        @Override
                        public void onInsertComplete(long rowId) {
                            // A row id of -1 means the operation updated an existing message,
                            // whose file row is therefore not added again.
                            if (rowId == -1) {
                                Logger.debug(TAG, "onInsertComplete" + ": message was updated on DB (and not inserted). No need to add the file to DB");
                            } else {
                                addFileMessageToDb(rowId, "onInsertComplete", (FilePublishMessage) content, targetId, callActiveListener);
                            }
                        }
                    });
                }
            }
        });


    }

    /**
     * Replaces the held quick replies with those of a newer agent message; closed dialogs and
     * non-agent types leave the holder untouched.
     */
    private void updateQuickReplies(String brandId, ResponseEvent e, MessagingChatMessage.MessageType msgType, String dialogId) {
        if (MessagingFactory.getInstance().getController().isDialogClosed(dialogId)) {
            Logger.debug(TAG, "getQuickRepliesFromEvent: conversation is closed, not adding QuickReplies message");
            return;
        }
        if (msgType == MessagingChatMessage.MessageType.AGENT || msgType == MessagingChatMessage.MessageType.AGENT_STRUCTURED_CONTENT || msgType == MessagingChatMessage.MessageType.AGENT_URL) {
            QuickRepliesMessage newQuickRepliesHolder = QuickRepliesMessage.fromEvent(brandId, e);
            Logger.debug(TAG, "getQuickRepliesFromEvent: Message is from agent, try to get QuickReplies string from event");

            // if holder is null or the new quickReplies is newer than the current one
            if (quickRepliesHolder == null || (newQuickRepliesHolder != null && newQuickRepliesHolder.isNewerThan(quickRepliesHolder))) {
                Logger.debug(TAG, "QuickReplies", "QuickReplies message is newer than the current one. New one: " + (newQuickRepliesHolder != null ? newQuickRepliesHolder.toString() : "null"));
                quickRepliesHolder = newQuickRepliesHolder;
            }
        }
    }

    /**
     * Returns the held quick replies, or loads them for the dialog on the first call after a
     * reset; once loaded they are reused for any dialog id passed later.
     */
    @Override
    public QuickRepliesMessage getQuickRepliesMessage(String dialogId) {
        if (quickRepliesHolder == null) {
            quickRepliesHolder = QuickRepliesMessage.load(dialogId);
        }

        return quickRepliesHolder;
    }

    /**
     * Clears only the in-memory holder; anything already written to shared preferences stays, and
     * the next get loads it again.
     */
    @Override
    public void resetQuickReplies() {
        Logger.debug(TAG, "resetQuickRepliesMessageHolder: resetting QuickRepliesMessageHolder");

        quickRepliesHolder = null;
    }

    /**
     * Compares the incoming message with the stored row and returns only the columns that need
     * writing; an empty result tells callers to skip the update.
     */
    private ContentValues buildUpdateValues(MessagingChatMessage newMessage, Cursor cursor) {
        ContentValues contentValues;
        MessagingChatMessage oldMessage = cursorToMessage(cursor);

        contentValues = new ContentValues();

        // Check if update is need by state
        if (newMessage.getMessageState().ordinal() != oldMessage.getMessageState().ordinal() &&
                MessagingChatMessage.MessageState.isValidTransition(oldMessage.getMessageState(), newMessage.getMessageState())) {
            contentValues.put("status", newMessage.getMessageState().ordinal());
        } else {
            Logger.debug(TAG, "Skip update message state, old val: " + newMessage.getMessageState() + " , new val: " + oldMessage.getMessageState());
        }

        // Check if update is need by sequence
        if (newMessage.getServerSequence() != oldMessage.getServerSequence()) {
            contentValues.put("serverSequence", newMessage.getServerSequence());
        } else {
            Logger.debug(TAG, "Skip update message server sequence, old val: " + newMessage.getServerSequence() + " , new val: " + oldMessage.getServerSequence());
        }
        return contentValues;
    }

    /**
     * Saves the file preview to disk, adds a file row linked to the message row and, if asked,
     * pushes the message with its file to the listener; all steps run synchronously on the current
     * thread.
     */
    public void addFileMessageToDb(long msgRowId, String from, FilePublishMessage msg, String targetId, final boolean
            updateCursorAndSendBroadcast) {
        Logger.debug(TAG, from + ": MessagingChatMessage was added. row id: " + msgRowId + ". Adding fileMessage to db.");

        String localPath = ImageUtils.saveBase64ToDisk(Infra.instance.getContext(), msg.getPreview(), targetId);
        Logger.debug(TAG, from + ": preview image saved to location: " + localPath);

        // When the preview cannot be saved, the path is null and no file row is added, so the
        // message stays without a file entry.
        if (localPath != null) {
            FileMessage fileMsg = new FileMessage(localPath, msg.getFileType(), null, msg.getRelativePath(), msgRowId);
            // Runs the file insert synchronously so its row id is available for the listener
            // update right after.
            long fileRowId = MessagingFactory.getInstance().getController().amsFiles.addFile(msgRowId, fileMsg).executeSynchronously();

            Logger.debug(TAG, from + ": fileMessage was added to db. fileRowId = " + fileRowId);

            if (updateCursorAndSendBroadcast) {
                //create file message to update message row
                updateMessageFileRow(msgRowId, fileRowId).executeSynchronously();
            }
        }
    }

    /**
     * Maps a delivery status to a message state. ACCEPT becomes RECEIVED, ACTION shares READ, and
     * ERROR and ABORTED both become ERROR; any other status returns null, which callers must
     * check.
     */
    private MessagingChatMessage.MessageState toMessageState(DeliveryStatus deliveryStatus) {
        MessagingChatMessage.MessageState state = null;
        switch (deliveryStatus) {
            case ACCEPT:
                state = MessagingChatMessage.MessageState.RECEIVED;
                break;
            case READ:
                state = MessagingChatMessage.MessageState.READ;
                break;
            case VIEWED:
                state = MessagingChatMessage.MessageState.VIEWED;
                break;
            case SUBMITTED:
                state = MessagingChatMessage.MessageState.SUBMITTED;
                break;
            case ACTION:
                state = MessagingChatMessage.MessageState.READ;
                break;
            case ERROR:
            case ABORTED:
                state = MessagingChatMessage.MessageState.ERROR;
                break;
        }
        return state;
    }

    /**
     * Fills the update values, the WHERE clause and its arguments for one batch of sequences;
     * whereArgs must already be sized to size plus 2.
     */
    private void fillSequenceQuery(String dialogId, int[] sequenceSubArray, MessagingChatMessage.MessageState messageState, int size, ContentValues updateContentValues, StringBuilder where, String[] whereArgs) {

        updateContentValues.put("status", messageState.ordinal());

        whereArgs[0] = String.valueOf(dialogId);
        // The status bound here drives the "status <?" test, so only rows whose status ordinal is
        // lower than the new state change, keeping the update forward-only.
        whereArgs[1] = String.valueOf(messageState.ordinal());

        where.append("dialogId");
        where.append(" =? AND ");
        where.append("status");
        where.append(" <? ");
        where.append(" AND ");
        where.append("serverSequence");
        where.append(" in (");

        // Example with size 3: the clause ends "serverSequence in (?,?,?)" and whereArgs holds the
        // dialog id, the status ordinal and the three sequences, five entries in total.
        for (int i = 0; i < size; i++) {
            whereArgs[i + 2] = String.valueOf(sequenceSubArray[i]);
            where.append("?");
            if (i != size - 1) {
                where.append(",");
            }
        }

        where.append(")");
    }

    /**
     * Builds one update that raises every message of the dialog with a sequence from 0 up to
     * maxSequence and a lower status ordinal to the given state. Example: READ with max 12 touches
     * sequences 0 to 12, and rows already at READ or higher keep their status.
     */
    private DbUpdate updateMessagesStateByDialogMax(String dialogId, MessagingChatMessage.MessageState messageState, int maxSequence) {
        ContentValues contentValues = new ContentValues();
        String where;
        // The last argument binds the "serverSequence >?" test to -1, which leaves rows with
        // negative sequences out of the update, such as the -4 row that isFirstMessageExists looks
        // for.
        String[] whereArgs = {String.valueOf(dialogId), String.valueOf(messageState.ordinal()), String.valueOf(maxSequence), String.valueOf(-1)};
        StringBuilder whereBuilder = new StringBuilder();

        contentValues.put("status", messageState.ordinal());
        whereBuilder.append("dialogId")
                .append(" =? AND ")
                .append("status").append(" <?")
                .append(" AND ")
                .append("serverSequence").append(" <=?")
                .append(" AND ")
                .append("serverSequence").append(" >? ");

        where = whereBuilder.toString();

        return new DbUpdate(contentValues, where, whereArgs);
    }

    /**
     * Updates the state of all messages of the given dialog.
     *
     * @param targetId     target id used for the cursor update
     * @param dialogId     dialog id whose messages are updated
     * @param messageState new state
     */
    public void updateMessagesStateByDialog(final String targetId, final String dialogId, final MessagingChatMessage.MessageState messageState) {

        // Posted to DbExecutor, so the call returns at once. Every message of the dialog gets the
        // state, whatever its current state.
        DbExecutor.post(new Runnable() {
            @Override
            public void run() {

                final ContentValues values = new ContentValues();
                values.put("status", messageState.ordinal());

                final String where = "dialogId = ? ";
                String[] whereArgs = {dialogId};

                int updated = getDB().update(values, where, whereArgs);

                Logger.debug(TAG, String.format("Updated %d messages on DB with state %s", updated, messageState));

                //notify time range for the dialog
                notifyDialogTimeRange(dialogId);

                updateCursorAndBroadcast(targetId, dialogId);
            }
        });

    }

    /**
     * Sets pending and queued messages in closed dialogs of the target to ERROR, first on the
     * listener and then in the database.
     */
    private void clearClosedConversationMessages(final String targetId) {
        // Marks the pending messages of closed conversations as failed
        DbExecutor.post(new Runnable() {
            @Override
            public void run() {
                // Rows that are still uploading are excluded from the query, so their messages are
                // not marked as failed.
                String rowId = MessagingFactory.getInstance().getController().getUploadingMessageRowIds();
                String[] whereArgs = getPendingMessagesWhereArgs(targetId, rowId, String.valueOf(ConversationState.CLOSE.ordinal()));
                String where = getPendingMessagesWhereClause(rowId);

                Cursor cursor = getDB().query(null, where, whereArgs, null, null, null);
                if (cursor != null) {
                    try {
                        // No matching rows means no database update and no cursor broadcast; the
                        // finally block still closes the cursor.
                        if (cursor.getCount() == 0) {
                            return;
                        }
                        if (cursor.moveToFirst()) {
                            do {
                                // mark the pending messages inside closed conversations as error

                                MessagingChatMessage message = cursorToMessage(cursor);
                                message.setMessageState(MessagingChatMessage.MessageState.ERROR);
                                long messageRowId = cursor.getLong(cursor.getColumnIndex("_id"));

                                // Each listener item is updated from the in-memory copy before the
                                // database write below, so the UI shows ERROR even though the row
                                // changes a moment later.
                                notifyMessageUpdate(messageRowId, message);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                    // update all messages inside closed conversations to error
                    ContentValues values = new ContentValues();
                    values.put("status", MessagingChatMessage.MessageState.ERROR.ordinal());

                    // Runs the same WHERE clause and arguments as the query, so exactly the rows
                    // just reported are updated.
                    int updated = getDB().update(values, where, whereArgs);

                    Logger.debug(TAG, String.format("Updated %d messages on DB with state %s", updated, MessagingChatMessage.MessageState.ERROR));
                    updateCursorAndBroadcast(targetId, null);
                }
            }
        });
    }

    /**
     * Resends the QUEUED or PENDING messages of the target's open conversations.
     * Messages older than the sending timeout are set to ERROR instead.
     */
    public void resendPendingMessages(final String targetId) {
        //message timeout
        final long timeout = Configuration.getInteger(ConfigKeys.Setting.sendingMessageTimeoutInMinutes);
        // Closed dialogs are handled by their own posted task, leaving this task only messages of
        // open dialogs.
        clearClosedConversationMessages(targetId);

        //Note: run on delegated thread
        DbExecutor.post(new Runnable() {
            @Override
            public void run() {
                String rowId = MessagingFactory.getInstance().getController().getUploadingMessageRowIds();
                final String[] whereArgs = getPendingMessagesWhereArgs(targetId, rowId, String.valueOf(ConversationState.OPEN.ordinal()));
                String where = getPendingMessagesWhereClause(rowId);

                Cursor c = getDB().query(null, where, whereArgs, null, null, null);
                if (c != null) {
                    try {
                        if (c.getCount() == 0) {
                            return;
                        }
                        if (c.moveToFirst()) {
                            ArrayList<String> errorMessages = new ArrayList<>();
                            do {

                                MessagingChatMessage message = cursorToMessage(c);

                                final String dialogId = message.getDialogId();

                                // A message is resent only while a positive timeout has not passed
                                // since its timestamp. Example: with a 5 minute timeout, a message
                                // 3 minutes old is resent and one 6 minutes old goes to ERROR; a
                                // timeout of 0 or less sends every pending message to ERROR.
                                if (timeout > 0 && System.currentTimeMillis() < message.getTimeStamp() + TimeUnit.MINUTES.toMillis(timeout)) {
                                    Logger.debug(TAG, "Resend message: " + message);

                                    // File ID if exists, if not - default is -1
                                    long fileRowId = -1;

                                    // File messages are resent with their file row id so the
                                    // upload can be resumed; a message without a file row is
                                    // resent with -1.
                                    if (MessagingChatMessage.MessageType.isFile(message.getMessageType())) {
                                        FileMessage fileMessage = messagingManager.amsFiles.getFileByMessageRowId(message.getRowId());
                                        if (fileMessage != null) {
                                            fileRowId = fileMessage.getFileRowId();
                                        }
                                    }

                                    // send the message again
                                    messagingManager.resendMessage(message.getEventId(), dialogId, fileRowId, message.getMessageType());
                                } else {
                                    //timeout reached, set message to ERROR
                                    Logger.debug(TAG, "Resend timeout - Set message to FAILED state," +
                                            "  resendMessageTimeout:" + timeout + ", message: " + message);

                                    errorMessages.add(message.getEventId());
                                }

                            } while (c.moveToNext());

                            // Expired messages are collected and changed in one posted update
                            // instead of one write per message.
                            if (!errorMessages.isEmpty()) {
                                updateMessagesStateByEventIds(errorMessages, targetId, null, MessagingChatMessage.MessageState.ERROR);
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        });
    }

    /**
     * Selects pending or queued messages that belong to dialogs of one brand in a given dialog
     * state. The placeholders are filled in this order: brand id, dialog state, then the excluded
     * uploading row ids when present.
     */
    private String getPendingMessagesWhereClause(String rowId) {
        StringBuilder where = new StringBuilder();
        where.append("_id").append(" in (select m.").append("_id")
                .append(" from ").append("messages").append(" m , ").append("dialogs")
                .append(" c ").append("where (m.").append("status").append("=")
                .append(MessagingChatMessage.MessageState.PENDING.ordinal()).append(" or m.").append("status")
                .append("=").append(MessagingChatMessage.MessageState.QUEUED.ordinal()).append(") and c.").append("brand_id")
                .append("=?").append(" and c.").append("state").append("=?").append(" and m.")
                .append("dialogId").append("= c.").append("dialog_id");

        // The extra "not in (?)" placeholder is only added when uploads are in progress;
        // getPendingMessagesWhereArgs must make the same decision so the argument count matches.
        if (!TextUtils.isEmpty(rowId)) {
            Logger.debug(TAG, "resendAllPendingMessages: There is upload images in progress, ignore these messages rowId: " + rowId);
            where.append(" and m.").append("_id").append(" not in (?)");
        }

        where.append(")");

        String wherQuery = where.toString();

        Logger.debug(TAG, "getPendingMessagesQuery: where clause: " + wherQuery);
        return wherQuery;
    }

    /**
     * The third parameter is the uploading row id string, not a clause; it becomes the third
     * argument only when it is non-empty, mirroring getPendingMessagesWhereClause.
     */
    private String[] getPendingMessagesWhereArgs(String targetId, String where, String state) {
        String[] whereArgs;
        if (!TextUtils.isEmpty(where)) {
            whereArgs = new String[]{targetId, state, where};
        } else {
            whereArgs = new String[]{targetId, state};
        }
        return whereArgs;
    }

    /**
     * Update message state by event id
     */
    public void updateMessageStateByEventId(final String eventId, final String targetId, final String dialogId, final MessagingChatMessage.MessageState messageState) {
        // Posted to DbExecutor. The state is set without any transition check, so any state can be
        // written here, including one lower than the current state.
        DbExecutor.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("status", messageState.ordinal());
                final String where = "eventId=?";
                String[] whereArgs = new String[]{eventId};

                final int updated = getDB().update(values, where, whereArgs);
                Logger.debug(TAG, String.format("Updated %d messages on DB with state %s, eventId: %s", updated, messageState, eventId));

                notifyMessageUpdatedByEventId(eventId);

                updateCursorAndBroadcast(targetId, dialogId);
            }
        });
    }

    /**
     * Update message state by list of event ids
     */
    public void updateMessagesStateByEventIds(final ArrayList<String> eventIds, final String targetId,
                                              final String dialogId, final MessagingChatMessage.MessageState messageState) {
        DbExecutor.post(new Runnable() {
            @Override
            public void run() {

                // A null or empty list is only logged, and no update or notification follows.
                if (eventIds != null && !eventIds.isEmpty()) {

                    ContentValues values = new ContentValues();
                    values.put("status", messageState.ordinal());
                    // Builds one placeholder per event id; three ids give "eventId IN (?,?,?)".
                    String where = "eventId" + " IN (?";
                    StringBuilder whereBuilder = new StringBuilder(where);

                    for (int i = 1; i < eventIds.size(); i++) {
                        whereBuilder.append(",?");
                    }
                    whereBuilder.append(")");

                    where = whereBuilder.toString();
                    String[] whereArgs = new String[eventIds.size()];
                    whereArgs = eventIds.toArray(whereArgs);
                    final int updated = getDB().update(values, where, whereArgs);

                    Logger.debug(TAG, String.format("Updated %d messages on DB with state %s, eventId: %s", updated, messageState, eventIds));

                    // Each id is refreshed on the listener with a separate query, whether or not
                    // that id matched a row.
                    for (String eventId : whereArgs) {
                        notifyMessageUpdatedByEventId(eventId);
                    }

                    updateCursorAndBroadcast(targetId, dialogId);
                } else {
                    Logger.debug(TAG, "updateMessagesState - Skip updated messages , eventIdis is empty. messageState = " + messageState);
                }
            }
        });
    }

    /**
     * Finds received messages from other senders in non-locked dialogs and sends one read
     * acknowledgement command per dialog with all its sequences. A non-empty targetId is preferred
     * over brandId; with both empty nothing is sent.
     */
    public void markMessagesAsRead(final String brandId, final String targetId, final String originatorId) {
        DbExecutor.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;

                if (!TextUtils.isEmpty(targetId)) {
                    Logger.debug(TAG, "Get all unread messages for target " + targetId);
                    // The target query matches dialogs whose state ordinal is above LOCKED,
                    // messages still at RECEIVED with a non-negative sequence, and senders other
                    // than originatorId, so only the current user's unread incoming messages are
                    // acknowledged.
                    String getMessagesQuery = String.format("select m.%s, c.%s, c.%s from %s m, %s c where c.%s>? and c.%s=? and m.%s =? and m.%s=c.%s and m.%s >= '0' and m.%s != ?",
                            "serverSequence", "dialog_id", "conversation_id",
                            "messages",
                            "dialogs", "state", "target_id",
                            "status", "dialogId", "dialog_id",
                            "serverSequence",
                            "originatorId");
                    cursor = getDB().rawQuery(getMessagesQuery, ConversationState.LOCKED.ordinal(), targetId, MessagingChatMessage.MessageState.RECEIVED.ordinal(), originatorId);
                } else if (!TextUtils.isEmpty(brandId)) {
                    Logger.debug(TAG, "Get all unread messages for brand " + brandId);
                    // The brand variant has the same conditions but filters on the brand column;
                    // its argument order differs, with the brand first and the LOCKED ordinal
                    // second.
                    String getMessagesQuery = String.format("select m.%s, c.%s, c.%s  from %s m, %s c where c.%s=? and c.%s>? and m.%s =? and m.%s=c.%s and m.%s >= '0' and m.%s != ?",
                            "serverSequence", "dialog_id", "conversation_id",
                            "messages",
                            "dialogs", "brand_id", "state",
                            "status", "dialogId", "dialog_id",
                            "serverSequence",
                            "originatorId");
                    cursor = getDB().rawQuery(getMessagesQuery, brandId, ConversationState.LOCKED.ordinal(), MessagingChatMessage.MessageState.RECEIVED.ordinal(), originatorId);
                }

                // Sequences are grouped by dialog so that each dialog gets one command; the second
                // map remembers each dialog's conversation id for that command.
                Map<String, List<Integer>> sequencesMap = new HashMap<>();//keeps the mapping between a dialog id and all of its relevant message sequences
                Map<String, String> dialogIdMap = new HashMap<>(); //keeps the mapping between a dialog id and its conversation id

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                String dialog_id = cursor.getString(cursor.getColumnIndex("dialog_id"));
                                String convID = cursor.getString(cursor.getColumnIndex("conversation_id"));
                                dialogIdMap.put(dialog_id, convID);
                                List<Integer> sequencesList = sequencesMap.get(dialog_id);

                                if (sequencesList == null) {
                                    sequencesList = new ArrayList<>();
                                    sequencesMap.put(dialog_id, sequencesList);
                                }

                                int sequence = cursor.getInt(cursor.getColumnIndex("serverSequence"));
                                sequencesList.add(sequence);

                            } while (cursor.moveToNext());
                        }

                    } finally {
                        cursor.close();
                    }

                    for (String diaId : sequencesMap.keySet()) {
                        Logger.debug(TAG, "Send a read ack to the server for dialog id " + diaId + " on the following sequences: " + sequencesMap.get(diaId));
                        String convId = dialogIdMap.get(diaId);
                        MessageCommand command;

                        // The connection URL is always looked up by brandId, while the command's
                        // target is targetId when one was given, otherwise brandId.
                        command = new MessageCommand(messagingManager.accountsController.getConnectionUrl(brandId), (!TextUtils.isEmpty(targetId) ? targetId : brandId), diaId, convId, sequencesMap.get(diaId));

                        command.execute();
                    }
                }
            }
        });
    }

    /**
     * A null form is only logged and nothing else happens.
     */
    public void sendFormStatus(Form f, DeliveryStatus status) {
        if (f == null) {
            Logger.error(TAG, "form not found!");
            return;
        }
        MessageCommand command;
        // The command is built from the form's brand, dialog, conversation and sequence together
        // with the given status.
        command = new MessageCommand(messagingManager.accountsController.getConnectionUrl(f.getBrandId()),
                f.getBrandId(), f.getDialogId(), f.getConversationId(),
                f.getSeqId(),
                status);
    }

    /**
     * Insert values: toContentValues plus the event id. Update paths use toContentValues alone, so
     * they never replace a stored event id.
     */
    private ContentValues toContentValuesWithEventId(MessagingChatMessage message) {
        ContentValues values = toContentValues(message);
        values.put("eventId", message.getEventId());
        return values;
    }

    private ContentValues toContentValues(MessagingChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("serverSequence", message.getServerSequence());
        values.put("dialogId", message.getDialogId());
        Context context = Infra.instance.getContext();
        // The text is encrypted with the encryption version currently stored on the device, and
        // that version is saved alongside it so each row can be decrypted with the version it was
        // written with.
        EncryptionVersion encryptionVersion = DataStorage.getEncryptionVersion(context);
        values.put("encryptVer", encryptionVersion.ordinal());
        values.put("text", Encryptor.encrypt(encryptionVersion, message.getMessage()));
        values.put("contentType", message.getContentType());
        values.put("type", message.getMessageType().ordinal());
        values.put("status", message.getMessageState().ordinal());
        values.put("timeStamp", message.getTimeStamp());
        values.put("originatorId", message.getOriginatorId());

        return values;
    }

    /**
     * Rebuilds a message from the current cursor row. Type and status are stored as enum ordinals,
     * so reordering those enum constants would misread existing rows; the text is passed on
     * together with its stored encryption version.
     */
    private static MessagingChatMessage cursorToMessage(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));

        MessagingChatMessage message;
        int encryptionVersionValue = cursor.getInt(cursor.getColumnIndex("encryptVer"));
        EncryptionVersion encryptionVersion = EncryptionVersion.fromInt(encryptionVersionValue);

        message = new MessagingChatMessage(cursor.getString(cursor.getColumnIndex("originatorId")),
                cursor.getString(cursor.getColumnIndex("text")),
                cursor.getLong(cursor.getColumnIndex("timeStamp")),
                cursor.getString(cursor.getColumnIndex("dialogId")),
                cursor.getString(cursor.getColumnIndex("eventId")),
                MessagingChatMessage.MessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))],
                MessagingChatMessage.MessageState.values()[cursor.getInt(cursor.getColumnIndex("status"))],
                cursor.getInt(cursor.getColumnIndex("serverSequence")),
                cursor.getString(cursor.getColumnIndex("contentType")),
                encryptionVersion);
        message.setRowId(rowId);
        return message;

    }

    /**
     * updates the message server sequence
     */
    public void updateMessageServerSequence(final String targetId, final String dialogId, final String eventId, final long sequence) {
        // Posted to DbExecutor: first the sequence is stored, then the status moves to SENT. The
        // second update touches the row only while it is PENDING or ERROR, so an already RECEIVED
        // or READ message keeps its status.
        DbExecutor.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("serverSequence", sequence);
                final String where = "eventId=?";

                String[] whereArgs = {String.valueOf(eventId)};

                final int rowsUpdated = getDB().update(values, where, whereArgs);
                Logger.debug(TAG, "Update msg server seq query. Rows affected=" + rowsUpdated + " Seq=" + sequence);

                final ContentValues sentValues = new ContentValues();
                sentValues.put("status", MessagingChatMessage.MessageState.SENT.ordinal());
                String sentWhere = "eventId=? AND (status=? OR status=?)";
                String[] sentWhereArgs = {String.valueOf(eventId), String.valueOf(MessagingChatMessage.MessageState.PENDING.ordinal()), String.valueOf(MessagingChatMessage.MessageState.ERROR.ordinal())};
                final int sentRowsUpdated = getDB().update(sentValues, sentWhere, sentWhereArgs);
                Logger.debug(TAG, "Update msg status to SENT. Rows affected=" + sentRowsUpdated);

                notifyMessageUpdatedByEventId(eventId);

                updateCursorAndBroadcast(targetId, dialogId);
            }
        });
    }

    /**
     * The task returns the earliest message timestamp, or the current time when the table is
     * empty. MIN over no rows gives NULL, which getLong reads as 0 and the positive check rejects.
     */
    public DbTask<Long> getTimeOfFirstMessage() {
        return new DbTask<Long>(new DbTask.Task<Long>() {
            @Override
            public Long call() {
                Cursor cursor;
                cursor = getDB().rawQuery("SELECT MIN( timeStamp) AS " + "MIN_TIME" + " FROM " + "messages");

                long oldestTimestamp = System.currentTimeMillis();

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            long minTime = cursor.getLong(cursor.getColumnIndex("MIN_TIME"));
                            if (minTime > 0) {
                                oldestTimestamp = minTime;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }

                Logger.debug(TAG, "getTimeOfFirstMessage , oldestTimestamp = " + oldestTimestamp);
                return oldestTimestamp;
            }
        });

    }

    /**
     * The task reports whether a row with server sequence -4 exists; any row found counts, since
     * stored row ids are never -1.
     */
    public DbTask<Boolean> isFirstMessageExists() {
        return new DbTask<Boolean>(new DbTask.Task<Boolean>() {
            @Override
            public Boolean call() {
                boolean isExist = false;

                Cursor cursor = getDB().query(new String[]{"_id"}, "serverSequence = ?",
                        new String[]{String.valueOf(-4)}, null, null, null);

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                            if (rowId != -1) {
                                isExist = true;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }

                Logger.debug(TAG, "isFirstMessageExists = " + isExist);
                return isExist;
            }
        });

    }

    /**
     * Moves all messages of the old dialog id to the new dialog id.
     */
    public DbTask<Void> refreshDialog(final String oldDialogId, final String newDialogId) {
        // Moves every message from the old dialog id to the new one, then reports the new dialog's
        // full time range to the listener.
        return new DbTask<Void>(new DbTask.Task<Void>() {
            @Override
            public Void call() {
                String whereClause = "dialogId=? ";
                String[] whereArgs = {oldDialogId};
                ContentValues cv = new ContentValues();
                cv.put("dialogId", newDialogId);
                int updatedRows = getDB().update(cv, whereClause, whereArgs);

                Logger.debug(TAG, "updateMessagesConversationServerID , updatedRows = " + updatedRows);

                // notify time range related to the given dialog id
                notifyDialogTimeRange(newDialogId);
                return null;
            }
        });

    }

    /**
     * Gives one message row a new dialog id and timestamp, then pushes the reloaded row to the
     * listener; a missing row only produces a warning log.
     */
    public DbTask<Void> updateMessageDialogIdAndTime(final long rowId, final String dialogId, final long timeStamp) {
        return new DbTask<Void>(new DbTask.Task<Void>() {
            @Override
            public Void call() {
                String whereClause = "_id=? ";
                String[] whereArgs = {String.valueOf(rowId)};
                ContentValues cv = new ContentValues();
                cv.put("dialogId", dialogId);
                cv.put("timeStamp", timeStamp);
                int updatedRows = getDB().update(cv, whereClause, whereArgs);

                Logger.debug(TAG, "updateMessageDialogServerIdAndTime , rowId to update = " + rowId + ", updated = " + updatedRows);

                // notify update message
                notifyMessageUpdatedByRowId(rowId);
                return null;
            }
        });

    }

    /**
     * update the message state
     */
    public void updateMessageState(final long rowId, final MessagingChatMessage.MessageState messageState) {
        // Posted to DbExecutor. The state is written by row id without a transition check, then
        // the listener receives the reloaded row.
        DbExecutor.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("status", messageState.ordinal());

                final String where = "_id=? ";
                String[] whereArgs = {String.valueOf(rowId)};

                final int updated = getDB().update(values, where, whereArgs);
                Logger.debug(TAG, "updateMessageState , rowId to update = " + rowId + ", updated = " + updated);

                notifyMessageUpdatedByRowId(rowId);
            }
        });
    }

    public void updateMessageFileChanged(final String targetId, final long rowId) {

        // A negative row id is rejected before posting, so no listener update is attempted for it.
        if (rowId < 0) {
            Logger.error(TAG, "updateMessageFileChanged cannot be lower than zero! " + rowId);
            return;
        }

        DbExecutor.post(new Runnable() {
            @Override
            public void run() {
                //update file update on messages list
                notifyMessageUpdatedByRowId(rowId);

                updateCursorAndBroadcast(targetId, null);
            }
        });
    }

    /**
     * Uses the column list that MessagesTable declares, so lookups return every stored column that
     * cursorToMessage reads.
     */
    private String[] getMessageColumns() {
        return MessagesTable.getColumns();
    }

    /////////////////////////////////////////////////////
    // Listeners
    /////////////////////////////////////////////////////
    public interface MessagesListener {

        /**
         * Will be called once a message has been added.
         *
         * @param messageItem the message added
         */
        void addMessage(MessageItem messageItem);

        /**
         * Will be called once message has been updated.
         *
         * @param messageItem the message updated
         */
        void updateMessage(MessageItem messageItem);

        /**
         * Notify Messages changed on active listener.
         */
        void onUpdateMessages(long fromTimeStamp, long toTimeStamp);

        /**
         * Notify on query messages result.
         */
        void onQueryMessagesResult(long fromTimeStamp, long toTimeStamp);


        /**
         * Clear ui listener target.
         * Will be called once the messages of the target are cleared.
         */
        void clearTarget(String targetId);

        /**
         * Add one or multiple messages to listener.
         */
        void addMessages(ArrayList<MessageItem> messageItems);

        /**
         * Set ui listener active state
         */
        void setActive(boolean isActive);


        /**
         * Notify on load messages from DB
         */
        void showLoading();

        /**
         * Notify on finish load messages from DB
         */
        void hideLoading();
    }


    /**
     * Shortcut for setLoadingState(targetId, true).
     */
    public void showLoading(String targetId) {
        setLoadingState(targetId, true);
    }

    /**
     * Set loading messages state on Active listener.
     *
     */
    public void setLoadingState(final String targetId, final boolean setLoading) {

        // The listener call is posted to DbExecutor so it runs in order with the database work
        // already queued on that thread.
        DbExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (setLoading) {
                    getActiveListener().showLoading();

                } else {
                    getActiveListener().hideLoading();

                }
                updateCursorAndBroadcast(targetId, null);
            }
        });
    }

    /**
     * Notify on dialog time range on listener.
     * The given dialog id used to get relevant messages and min and max time stamp.
     */
    public void updateDialogTimeRange(final String targetId, final String dialogId) {
        // Get date between on new dialog
        notifyDialogTimeRange(dialogId);
        // Unlike most notify methods, this runs the range query on the caller's thread instead of
        // posting it.
        updateCursorAndBroadcast(targetId, dialogId);
    }

    /**
     * Set active state on listener
     */
    public void setListenerActive(String targetId, boolean isActive) {
        // Called directly on the caller's thread; with no UI listener attached it reaches the
        // no-op default.
        getActiveListener().setActive(isActive);
        updateCursorAndBroadcast(targetId, null);
    }

    // returns the current listener, or the default one if none is set

    private MessagesListener getActiveListener() {
        // Callers get currentListener when one is set and the no-op default otherwise, so every
        // notification can go through here without a null check.
        if (currentListener != null) {

            return currentListener;

        } else {

            return defaultListener;
        }
    }

    /**
     * Selects which query queryMessages runs: TargetId uses queryMessagesByTargetId with its
     * filters and paging, ConversationId uses the dialog id query.
     */
    public enum MessagesSortedBy {
        TargetId,
        ConversationId,
    }

    /**
     * Sets the listener and pushes the first 100 messages to it.
     */
    @Override
    public void setListener(final MessagesListener listener, final MessagesSortedBy sortBy, final String sortId) {

        // The listener is attached at once, while the first page is loaded on the database thread.
        // The page goes to whatever listener is active when the query finishes, which is the
        // default if clearListener ran in between.
        currentListener = listener;

        DbExecutor.post(new Runnable() {
            @Override
            public void run() {
                // Query the messages
                ArrayList<MessageItem> messages = queryMessages(sortBy, sortId, 100, -1, -1);

                // Push messaged
                getActiveListener().addMessages(messages);
            }
        });
    }

    @Override
    public void clearListener() {
        // Later notifications go to the no-op default until setListener is called again.
        currentListener = null;
    }

    @Override
    public boolean hasListener() {
        return currentListener != null;
    }

    @Override
    public DbTask<ArrayList<MessageItem>> getMessagesAsync(final MessagesSortedBy sortBy,
                                                           final String sortId,
                                                           final int limit,
                                                           final long dateFrom,
                                                           final long dateTo) {
        // Wraps queryMessages in a DbTask so the caller decides when and on which thread it runs.
        return new DbTask<ArrayList<MessageItem>>(new DbTask.Task<ArrayList<MessageItem>>() {
            @Override
            public ArrayList<MessageItem> call() {
                return queryMessages(sortBy, sortId, limit, dateFrom, dateTo);
            }
        });
    }

    /**
     * Runs the query chosen by sortBy and turns each cursor row into a MessageItem. A null cursor
     * returns null rather than an empty list, and an empty cursor returns an empty list.
     */
    private ArrayList<MessageItem> queryMessages(MessagesSortedBy sortBy, String mainId, int limit, long dateFrom, long dateTo) {
        Cursor cursor = null;
        ArrayList<MessageItem> messages = null;

        switch (sortBy) {
            case TargetId:
                cursor = queryMessagesByTargetId(mainId, limit, dateFrom, dateTo);
                break;

            case ConversationId:
                cursor = queryMessagesByConversationId(mainId, limit);
                break;

        }
        if (cursor != null) {
            try {
                // The list is sized to the row count before the rows are read, so it never grows
                // during the loop.
                messages = new ArrayList<>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        MessageItem messageItem = new MessageItem(cursor);
                        messages.add(messageItem);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return messages;
    }

    @Override
    public String getConversationId(String dialogId) {
        return messagingManager.getConversationId(dialogId);
    }

    @Override
    public Participant getParticipant(String originatorId) {
        // Runs the user lookup synchronously on the calling thread and returns its result.
        return messagingManager.amsUsers.getUserById(originatorId).executeSynchronously();
    }

    /**
     * Builds the listener item with the sender's nickname (empty when the user is unknown) and the
     * attached file: looked up by file row id when one is given, otherwise by the message's row
     * id.
     */
    private MessageItem buildMessageItem(long rowId, MessagingChatMessage item, long fileRowId) {
        Participant p = messagingManager.amsUsers.getUserById(item.getOriginatorId()).executeSynchronously();
        String originatorName = p == null ? "" : p.getNickname();

        FileMessage fileMessage;
        if (fileRowId != -1) {
            fileMessage = messagingManager.amsFiles.getFileByFileRowId(fileRowId);
        } else {
            fileMessage = messagingManager.amsFiles.getFileByMessageRowId(rowId);
        }

        return new MessageItem(item, originatorName, fileMessage);
    }


    /**
     * The task deletes every message in the target's closed dialogs, clears that target on the
     * listener and returns the number of rows removed.
     */
    public DbTask<Integer> clearMessagesOfClosedConversations(final String brandId) {
        return new DbTask<Integer>(new DbTask.Task<Integer>() {

            @Override
            public Integer call() {

                // delete entire messages of closed conversations
                String where = "_id in (select m._id from messages m, dialogs d where d.target_id=? and d.state=? and d.dialog_id=m.dialogId)";

                // The closed state is taken from DialogState here, while the pending-message
                // queries use ConversationState, so the stored ordinal must match
                // DialogState.CLOSE.
                String[] whereArgs = {brandId, String.valueOf(DialogState.CLOSE.ordinal())};

                int removed = getDB().removeAll(where, whereArgs);

                Logger.debug(TAG, "clearMessagesOfClosedConversations: removed: " + removed + " where: " + where + ", whereArgs: " + Arrays.toString(whereArgs));

                // clear the messages of this target on the ui listener and refresh data
                clearListenerMessages(brandId);
                updateCursorAndBroadcast(brandId, null);

                return removed;
            }
        });
    }

    /**
     * Same as clearMessagesOfClosedConversations without the state condition: every message of the
     * target's dialogs is deleted.
     */
    public DbTask<Integer> clearAllMessages(final String brandId) {
        return new DbTask<Integer>(new DbTask.Task<Integer>() {

            @Override
            public Integer call() {

                String where = "_id in (select m._id from messages m, dialogs d where d.target_id=? and d.dialog_id=m.dialogId)";

                String[] whereArgs = {brandId};
                int removed = getDB().removeAll(where, whereArgs);

                Logger.debug(TAG, "clearAllMessages: removed: " + removed + " where: " + where + ", whereArgs: " + Arrays.toString(whereArgs));

                // clear the messages of this target on the ui listener and refresh data
                clearListenerMessages(brandId);
                updateCursorAndBroadcast(brandId, null);

                return removed;
            }
        });
    }


    /**
     * Converts a sequence range into timestamps and reports it to the listener. A sequence that is
     * not stored, such as -1 when the batch held no messages, becomes 0.
     */
    private void updateMessages(boolean isFirstNotification, String dialogId, int fromSequence, int
            toSequence) {
        long fromTimestamp = getTimeStampByServerSequence(dialogId, fromSequence);
        long toTimestamp = getTimeStampByServerSequence(dialogId, toSequence);

        // The first notification of a fetch reports a query result, later ones report an update to
        // the same range.
        if (isFirstNotification) {
            Logger.debug(TAG, "updateMessages first notification event. onQueryMessagesResult ");
            getActiveListener().onQueryMessagesResult(fromTimestamp, toTimestamp);
        } else {
            Logger.debug(TAG, "updateMessages NOT first notification event. onUpdateMessages ");
            getActiveListener().onUpdateMessages(fromTimestamp, toTimestamp);
        }

    }

    private void clearListenerMessages(String dialogId) {
        getActiveListener().clearTarget(dialogId);

    }


    /**
     * Reloads the first row with the event id and pushes it to the listener as an updated item; an
     * unknown id does nothing.
     */
    private void notifyMessageUpdatedByEventId(String eventId) {
        String where = "eventId = ?";
        Cursor cursor = getDB().query(null, where, new String[]{eventId}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    MessagingChatMessage message = cursorToMessage(cursor);

                    // The row id is read as an int here and widened again for buildMessageItem.
                    int messageRowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    MessageItem messageItem = buildMessageItem(messageRowId, message, -1);

                    // notify only the active listener
                    getActiveListener().updateMessage(messageItem);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns the stored event id for a dialog and sequence, or null when no row matches.
     */
    private String getEventIdByServerSequence(String dialogId, int sequence) {

        String eventId = null;

        Cursor cursor;
        cursor = getDB().rawQuery("SELECT eventId FROM messages WHERE dialogId =? AND serverSequence =? ", dialogId, sequence);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    eventId = cursor.getString(cursor.getColumnIndex("eventId"));
                }
            } finally {
                cursor.close();
            }
        }
        return eventId;
    }


    /**
     * An empty event id returns no task at all, so callers must check for null before running it.
     * The task itself returns null when no row matches.
     */
    public DbTask<MessagingChatMessage> getMessageByEventId(final String eventId) {

        if (TextUtils.isEmpty(eventId)) {
            Logger.error(TAG, "getMessageByEventId - eventId is empty");
            return null;
        }

        return new DbTask<MessagingChatMessage>(new DbTask.Task<MessagingChatMessage>() {
            @Override
            public MessagingChatMessage call() {

                Cursor cursor = null;
                try {
                    cursor = getDB().query(getMessageColumns(),
                            "eventId = ?",
                            new String[]{eventId},
                            null, null, null);

                    if (cursor == null || !cursor.moveToFirst()) {
                        return null;
                    }

                    return cursorToMessage(cursor);

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }


    /**
     * An empty event id returns no task at all. The task returns -1 when no row matches or when
     * the query throws.
     */
    public DbTask<Long> getRowIdByEventId(final String eventId) {

        if (TextUtils.isEmpty(eventId)) {
            Logger.error(TAG, "getRowIdByEventId - eventId is empty");
            return null;
        }

        return new DbTask<Long>(new DbTask.Task<Long>() {
            @Override
            public Long call() {

                Cursor cursor = null;
                try {
                    cursor = getDB().query(new String[]{"_id"},
                            "eventId = ?",
                            new String[]{eventId},
                            null, null, null);

                    if (cursor == null || !cursor.moveToFirst()) {
                        return -1L;
                    }

                    return cursor.getLong(cursor.getColumnIndex("_id"));

                } catch (Exception e) {
                    return -1L;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Reloads the row and pushes it to the listener; a row id that no longer exists only produces
     * a warning.
     */
    private void notifyMessageUpdatedByRowId(long rowId) {
        // Get the message
        MessagingChatMessage updatedMessage = getMessageByRowId(rowId);
        if (updatedMessage != null) {
            notifyMessageUpdate(rowId, updatedMessage);
        } else {
            Logger.warn(TAG, "updateMessageByRowIdOnDbThread - message does not exist");
        }
    }

    /**
     * The task reloads the message and pushes it with the given file row, so the listener shows
     * the file without another lookup by message row.
     */
    public DbTask<Void> updateMessageFileRow(final long rowId, final long fileRowId) {
        return new DbTask<Void>(new DbTask.Task<Void>() {
            @Override
            public Void call() {
                // Get the message
                MessagingChatMessage updatedMessage = getMessageByRowId(rowId);
                getActiveListener().updateMessage(buildMessageItem(rowId, updatedMessage, fileRowId));
                return null;
            }
        });
    }

    /**
     * Returns the message stored under the row id, with its row id set, or null when the row is
     * missing; the cursor is closed on both paths.
     */
    private MessagingChatMessage getMessageByRowId(long rowId) {
        Cursor cursor = getDB().query(null, "_id = ?",
                new String[]{String.valueOf(rowId)},
                null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Get the message
                    return cursorToMessage(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    private void notifyMessageUpdate(long rowId, MessagingChatMessage updatedMessage) {
        // Build message item and push to listener
        getActiveListener().updateMessage(buildMessageItem(rowId, updatedMessage, -1));
    }

    /**
     * Reads the dialog's earliest and latest timestamps in one aggregate query and reports that
     * span as updated.
     */
    private void notifyDialogTimeRange(String dialogId) {

        Cursor cursor = getDB().query(new String[]{"MIN(timeStamp)",
                        "MAX(timeStamp)"},
                "dialogId = ?",
                new String[]{dialogId}, null, null, null);

        if (cursor != null) {
            try {

                if (cursor.moveToFirst()) {

                    // The aggregate always yields one row; for a dialog without messages both
                    // values are NULL and are read as 0, so the listener gets the range 0 to 0.
                    long minTimeStamp = cursor.getLong(0);
                    long maxTimeStamp = cursor.getLong(1);

                    getActiveListener().onUpdateMessages(minTimeStamp, maxTimeStamp);
                }

            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Looks up one message's timestamp by dialog and sequence and returns 0 when no row matches;
     * updateMessages relies on that value.
     */
    private long getTimeStampByServerSequence(String dialogId, int sequence) {

        long timestamp = 0;

        Cursor cursor = getDB().rawQuery("SELECT timeStamp FROM messages WHERE dialogId =? AND serverSequence =? ", dialogId, sequence);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    timestamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
                }
            } finally {
                cursor.close();
            }
        }
        return timestamp;
    }

}
