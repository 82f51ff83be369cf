/*
 * Loads a room's timeline history in pages, turns Matrix events into MtrxMessage objects and
 * delivers them to subscribers through EventBus. An instance attaches timeLineListener to the room
 * timeline in its constructor. Each fetchMessages call back-paginates one page, during which the
 * listener prepends older messages into messagesList; the page is posted once pagination succeeds.
 * Forward events are posted one by one as NewMessage. Static helpers send text, replies and media,
 * run server-side text search, collect reply threads on a temporary timeline and redact events,
 * each reporting results by posting to EventBus or by logging.
 */
package com.galvevik.vera.models.mtrx;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.core.mtrx.MtrxMediaUploadListener;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.JsonUtils;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomMediaMessage;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.timeline.EventTimeline;
import org.matrix.androidsdk.data.timeline.EventTimelineFactory;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.EventContent;
import org.matrix.androidsdk.rest.model.message.AudioMessage;
import org.matrix.androidsdk.rest.model.message.FileMessage;
import org.matrix.androidsdk.rest.model.message.ImageMessage;
import org.matrix.androidsdk.rest.model.message.Message;
import org.matrix.androidsdk.rest.model.message.VideoMessage;
import org.matrix.androidsdk.rest.model.search.SearchResponse;
import org.matrix.androidsdk.rest.model.search.SearchResult;

/**
 * Class used to retrieve the messages for a given room
 */
public class MtrxRoomMessages {
    /* == Constants ================================================================================= */

    private static final int THUMBNAIL_WIDTH = 450;
    /**
     * Upper bounds for image thumbnails in sendImageMessage: each side is clamped separately, so
     * an 800x300 image gets a 450x300 thumbnail and a 200x900 one gets 200x450.
     */
    private static final int THUMBNAIL_HEIGHT = 450;


    /* == Variables ================================================================================= */

    private MtrxRoom mtrxRoom = null;
    /**
     * Current page of backward-paginated messages, replaced by a fresh list at each fetchMessages
     * call; the listener inserts at index 0, so messages end up in reverse order of arrival.
     */
    private MtrxRoomMessagesList<MtrxMessage> messagesList = null;

    /* == Classes  ================================================================================== */

    public static class MtrxRoomMessagesSearchList<MtrxMessage> extends ArrayList<MtrxMessage> {
    }

    /**
     * Posted by fetchMessages for a page, by saveResultsOnFetchEventID for the pages accumulated
     * up to a target event, and by searchThread for a thread.
     */
    public static class MtrxRoomMessagesList<MtrxMessage> extends ArrayList<MtrxMessage> {
    }

    //Communication

    public static class NewMessage {
        public final MtrxMessage msg;

        NewMessage(MtrxMessage msg) {
            this.msg = msg;
        }
    }

    /**
     * Posted when a redaction event arrives; redacts holds the id of the removed event so the UI
     * can drop it.
     */
    public static class DeletedMessage {
        public final String redacts;

        DeletedMessage(String redacts) {
            this.redacts = redacts;
        }
    }


    /* == Methods =================================================================================== */
    private static String[] getSenderAttributes(String roomID, String senderID){
        if(MtrxRooms.getRoom(roomID) == null) {
            Logger.w("Room is null. user left / Unexpected");
            return new String[]{null, null};
        }
        MemberHeader mh = MtrxRooms.getRoom(roomID).getMember(senderID);
        if(mh != null) return new String[]{mh.urlAvatar, mh.name};
        else return new String[]{null, null};
    }

    /**
     * Converts an m.room.message event into an MtrxMessage, or returns null when the content is
     * missing, has no msgtype, has an unknown msgtype, or is audio/file with local content. Text,
     * emote and notice all become TYPE_TEXT, and video becomes TYPE_FILE. A "displayName" key in
     * the content overrides the member name from getSenderAttributes. searchThread, searchMessages
     * and the timeline listener all rely on it.
     */
    static MtrxMessage formatMessage(Event event) {
        JsonObject jsonObj = event.getContentAsJsonObject();
        MtrxMessage.RepliedThread repliedThread = null;
        if (jsonObj == null) {
            Logger.w("RCV unparsable event." + event);
            return null;
        }
        String msgType = (jsonObj.get("msgtype") == null ? null : jsonObj.get("msgtype").getAsString());
        if (msgType == null) {
            Logger.w("Msg type null. " + event.toString());
            return null;
        }
        String format = (jsonObj.get("format") == null ? null : jsonObj.get("format").getAsString());
        String[] senderAttrs = getSenderAttributes(event.roomId, event.getSender());
        String avatarURL = null;
        // Any failure along this chain of lookups, such as a room or member that isn't in the data
        // handler, leaves avatarURL null rather than aborting the conversion.
        try {
            avatarURL = MtrxControl.getInstance().getMXDataHandler().getRoom(event.roomId).getMember(event.getSender()).avatarUrl;
        } catch (Exception e) {
            Logger.d("Cannot retrieve url avatar");
        }
        String displayName = (jsonObj.get("displayName") != null)
                ? jsonObj.get("displayName").getAsString()
                : senderAttrs[1];
        switch (msgType) {
            case Message.MSGTYPE_TEXT:
            case Message.MSGTYPE_EMOTE:
            case Message.MSGTYPE_NOTICE:
                // Replies carry this custom format, and their formatted_body holds the
                // RepliedThread as JSON, the one built by replyTo. If parsing fails, the message
                // is still returned as plain text with a null repliedThread.
                if("com.galvevik.replyThreadV1.json".equals(format)){
                    try {
                        String repliedThreadStr = jsonObj.get("formatted_body").getAsString();
                        repliedThread = new Gson().fromJson(repliedThreadStr, MtrxMessage.RepliedThread.class);
                    } catch (RuntimeException e) {
                        Logger.w("Unparsable replied thread. " + e.getMessage());
                    }
                    String text = jsonObj.get("body").getAsString();
                    return new MtrxMessage(event.eventId, MtrxMessage.TYPE_TEXT,
                            text, event.getOriginServerTs(), event.getSender(),
                            displayName, avatarURL, false, repliedThread);
                }
                else
                    return new MtrxMessage(event.eventId, MtrxMessage.TYPE_TEXT,
                            jsonObj.get("body").getAsString(), event.getOriginServerTs(), event.getSender(),
                            displayName, avatarURL, false, repliedThread);
            // Image details are built from the whole parsed ImageMessage, unlike audio and file,
            // which pass individual fields.
            case Message.MSGTYPE_IMAGE:
                ImageMessage imgMsg = JsonUtils.toImageMessage(jsonObj);
                return new MtrxMessage(event.eventId, MtrxMessage.TYPE_IMAGE, event.getOriginServerTs(),
                        event.getSender(), displayName, avatarURL, new MtrxMessage.ImageDetail(imgMsg));
            case Message.MSGTYPE_AUDIO:
                AudioMessage auMsg = JsonUtils.toAudioMessage(jsonObj);
                Logger.d("Format message audio - localContent " + auMsg.isLocalContent());
                // Audio and file events whose content is still local are dropped, so they never
                // reach the message list.
                if (auMsg.isLocalContent()) return null;
                return new MtrxMessage(event.eventId, MtrxMessage.TYPE_AUDIO, event.getOriginServerTs(),
                        event.getSender(), displayName, avatarURL,
                        new MtrxMessage.AudioDetail(auMsg.getMimeType(), auMsg.body, auMsg.getUrl(),
                                (auMsg.info == null) ? 0 : auMsg.info.size, auMsg.file));
            case Message.MSGTYPE_FILE:
                FileMessage fMsg = JsonUtils.toFileMessage(jsonObj);
                Logger.d("Format message file - localContent " + fMsg.isLocalContent());
                if (fMsg.isLocalContent()) return null;
                return new MtrxMessage(event.eventId, MtrxMessage.TYPE_FILE, event.getOriginServerTs(),
                        event.getSender(), displayName, avatarURL,
                        new MtrxMessage.FileDetail(fMsg.getMimeType(), fMsg.body, fMsg.getUrl(),
                                (fMsg.info == null) ? 0 : fMsg.info.size, fMsg.file));
            case Message.MSGTYPE_VIDEO:
                VideoMessage vMsg = JsonUtils.toVideoMessage(jsonObj);
                return new MtrxMessage(event.eventId, MtrxMessage.TYPE_FILE, event.getOriginServerTs(),
                        event.getSender(), displayName, avatarURL,
                        new MtrxMessage.FileDetail(vMsg.getMimeType(), vMsg.body, vMsg.getUrl(),
                                (vMsg.info == null) ? 0 : vMsg.info.size, vMsg.file));
            default:
                Logger.d("Unknown type message " + jsonObj);
                return null;
        }
    }

    private static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri != null && "content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            // The cursor is closed in finally, so it is released even if reading the column
            // throws.
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (uri != null && result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    /**
     * Collects the root message of a thread and every reply pointing to it, then posts them as one
     * MtrxRoomMessagesList. It creates a temporary timeline anchored at the root event and
     * paginates around it. Invalid arguments post an empty list immediately.
     */
    public static void searchThread(String roomID, final String idRootEvent){
        Logger.d("Search thread roomId " + roomID + " idRootEvent " + idRootEvent);
        if(TextUtils.isEmpty(roomID) || TextUtils.isEmpty(idRootEvent)) {
            Logger.w("Cannot execute searchTread. invalid paramters");
            EventBus.getDefault().post(new MtrxRoomMessagesList<>());
            return;
        }
        // Filled from the listener while pagination runs; it is posted from every callback below,
        // so subscribers receive exactly one list per successful start.
        final MtrxRoomMessagesList<MtrxMessage> threadList = new MtrxRoomMessagesList<>();
        final EventTimeline timeLineTemp = EventTimelineFactory.pastTimeline(
                MtrxControl.getInstance().getMXDataHandler(), roomID, idRootEvent);
        EventTimeline.Listener tmpListener = new EventTimeline.Listener() {
            @Override
            public void onEvent(Event event, EventTimeline.Direction direction, RoomState roomState) {
                try{
                    JsonObject jsonObj = event.getContentAsJsonObject();
                    String format = (jsonObj.get("format") == null ? null : jsonObj.get("format").getAsString());
                    // The root is recognised by its id alone; other events count only if they
                    // carry the reply format and their RepliedThread root id matches, e.g. a reply
                    // whose root.eventId is another message's id is skipped.
                    if(idRootEvent.equals(event.eventId)){
                        MtrxMessage mtrxMessage = formatMessage(event);
                        if(mtrxMessage != null) threadList.add(0, mtrxMessage);
                    }
                    else if("com.galvevik.replyThreadV1.json".equals(format)) {
                        MtrxMessage mtrxMessage = formatMessage(event);
                        if(mtrxMessage != null && mtrxMessage.repliedThread != null
                                && mtrxMessage.repliedThread.root != null
                                && idRootEvent.equals(mtrxMessage.repliedThread.root.eventId))
                            threadList.add(0, mtrxMessage);
                    }
                }
                catch (Exception e){
                    Logger.w("Error onEvent " + e.getMessage());
                }
            }
        };
        timeLineTemp.addEventTimelineListener(tmpListener);
        // Paginates around the anchor event with a count of 3000. Each callback detaches the
        // listener before posting, so the temporary timeline stops feeding threadList.
        timeLineTemp.resetPaginationAroundInitialEvent(3000, new ApiCallback<Void>() {
            @Override
            public void onNetworkError(Exception e) {
                Logger.w("Search thread on error " + e.getMessage());
                timeLineTemp.removeEventTimelineListener(tmpListener);
                // On failure, whatever was gathered so far is posted unsorted.
                EventBus.getDefault().post(threadList);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("Search thread on error " + e.getMessage());
                timeLineTemp.removeEventTimelineListener(tmpListener);
                EventBus.getDefault().post(threadList);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("Search thread on error " + e.getMessage());
                timeLineTemp.removeEventTimelineListener(tmpListener);
                EventBus.getDefault().post(threadList);
            }

            @Override
            public void onSuccess(Void info) {
                Logger.d("Reset paginate OK. send list thread" + threadList.size());
                // Sorts ascending by timestamp, so the thread reads oldest first whatever order
                // the events arrived in.
                Collections.sort(threadList, new Comparator<MtrxMessage>() {
                    @Override
                    public int compare(MtrxMessage lhs, MtrxMessage rhs) {
                        return Long.compare(lhs.timestamp, rhs.timestamp);
                    }
                });
                timeLineTemp.removeEventTimelineListener(tmpListener);
                EventBus.getDefault().post(threadList);
            }
        });
    }

    /**
     * Runs a server-side text search limited to the single given room and posts the formatted
     * results as a MtrxRoomMessagesSearchList; any error posts an empty list, so subscribers
     * always get an answer.
     */
    public static void searchMessages(String text, String roomID){
        Logger.in("search message text: [" + text + "] roomId [" + roomID + "]");
        MXSession session = MtrxControl.getInstance().getMXSession();
        List<String> roomIDs = new ArrayList<>();
        roomIDs.add(roomID);
        session.searchMessagesByText(text, roomIDs, null, new ApiCallback<SearchResponse>() {
            @Override
            public void onSuccess(SearchResponse searchResponse) {
                MtrxRoomMessagesSearchList<MtrxMessage> messagesList = new MtrxRoomMessagesSearchList<>();
                List<SearchResult> events = searchResponse.searchCategories.roomEvents.results;
                // Results that fail to format are skipped, and only non-null messages are kept.
                for(SearchResult result : events ){
                    Event event = result.result;
                    try{
                        MtrxMessage mtrxMessage = formatMessage(event);
                        if(mtrxMessage != null) {
                            messagesList.add(mtrxMessage);
                        }
                    }
                    catch (Exception e) {
                        Logger.d("Unexpected error at format time. " + e.getMessage());
                    }
                }
                // Reverses the order of the results as received from the server before posting.
                Collections.reverse(messagesList);
                EventBus.getDefault().post(messagesList);
            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w("On network error " + e.getMessage());
                EventBus.getDefault().post(new MtrxRoomMessagesSearchList<MtrxMessage>());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("On matrix error " + e.errcode + " " + e.mReason + " " + e);
                EventBus.getDefault().post(new MtrxRoomMessagesSearchList<MtrxMessage>());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("On unexpected error Search messages " + e.getMessage());
                EventBus.getDefault().post(new MtrxRoomMessagesSearchList<MtrxMessage>());
            }
        });
    }

    /**
     * Sends a RoomMediaMessage through the SDK with three kinds of callbacks: upload errors,
     * event-sending results and event-creation results. Upload and creation failures hide the
     * progress popup and show an error. A file of -1x-1 thumbnail size comes from sendFileMessage.
     * The room is looked up with getRoom(roomID, false).
     */
    private static void sendMediaMessage(final String roomID, final RoomMediaMessage mediaMessage,
                                         final int thumbnailWidth, final int thumbnailHeight) {
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomID, false);
        mediaMessage.setMediaUploadListener(new MtrxMediaUploadListener("Upload file") {
            @Override
            public void onUploadError(String uploadId, int errorCode, String jsonResponse) {
                super.onUploadError(uploadId, errorCode, jsonResponse);
                PopupLoadInProgress.hide();
                // HTTP 413 from the upload selects the "too large" message, and every other code
                // gets the generic one.
                ErrorManager.showPopup(App.getAppContext(),
                        (errorCode == 413)
                                ? R.string.mtrx_error_send_toolarge
                                : R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
            }
        });
        mediaMessage.setEventSendingCallback(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                Logger.d("Success");
            }
            @Override
            public void onNetworkError(Exception e) {
                Logger.w("on network error "+e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("matrix error sending mediaMessage" + e.mErrorBodyAsString + " " + e.errcode + " " + e.mReason);
                // When the send is refused for unknown devices, the room's devices are handled
                // through MtrxKeys and the same mediaMessage is resent after 100 ms. The resend
                // calls this method again, so the listeners are set afresh on the same object.
                if("UNKNOWN_DEVICES_CODE".equals(e.errcode)) {
                    //We should get full list of devices
                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_sendevent_unknow_devices, "",
                            ErrorManager.ErrorLevel.INFO, true);
                    Logger.d("We should get full list of devices ");
                    MtrxKeys.handleUnknownDevices(roomID);
                    Ui.runOnUiThread(App.getAppContext(), new Runnable() {
                        @Override
                        public void run() {
                            sendMediaMessage(roomID, mediaMessage, thumbnailWidth, thumbnailHeight);
                        }
                    }, 100L);
                }
            }
            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("matrix error " + e.getMessage());

            }
        });
        room.sendMediaMessage(mediaMessage, thumbnailWidth, thumbnailHeight, new RoomMediaMessage.EventCreationListener() {
            @Override
            public void onEventCreated(RoomMediaMessage roomMediaMessage) {
                Logger.d(" Event created!");
            }
            @Override
            public void onEventCreationFailed(RoomMediaMessage roomMediaMessage, String errorMsg) {
                Logger.in("send media message failed " + errorMsg);
                PopupLoadInProgress.hide();
                ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "",
                        ErrorManager.ErrorLevel.ERROR);
            }
            @Override
            public void onEncryptionFailed(RoomMediaMessage roomMediaMessage) {
                Logger.in("Media audio encryption failed. ");
                PopupLoadInProgress.hide();
                ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "",
                        ErrorManager.ErrorLevel.ERROR);
            }
        });
    }

    /**
     * Sends any file by URI, naming it through getFileName. It passes -1 for both thumbnail sizes,
     * unlike images, and returns without sending when the URI is null.
     */
    public static void sendFileMessage(String roomID, Uri fileURI, String thumbnailURL) {
        if (fileURI == null ) {
            Logger.w("Cannot send file message uri is null");
            return;
        }
        RoomMediaMessage roomMediaMessage = new RoomMediaMessage(fileURI, getFileName(App.getAppContext(), fileURI));
        FirebaseHandler.logAnalytics(App.getAppContext(), "mtrx_send_message_audio");
        sendMediaMessage(roomID, roomMediaMessage, -1, -1);
    }

    /**
     * Both the URI and its size are required. The thumbnail is the image's own size clamped to
     * THUMBNAIL_WIDTH/HEIGHT, and the file name is the URI's last path segment.
     */
    public static void sendImageMessage(String roomId, Uri imageURL, Rect imageSize) {
        if (imageURL == null || imageSize == null) {
            Logger.w("Cannot send message URI ");
            return;
        }
        RoomMediaMessage roomMediaMessage = new RoomMediaMessage(imageURL, imageURL.getLastPathSegment());
        FirebaseHandler.logAnalytics(App.getAppContext(), "mtrx_send_message_image");
        int thumbW = (imageSize.width() < THUMBNAIL_WIDTH) ? imageSize.width() : THUMBNAIL_WIDTH;
        int thumbH = (imageSize.height() < THUMBNAIL_HEIGHT) ? imageSize.height() : THUMBNAIL_HEIGHT;
        sendMediaMessage(roomId, roomMediaMessage, thumbW, thumbH);
    }

    /**
     * Plain text goes out as an m.text Message through sendEvent, which also handles the
     * unknown-devices retry.
     */
    public static void sendTextMessage(String roomID, String text) {
        Message msg = new Message();
        msg.msgtype = Message.MSGTYPE_TEXT;
        msg.body = text;
        sendEvent(roomID, msg);
    }

    /**
     * Builds a reply: body is the plain reply text, while format and formatted_body carry a
     * RepliedThread JSON that formatMessage and searchThread recognise by the same format string.
     */
    public static void replyTo(String roomID, MtrxMessage message, String replyMessage){
        Message msg = new Message();
        msg.msgtype = Message.MSGTYPE_TEXT;
        msg.body = replyMessage;
        msg.format = "com.galvevik.replyThreadV1.json";
        MtrxMessage.RepliedThread repliedThread = new MtrxMessage.RepliedThread();
        repliedThread.root = new MtrxMessage.RootMessage();
        // All replies share the thread's first message as root. If A is a root, B replies to A
        // (root A), and C replies to B, then C gets root A and reply B. This is what lets
        // searchThread find every reply by one root id.
        repliedThread.root.eventId = (message.repliedThread != null)
                ? message.repliedThread.root.eventId
                : message.id;
        repliedThread.reply = new MtrxMessage.RepliedMessage();
        repliedThread.reply.eventId = message.id;
        repliedThread.reply.content = message.text;
        repliedThread.reply.displayName = message.senderDisplayName;
        repliedThread.reply.memberId = message.senderId;
        repliedThread.reply.timestamp = message.timestamp;
        msg.formatted_body = repliedThread.toJson();
        sendEvent(roomID, msg);
    }

    /**
     * Wraps the Message in an Event from the current user and sends it to the room. Success is
     * silent and errors are only logged, except the unknown-devices case.
     */
    private static void sendEvent(final String roomID, final Message msg) {
        Event event = new Event(msg, MtrxControl.getInstance().getMyMtrxUserId(), roomID);
        MtrxControl.getInstance().getMXDataHandler()
                .getRoom(roomID, false).sendEvent(event, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
            }
            @Override
            public void onNetworkError(Exception e) {
                Logger.w("on network error " + e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("matrix error " + e.mErrorBodyAsString + " " + e.errcode + " " + e.mReason);
                // For unknown devices, MtrxKeys handles the room's devices and the same Message is
                // resent after 2000 ms through this method, so a further refusal repeats the
                // cycle.
                if("UNKNOWN_DEVICES_CODE".equals(e.errcode)) {
                    //We should get full list of devices
                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_sendevent_unknow_devices, "",
                            ErrorManager.ErrorLevel.INFO, true);
                    Logger.d("We should get full list of devices ");
                    MtrxKeys.handleUnknownDevices(roomID);
                    Ui.runOnUiThread(App.getAppContext(), new Runnable() {
                        @Override
                        public void run() {
                            sendEvent(roomID, msg);
                        }
                    }, 2000L);
                }
            }
            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("matrix error " + e.getMessage());
            }
        });
    }

    /**
     * Converts an m.room.member event into a TYPE_SYSTEM message carrying name and avatar from the
     * event content. It returns null when the previous membership equals the new one, e.g. a join
     * followed by a join for a profile change. The content must contain "membership". An unknown
     * membership still yields a message, with MEMBER_NA as detail.
     */
    static MtrxMessage formatSystemMessage(Event event) {
        JsonObject jsonObj = event.getContentAsJsonObject();
        String avatar = (jsonObj.get("avatar_url") != null) ? jsonObj.get("avatar_url").getAsString() : null;
        String name = (jsonObj.get("displayname") != null) ? jsonObj.get("displayname").getAsString() : null;
        String newStatus = jsonObj.get("membership").getAsString();
        EventContent previousContent = event.getPrevContent();
        if (previousContent != null
                && previousContent.membership != null
                && previousContent.membership.equals(newStatus)) {
            //Membership hasn't changed. ignore spurious information.
            return null;

        }

        MtrxMessage.SystemDetail detail;
        switch (newStatus) {
            case "invite": detail = new MtrxMessage.SystemDetail(MtrxMessage.SystemDetail.MEMBER_INVITE); break;
            case "join": detail = new MtrxMessage.SystemDetail(MtrxMessage.SystemDetail.MEMBER_JOIN); break;
            case "leave": detail = new MtrxMessage.SystemDetail(MtrxMessage.SystemDetail.MEMBER_LEAVE); break;
            case "ban": detail = new MtrxMessage.SystemDetail(MtrxMessage.SystemDetail.MEMBER_BAN); break;
            default: Logger.w("Discard system message. type unknow :" + newStatus);
                detail = new MtrxMessage.SystemDetail(MtrxMessage.SystemDetail.MEMBER_NA);
        }

        return new MtrxMessage(event.eventId, MtrxMessage.TYPE_SYSTEM,
                event.getOriginServerTs(), event.getSender(), name, avatar, detail);
    }

    /**
     * Asks the server to redact the event. Results are only logged, and removal reaches the UI
     * when the redaction event arrives at the listener and DeletedMessage is posted. Nothing
     * happens if the control isn't ready or the room is unknown.
     */
    public static void deleteMessage(String idEvent, String idRoom){
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return;
        }
        Room room = MtrxControl.getInstance().getMXSession().getDataHandler().getRoom(idRoom);
        if(room != null)
            room.redact(idEvent, new ApiCallback<Event>() {
                @Override
                public void onSuccess(Event info) {
                    Logger.d("Message event deleted !");
                }
                @Override
                public void onNetworkError(Exception e) {
                    Logger.w("Network error : " + e.getMessage());
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    Logger.w("Matrix error " + e.getMessage() + " " + e.mErrorBodyAsString + " " + e.mReason + " "
                            + e.error + " " + e.errcode);
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    Logger.w("Unexpected error " + e.toString());
                }
            });
    }

    //Instance methods
    public boolean roomExist(){
        // False when the constructor could not find the room in MtrxRooms.
        return (mtrxRoom != null);
    }

    // Whether a read receipt has already been sent
    private boolean resetCounters = false;

    /**
     * Sends a read receipt for the room. Without force, it is sent only once per instance, through
     * the resetCounters flag, and pages and live messages share this path. Live messages pass
     * force=true so each one is acknowledged. The flag is set only when the room was found.
     */
    private void resetCounter(boolean force) {
        if (!force && resetCounters) return;
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready!!! ");
            return;
        }
        Room room;
        room = MtrxControl.getInstance().getMXDataHandler().getRoom(mtrxRoom.roomId);
        if (room != null) {
            resetCounters = true;
            Logger.i("Send Read Receipt");
            room.sendReadReceipt();

        }
    }

    /**
     * Looks up the room in MtrxRooms and in the SDK. If either lookup fails, timeLine is left null
     * and fetchMessages then does nothing. Otherwise the listener is attached before initHistory,
     * so no history event is missed, and eventID, when non-null, makes fetchMessages keep
     * paginating until that event is loaded.
     */
    public MtrxRoomMessages(String roomId, String eventID) {
        Logger.in();
        messagesList = new MtrxRoomMessagesList<>();
        mtrxRoom = MtrxRooms.getRoom(roomId);
        if(mtrxRoom == null) {
            Logger.w(" This room cannot be retrieved. This is unexpected. id " + roomId);
            timeLine = null;
            return;
        }
        // Asks for the member list with false, while membership and power-level events below call
        // getMembers(true).
        mtrxRoom.getMembers(false);
        Room room = null;
        if (MtrxControl.isReady())
            room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if(room == null) {
            Logger.w(" This room detail cannot be retrieved. This is unexpected. id " + roomId);
            timeLine = null;
            return;
        }
        this.eventID = eventID;
        timeLine = room.getTimeline();
        timeLine.addEventTimelineListener(timeLineListener);
        timeLine.initHistory();
    }

    /**
     * Detaches the listener so the shared room timeline stops calling into this instance; the
     * Context argument is not used.
     */
    public void destroy(Context context) {
        if (timeLine != null) {
            if (timeLineListener != null) {
                timeLine.removeEventTimelineListener(timeLineListener);
                if (!MtrxControl.isReady()) Logger.w("MtxrControl not ready. Unexpected.");
            }
        }
    }

    /**
     * Dispatches every timeline event by type. Messages and member changes become MtrxMessage
     * objects, and undecrypted, non-redacted events become TYPE_ENCRYPTED placeholders with no
     * sender or text. Redactions post DeletedMessage in either direction, and power-level changes
     * refresh the member list.
     */
    private EventTimeline.Listener timeLineListener = new EventTimeline.Listener() {
        public void onEvent(Event event, EventTimeline.Direction direction, RoomState roomState) {
            Logger.in("RCV message type " + event.getType());
            MtrxMessage mtrxMsg = null;
            switch (event.getType()) {
                case Event.EVENT_TYPE_MESSAGE:
                    mtrxMsg = formatMessage(event);
                    break;
                case "m.room.encrypted":
                    if (event.getRedactedEventId() == null) {
                        mtrxMsg = new MtrxMessage(event.eventId, MtrxMessage.TYPE_ENCRYPTED,
                                null, event.getOriginServerTs(), null,
                                null, null, false, null);
                    }
                    break;
                case Event.EVENT_TYPE_REDACTION:
                    EventBus.getDefault().post(new DeletedMessage(event.redacts));
                    break;
                case "m.room.power_levels":
                    mtrxRoom.getMembers(true); //Permissions have changed
                    break;
                case Event.EVENT_TYPE_STATE_ROOM_MEMBER:
                    //Ignore system messages if setting lives on them
                    if(!MtrxSettings.isSystemMessagesHidden(App.getAppContext()))
                        mtrxMsg = formatSystemMessage(event);
                    //We need to have an updated member list
                    mtrxRoom.getMembers(true);
                    break;
                default:
                    Logger.d("Event discarded. " + event.getType());
            }
            if (mtrxMsg != null) {
                // Backward events belong to the page being fetched and are prepended to
                // messagesList; forward events are live and go out immediately with a forced read
                // receipt.
                if (direction == EventTimeline.Direction.BACKWARDS) messagesList.add(0, mtrxMsg);
                else {
                    Logger.d("Post new message" + mtrxMsg.id);
                    EventBus.getDefault().post(new NewMessage(mtrxMsg));
                    resetCounter(true);
                }
            }
        }
    };

    /**
     * Final, yet set in every constructor path: null when the room is missing, otherwise the
     * room's timeline.
     */
    private final EventTimeline timeLine;

    /**
     * Throws if the constructor left timeLine null.
     */
    public boolean hasOlderMessages() {
        return timeLine.canBackPaginate();
    }

    /**
     * Pages accumulated while looking for eventID, each new (older) page prepended, so the list
     * stays oldest first. It is cleared on the next regular page.
     */
    private MtrxRoomMessagesList<MtrxMessage> saveListOnEventID = new MtrxRoomMessagesList<>();
    private String eventID = null;
    /**
     * Runs after each page while an eventID target is set. It scans the page for the id and
     * prepends the page to saveListOnEventID. If the id isn't there, another fetchMessages is
     * scheduled after 50 ms. If it is found, eventID is cleared and all accumulated pages are
     * posted together. With 60-event pages found on the second page, up to 120 messages are posted
     * at once.
     */
    private void saveResultsOnFetchEventID(){
        int itemIndex = -1;
        for (int i = 0; i < messagesList.size(); i++) {
            if(messagesList.get(i).id.equals(eventID)){
                itemIndex = i;
                break;
            }
        }
        saveListOnEventID.addAll(0, messagesList);
        if(itemIndex == -1) {
            Logger.in("success paginate. Message id not found yet. save list current bunch size "
                    + messagesList.size() + " saveList size " + saveListOnEventID.size());
            resetCounter(false);
            //we should continue fetching messages
            try{
                // Handler() binds to the current thread's Looper and throws if there is none; the
                // catch only logs, which would end the search.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchMessages();
                    }
                }, 50);
            }
            catch (Exception e) {
                Logger.w("Unexpected. " + e.getMessage());
            }
        }
        else{//Message was found - return it
            eventID = null;
            Logger.in("post fetch paginate with message ID " + " saveList size " + saveListOnEventID.size());
            EventBus.getDefault().post(saveListOnEventID);
            resetCounter(false);
        }
    }

    /**
     * Fetches one older page of up to 60 events. The listener fills the fresh messagesList during
     * pagination, and onSuccess posts it. When nothing is left, an empty list is posted; during an
     * eventID search this ends the loop without posting the saved pages. Errors are only logged
     * and post nothing.
     */
    public void fetchMessages() {
        Logger.d("Fetch messages for room - EventID " + eventID) ;
        messagesList = new MtrxRoomMessagesList<>();
        if (timeLine == null) return;
        if(!timeLine.canBackPaginate()) {
            Logger.d("no older messages. Push an empty list");
            EventBus.getDefault().post(messagesList);
            return;
        }
        timeLine.backPaginate(60, new ApiCallback<Integer>() {
            @Override
            public void onNetworkError(Exception e) {
                Logger.in(e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError matrixError) {
                Logger.in(matrixError.mErrorBodyAsString);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.in(e.getMessage());
            }

            @Override
            public void onSuccess(Integer info) {
                // With a target event pending, the page is routed to the accumulating search
                // instead of being posted on its own.
                if(eventID != null) saveResultsOnFetchEventID();
                else {
                    saveListOnEventID.clear(); //Make sure we are clear
                    Logger.in("post fetch  paginate regular." + messagesList.size());
                    EventBus.getDefault().post(messagesList);
                    resetCounter(false);
                }
            }
        });
    }
}
