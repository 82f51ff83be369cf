/*
 * MtrxRoom wraps one Matrix room summary as an app-side room model. The constructor reads the
 * summary's latest room state and checks the user's own membership. It sorts the room into a kind
 * by the prefix of its first alias, then fills in the avatar, name, favourite flag and power flag,
 * and it throws when the room should not be shown. The member list loads asynchronously:
 * getMembers posts a GoFetch to this object on the default EventBus, onMessageEvent rebuilds the
 * list and map on a background thread and then posts the list. The synchronous accessors rebuild
 * inline whenever the cached list is empty. delete() runs a REST delete and then leave(), which
 * refetches the room list through MtrxRooms.
 */
package com.galvevik.vera.models.mtrx;

import android.content.ContextWrapper;
import android.os.Handler;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.mtrx.MtrxApiCallback;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.mtrx.LinkIstraUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.matrix.androidsdk.core.ContentManager;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomAccountData;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.PowerLevels;
import org.matrix.androidsdk.rest.model.RoomMember;

/**
 * Rooms sort in ascending order of their latest event timestamp, so the oldest activity comes
 * first; see compareTo for how each side's timestamp is picked.
 */
public class MtrxRoom implements Comparable<MtrxRoom>{


    public static final String ALIAS_DIRECT_CHAT = "#privatedirect_";
    /**
     * POWERLEVEL_ADMIN is the minimum that canIdelete and canIMoveOutMembers require, and
     * POWERLEVEL_USER is what getMyPowerLevel returns when the room has no power-level state.
     */
    public static final int POWERLEVEL_USER = 0;
    public static final int POWERLEVEL_MODERATOR = 50;
    public static final int POWERLEVEL_ADMIN = 100;
    /**
     * Result codes of canIWriteWithReason: only WRITE_ALLOWED means the user may send, and each
     * other value names the check that failed.
     */
    public static final int WRITE_ALLOWED = 0;
    public static final int WRITE_NOT_ALLOWED_MEMBER_HAS_LEFT = 15;
    public static final int WRITE_NOT_ALLOWED_MEMBER_NOT_YET_JOINED  = 17;
    public static final int WRITE_NOT_ALLOWED_NO_POWER_TO = 18;

    public static final int NOTIFICATION_ALL_MESSAGES = 0;
    public static final int NOTIFICATION_MENTIONS_ONLY = 1;
    public static final int NOTIFICATION_MUTE = 2;

    final static String ALIAS_DIRECT_CHAT_CREATION = "privatedirect_";
    /**
     * The four final kind flags are set once in the constructor from the alias prefix, and at most
     * one of them is true.
     */
    public final String roomId;
    public final boolean isDirectChat;
    public final boolean isPublic;
    public final boolean isAnnouncement;
    public final boolean isPublicGroup;
    /**
     * Read from the summary tags at construction only; setFavorite does not update it, while
     * isFavorite() queries live account data.
     */
    public boolean isFavorite;
    public String urlAvatar = null;
    public String name = "";
    /**
     * Both counters are copied from the summary when the object is built and are not refreshed
     * later.
     */
    public int unreadMessages = 0;
    public int highlightsCount = 0;
    public String topic = "";
    public String visibility = "";
    public boolean isEncrytped = false;
    /**
     * True when the user's own power level is above 80 (admin 100 yes, moderator 50 no). Set in
     * the constructor and reset whenever getMembersSynchronous meets the user's own member, and
     * invite() is gated on it.
     */
    public boolean isMyselfHasPowerUser = false;


    /**
     * Replaced as a whole by getMembersSynchronous rather than edited in place; an empty list
     * makes the accessors rebuild it on the caller's thread.
     */
    volatile MembersList membersList = new MembersList(0);
    /**
     * Built from the same entries as membersList, keyed by user id.
     */
    private volatile Map<String, MemberHeader> membersMap = new HashMap<>(0);
    /**
     * Static, so it is shared by every MtrxRoom: while one room's member fetch runs, a GoFetch
     * handled by any room is dropped.
     */
    private static AtomicBoolean synchronizerMembers = new AtomicBoolean(false);


    private MtrxMessage lastEvent = null;
    /**
     * Stays -1 unless the latest event could not be turned into a message and no earlier message
     * is held; it then holds that event's server timestamp so compareTo can still order the room.
     */
    private long lastNotHandledEventTimestamp = -1;

    /**
     * Builds a new instance on every call. Returns null when MtrxControl is not ready, when the
     * store has no summary, or when the constructor throws (user not a member, user kicked or
     * banned from a direct chat, or no power levels yet).
     */
    public static MtrxRoom getRoom(String roomId) {
        if (! MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready!!! ");
            return null;
        }
        RoomSummary s = MtrxControl.getInstance().getMXDataHandler().getStore()
                .getSummary(roomId);
        if (s!= null) {
            try {
                return new MtrxRoom(s);
            } catch (Exception e) {
                Logger.w("Cannot create message ");
            }
        }
        return null;
    }

    /**
     * Constructor
     */
    MtrxRoom(RoomSummary mxRoomSummary) throws Exception {

        // Set values
        RoomState latestState = mxRoomSummary.getLatestRoomState();
        // The constructor throws instead of returning a partial room, and getRoom turns that into
        // null; it also assumes the SDK room and the user's own member both exist.
        roomId = mxRoomSummary.getRoomId();
        // The SDK display name is used in log lines and as the fallback name for rooms that are
        // not direct chats.
        String mxsessionRoomNAme = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false)
                .getRoomDisplayName(new ContextWrapper(App.getAppContext()));

        // A missing topic becomes an empty string so callers never see null.
        topic = latestState.topic != null ? latestState.topic : "";
        visibility = latestState.visibility;
        highlightsCount = mxRoomSummary.mHighlightsCount;
        unreadMessages = mxRoomSummary.mNotificationCount;
        if (unreadMessages + highlightsCount > 0) {
            Logger.d("Room Creation " + roomId + " " + mxsessionRoomNAme +
                    "unread/highlights" + unreadMessages + "/" + highlightsCount);

            Logger.d("from roomState" + roomId + " " + mxsessionRoomNAme +
                    "unread/highlights" + latestState.getNotificationCount() + "/" +
                    latestState.getHighlightCount());
        }
        isEncrytped = latestState.isEncrypted();

        // In case room state is not joined, ignore it...
        String myID = MtrxControl.getInstance().getMyMtrxUserId();
        // A null membership keeps the room, ban, kick and leave reject it, and any other value,
        // such as join or invite, accepts it.
        RoomMember me = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId,false).getMember(myID);
        boolean isMemberOk = false;
        if (me.membership == null) {
            // No membership known: keep the room
            isMemberOk = true;
        } else {
            switch (me.membership) {
                case RoomMember.MEMBERSHIP_BAN :
                case RoomMember.MEMBERSHIP_KICK :
                case RoomMember.MEMBERSHIP_LEAVE:
                    break;
                default:
                    // Join means yes !
                    isMemberOk = true;
                    break;
            }
        }
        // getRoom catches this and returns null, so rooms the user has left never appear.
        if (!isMemberOk)
            throw new Exception("Not a room member: " + roomId + "  " + mxsessionRoomNAme + " membership " + me.membership);


        // init Event
        getLatestEvent();

        // Init room properties based on URL
        String roomAlias = null;
        // The first alias in the list wins and the canonical alias is only a fallback, so the kind
        // depends on the order of that list.
        if (latestState.getAliases()!= null && latestState.getAliases().size() > 0)
            roomAlias = latestState.getAliases().get(0);
        else
            roomAlias = latestState.getCanonicalAlias();

        boolean isDirectChat = false;
        boolean isPublic = false;
        boolean isAnnouncement = false;
        boolean isPublicGroup = false;

        // ==== URL EXTRACTION

        if (roomAlias != null) {
            String patt = "_";
            // Keeps the text before the first underscore and adds the underscore back. For
            // example, "#compublic_abc:host" becomes "#compublic_" and sets isPublic. An alias
            // with no underscore, such as "#lobby:host", becomes "#lobby:host_", matches no case,
            // and leaves all four flags false.
            String rAlias = roomAlias.split(patt)[0]+"_";

            // set parameters
            switch (rAlias) {
                case "#compublic_":
                    isPublic = true;
                    break;
                case "#comannouncement_":
                    isAnnouncement = true;
                    break;
                case "#privatedirect_":
                    // Passing true checks only the user's own loaded membership; at this point
                    // name is still "", so the log cannot show it.
                    if (isDirectChatPartyOut(true)) {
                        Logger.w("Discard room direct chat - myself has been kicked / banned. ");
                        throw new Exception("Direct chat discarded. myself has been kicked  or banned. roomId " + roomId);
                    }
                    isDirectChat = true;
                    break;
                case "#comgroupacd_":
                case "#comgroupaging_":
                case "#comgroupextension_":
                    isPublicGroup = true;
                    break;
            }
        }

        // Locals hold the flags during the switch so each final field is assigned exactly once
        // here.
        this.isDirectChat      = isDirectChat;
        this.isPublic          = isPublic;
        this.isAnnouncement    = isAnnouncement;
        this.isPublicGroup     = isPublicGroup;

        // ==== INIT avatar

        if (isDirectChat) {
            // The avatar and name of a direct chat come from the other member, and every other
            // room uses its own state.
            urlAvatar = initAvatarDirectChat();
        } else {
            urlAvatar = initAvatarRooms(latestState, roomId);
        }

        // ==== INIT name
        if (isDirectChat) {
            name = initNameDirectChat();
        } else {
            String nameRoom = latestState.name;
            if ( nameRoom == null) {
                nameRoom = mxsessionRoomNAme;
            }
            name = nameRoom;
        }

        // Reached when a direct chat has no other loaded member or that member has no display
        // name, or when neither state nor SDK gives a name; the room id is then shown.
        if (name == null) {
            Logger.w("NO name for this room !!! Unexpected " + roomId);
            name = roomId;
        }
        Set<String> roomTags = mxRoomSummary.getRoomTags();
        isFavorite         = roomTags != null && roomTags.contains("m.favourite");
        // Rooms whose state carries no power levels are rejected as not yet joined, which also
        // keeps the power check below from reading null.
        if ( latestState.getPowerLevels() == null) {
            // Check powerLevels
            throw new Exception("Not yet a member of this room" + roomId + " " + mxsessionRoomNAme + "membership " + me.membership);
        }
        // The same 80 threshold as getMembersSynchronous, so the two agree on
        // isMyselfHasPowerUser.
        this.isMyselfHasPowerUser = latestState.getPowerLevels().getUserPowerLevel(MtrxControl.getInstance().getMyMtrxUserId())  > 80;
    }

    /**
     * A null event, or the event already held, leaves lastEvent and the fallback timestamp
     * unchanged. Encrypted events ask the crypto module to request the room key again and become
     * an encrypted placeholder unless they are redactions. Messages and member changes are
     * formatted, and any other type keeps the previous lastEvent.
     */
    private void updateLatestEvent(Event event) {
        if (event == null) {
            return; // Keep previous value
        } else if (lastEvent != null && event.eventId.equals(lastEvent.id)){
                // Set only ONCE
            return;
        } else {
            switch (event.getType()) {

                case "m.room.encrypted":

                    // reask the key
                    MtrxControl.getInstance().getMXSession().getCrypto().reRequestRoomKeyForEvent(event);
                    if (event.getRedactedEventId() == null) {
                        lastEvent = new MtrxMessage(event.eventId, MtrxMessage.TYPE_ENCRYPTED, null, event.getOriginServerTs(), null, null, null, false, null);
                    }
                    break;


                case Event.EVENT_TYPE_MESSAGE:
                    lastEvent = MtrxRoomMessages.formatMessage(event);
                    break;
                case Event.EVENT_TYPE_STATE_ROOM_MEMBER:
                    lastEvent = MtrxRoomMessages.formatSystemMessage(event);
                    break;
                default:
                    // Ignored
                    Logger.d("Event discarded. No latest event. " + event.getType());
                    break;
            }
        }
        // The fallback is cleared and then set only if no message is held. For example, when the
        // first event ever seen is a topic change at 5000, lastEvent stays null and the fallback
        // becomes 5000.
        this.lastNotHandledEventTimestamp = -1;
        if (lastEvent == null)
            this.lastNotHandledEventTimestamp = event.getOriginServerTs();
    }

    /**
     * Compute the lates event for this room.
     */
    public MtrxMessage getLatestEvent() {

        // With no SDK room, lastEvent is left as it was and null is returned.
        Room r = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId);
        if (r == null)
            return null;
        Event event = null;
        if (!(r.getRoomSummary() == null || r.getRoomSummary().getLatestReceivedEvent() == null)) {
            event = r.getRoomSummary().getLatestReceivedEvent();
        }
        updateLatestEvent(event);
        return lastEvent;
    }


    /**
     * Posted on the default EventBus to move the member fetch onto onMessageEvent's background
     * thread; every MtrxRoom registered at the time receives it.
     */
    private static final class GoFetch  {
        static final int FETCH_MEMBERS = 10;
        final int type;
        GoFetch(int type) {
            this.type = type;
        }
    }


    /**
     * A null membership counts as present, and only ban, kick and leave count as out.
     */
    private boolean isMemberOut(RoomMember member) {
        // Take care about members who left the room
        boolean isOut;
        if (member.membership == null) {
            return false;
        }
        switch (member.membership) {
            case RoomMember.MEMBERSHIP_BAN:
            case RoomMember.MEMBERSHIP_KICK:
            case RoomMember.MEMBERSHIP_LEAVE:
                isOut = true;
                break;
            default:
                isOut = false;
        }
        return isOut;
    }


    /**
     * Returns false when the room is gone or fewer than two members are loaded. The loop
     * overwrites isOk for each other member, so the last one iterated decides: with the user and
     * bob, bob joined gives true and bob invited gives false.
     */
    private boolean isDirectChatPartyIsIn() {

        Room r = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (r == null) {
            Logger.w("This room does not exists anymore [" + roomId + "][" + name + "]");
            return false;
        }

        Collection<RoomMember> l = getLoadedMembers();
        if (l.size() == 0  || l.size() == 1) {
            Logger.d("Direct chat contains only one member. Is that normal");
            return false;
        }
        boolean isOk = true;
        for (RoomMember r1 : l) {
           if (!r1.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId())) {
                isOk = RoomMember.MEMBERSHIP_JOIN.equals(r1.membership);
            }
        }
        return isOk;
    }

    /**
     * A missing room counts as out. With true, the result is the user's own out state. With false,
     * the user is skipped, and once any other member is out the result stays true. No loaded
     * members gives false.
     */
    private boolean isDirectChatPartyOut(boolean takeIntoAccountMySelf) {
        Room r = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (r == null) {
            Logger.w("This room does not exists anymore [" + roomId + "][" + name + "]");
            return true;
        }

        boolean isOut = false;
        for (RoomMember r1 : getLoadedMembers()) {

            if (takeIntoAccountMySelf) {
                if (r1.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId())) {
                    isOut = isMemberOut(r1);
                }
            }

            if (!takeIntoAccountMySelf) {
                if (!r1.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId())) {
                    if (isOut || isMemberOut(r1)) {
                        isOut = true;
                    } else {
                        isOut = false;
                    }
                }
            }
        }



        return isOut;
    }

    /**
     * Compute the link to the avtar of a direct chat.
     * @return
     */
    private String initAvatarDirectChat() {

        String avatarURL = null;

        for (RoomMember mxrm : getLoadedMembers()) {
            if (mxrm.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId())) {
                // Skip myself
                continue;
            }

            avatarURL = mxrm.avatarUrl;

            if (!TextUtils.isEmpty(avatarURL) && avatarURL.startsWith("mxc:")) {
                avatarURL = MtrxControl.getInstance().resolveURL(avatarURL);
            }
            break;
        }
        return avatarURL;
    }

    /**
     * Compute the name of a direct chat. Simply compute the name of the other fellow
     * @return
     */
    private String initNameDirectChat() {

        String retValue = null;
        for (RoomMember member : getLoadedMembers()) {
            if (!member.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId())) {
                retValue = member.displayname;
                break;
            }
        }
        return retValue;
    }




    /**
     * Return the avatar URL of a standard room, or an identicon thumbnail when no avatar is set
     * @param roomState
     * @return the object
     */
    private String initAvatarRooms(RoomState roomState, String roomId) {
        if (roomState.getAvatarUrl() != null)
            return  MtrxControl.getInstance().resolveURL(roomState.getAvatarUrl());
        // Without an avatar, the identicon is derived from the room id, so it stays the same
        // across name changes, and it is fetched as a 64x64 scaled thumbnail.
        String rName = roomId;
        String identiconURL = ContentManager.getIdenticonURL(rName);
        return MtrxControl.getInstance().getMXSession().getContentManager()
                .getDownloadableThumbnailUrl(identiconURL, 64, 64, "scale");
    }

    /**
     * Invite a certain MXID to join this room.
     * The callback is not sync when completed.
     * Force reload member when done in a delayed way
     *
     * @param mxid
     */
    public void invite(final String mxid) {

        // Gated on the cached power flag, which may lag behind the server until the members are
        // reloaded.
        if (!this.isMyselfHasPowerUser) {
            Logger.w("This user is not allwoed to invite in this room. Discard the invite.");
            return;
        }

        // For a direct chat this only logs, and the invite still goes to this same room.
        if (isDirectChat) {
            Logger.d("Invite to a direct chat build a new room.");
        }

        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready . Unexepected error");
            return;
        }

        Room r = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (r == null) {
            Logger.w("Cannot get Room. Does not exists ? ");
            return;
        }

        r.invite(mxid, new MtrxApiCallback<Void>("callback-Room-Invite") {
            @Override
            public void onSuccess(Void info) {
                Logger.d("Member has been correctly invited " + mxid);

                // Wait two seconds, then force a local update of members.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getMembers(true);
                    }
                }, 2000);
            }
        });
    }


    public void delete() {

        // Only announcement or public rooms can be deleted, and only by a user with power level
        // 100 or more.
        if (!canIdelete()) {
            Logger.w("Not allowed to delete this room!");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500,"",ErrorManager.ErrorLevel.WARNING,false);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("matrixRoomID", roomId);
        String url = null;
        // The REST endpoint depends on the room kind: announcement rooms use their own URL and
        // every other room uses the community rooms URL.
        if ( isAnnouncement) {
            url = CommunityRooms.URL_ANNOUNCEMENTROOMS;
        } else {
            url = CommunityRooms.URL_COMMUNITYROOMS;
        }
        RestClient.getInstance().executeDelete(App.getAppContext(), url,params, new RestCallback() {

            @Override
            public void onSuccess( Reader json) {
                super.onSuccess(json);
                Logger.d("Delete room Success Istra side. Leave it now.");
                // The Matrix room is left only after the REST side confirms, and on a REST error
                // it is left untouched.
                leave();
            }

            @Override
            public void onError(Exception exception) {
                super.onError(exception);
                Logger.w("Error on delete room. "+exception.getMessage());
            }
        });
    }


    /**
     * Leave a room. When the room is not found, or on a Matrix error,
     * the rooms are simply fetched again.
     */
    public void leave() {

        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. This is unexpected");
        }
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId);

        // A room already missing locally just triggers a refresh of the room list.
        if (room == null) {
            MtrxRooms.fetch(true);
            return;
        }
        room.leave(new ApiCallback<Void>() {
                       @Override
                       public void onSuccess(Void info) {

                           MtrxRooms.fetch(true);
                       }

                       @Override
                       public void onNetworkError(Exception e) {
                           Logger.w(e.getMessage());
                       }

                       @Override
                       public void onMatrixError(MatrixError e) {
                           // A Matrix error is treated as a possible earlier leave, so the room
                           // list is refreshed anyway.
                           Logger.w("Error leaving the room. Already left?  " + e.mErrorBodyAsString);
                           // Simply refresh
                           MtrxRooms.fetch(true);
                       }

                       @Override
                       public void onUnexpectedError(Exception e) {
                           Logger.w(e.getMessage());
                       }
                   }
        );
    }

    public boolean isFavorite() {

        // Unlike the isFavorite field, this reads the current account data, and returns false when
        // not ready, when the room is missing, or on any exception.
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return false;
        }
        try {
            Room mxRoom = MtrxControl.getInstance().getMXSession().getDataHandler().getRoom(roomId);
            if (mxRoom == null) return false;

            RoomAccountData accountData = mxRoom.getAccountData();
            // Any of the room tags may be the favourite one.
            if (null != accountData && accountData.hasTags() && accountData.getKeys().contains("m.favourite")) return true;
        } catch (Exception e) {
            Logger.w("Error : " + e.getLocalizedMessage());
        }
        return false;
    }
    
    public void setFavorite(boolean isFavorite) {
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return;
        }
        try {
            Room mxRoom = MtrxControl.getInstance().getMXSession().getDataHandler().getRoom(roomId);
            if (mxRoom == null) return ;

            // Clearing the favourite does not leave the room untagged: it gets the low-priority
            // tag instead.
            String tag = isFavorite ? "m.favourite" : "m.lowpriority";

            RoomAccountData accountData = mxRoom.getAccountData();
            // The order value the session computes for placing the new tag at index 0.
            String rightOrder = MtrxControl.getInstance().getMXSession().tagOrderToBeAtIndex(0, Integer.MAX_VALUE, tag);
            // returns null if the tag does not exist.
            String returnedTag = (null == accountData || !accountData.hasTags()) ? null
                    : accountData.getKeys().contains("m.favourite") ? "m.favourite" : accountData.getKeys().iterator().next();

            // The favourite tag when the room has one, else the first existing tag, or null when
            // there is none, is the one replaced.
            mxRoom.replaceTag(returnedTag, tag, rightOrder, new MtrxApiCallback<Void>("Room-CallBack-replaceTag") {});
        } catch (Exception e) {
            Logger.w("Error : " + e.getMessage());
        }
    }
    
    /**
     * The direct-chat checks run before the power-level check. A departed other party blocks
     * writing, and in an encrypted direct chat so does one who has not yet joined. Missing power
     * levels also block writing. Keep this in step with canIWriteWithReason.
     */
    public boolean canIwrite() {
        // Certain case exists !
        if (this.isDirectChat && isDirectChatPartyOut(false)){
            return false; // The other party has been kicked out
        }
        if (this.isDirectChat && isEncrytped && !isDirectChatPartyIsIn()){
            return false; // The other party has not joined
        }
        PowerLevels pl =  MtrxControl.getInstance().getMXDataHandler().getRoom(roomId).getState().getPowerLevels();
        return  pl != null && pl.maySendMessage(MtrxControl.getInstance().getMyMtrxUserId());
    }

    /**
     * Same checks in the same order as canIwrite, mapped to 15, 17, 0 or 18.
     */
    public int canIWriteWithReason() {
        // Certain case exists !
        if (this.isDirectChat && isDirectChatPartyOut(false)){
            return MtrxRoom.WRITE_NOT_ALLOWED_MEMBER_HAS_LEFT;
        } else if (this.isDirectChat && isEncrytped && !isDirectChatPartyIsIn()){
            return WRITE_NOT_ALLOWED_MEMBER_NOT_YET_JOINED;
        }
        PowerLevels pl = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId).getState().getPowerLevels();
        boolean b = pl != null && pl.maySendMessage(MtrxControl.getInstance().getMyMtrxUserId());
        return b ? WRITE_ALLOWED : WRITE_NOT_ALLOWED_NO_POWER_TO;
    }

    public int getMyPowerLevel() {
        // Assumes the SDK room exists; missing power levels give POWERLEVEL_USER (0).
        PowerLevels myPowerLevel =  MtrxControl.getInstance().getMXDataHandler().getRoom(roomId).getState().getPowerLevels();
        if (myPowerLevel != null) {
            return myPowerLevel.getUserPowerLevel(MtrxControl.getInstance().getMyMtrxUserId());
        } else {
            return MtrxRoom.POWERLEVEL_USER;
        }
    }

    public boolean canIdelete() {
        // Direct chats and groups can never be deleted, whatever the user's power level.
        return (isAnnouncement || isPublic) && getMyPowerLevel() >= POWERLEVEL_ADMIN;
    }
    public boolean canILeave() {
        // All room can be leaved except announcements and public groups
        return ! (isAnnouncement || isPublicGroup);
    }

    public boolean canIMoveOutMembers() {
        // Requires power level 100 or more and is refused in announcement rooms.
        return !isAnnouncement && getMyPowerLevel() >= POWERLEVEL_ADMIN;
    }


    /**
     * A cached, non-empty list is posted straight away. Otherwise, including when refresh is false
     * but the list is empty, the room registers itself and posts GoFetch, and the answer arrives
     * later as a posted MembersList.
     */
    public void getMembers(boolean refresh) {

        Logger.d("Is this room is direct chat ? " + isDirectChat);

        // If no refresh needed, return current
        if (refresh == false && membersList.isEmpty() == false) {
            // send the current one.
            EventBus.getDefault().post(membersList);
        } else {

            // init eventbus
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            EventBus.getDefault().post(new GoFetch(GoFetch.FETCH_MEMBERS ));
        }
    }


    /**
     * Rebuilds on the caller's thread when the cache is empty; a room with no loaded members stays
     * empty and is rebuilt on every call. The ids come from the map, so their order is not
     * defined.
     */
    public List<String> getMembersIds() {
        if (membersList.isEmpty()){
            // And force synchronous update
            getMembersSynchronous();
        }
        // build the list
        List<String> result = new ArrayList<>();
        result.addAll(membersMap.keySet());
        return result;
    }

    public boolean isInMemberList(String id) {
        if (membersList.isEmpty()){
            // And force synchronous update
            getMembersSynchronous();
        }

        // An unknown id returns false.
        Logger.d("Is an Active member ? " + id +
                "  exists ?  " + membersMap.containsKey(id) );

        // 0 = joined, 2 = invited
        return membersMap.containsKey(id) &&
                ( membersMap.get(id).state == 0 ||
                    membersMap.get(id).state == 2);
    }


    /**
     * Returns null for an id that is not in the map.
     */
    public MemberHeader getMember(String id) {
        if (membersList.isEmpty()){
            // And force synchronous update
            getMembersSynchronous();
        }
        return membersMap.get(id);
    }

    /**
     * Update topic with a callback
     * @param nTopic
     */
    public void setTopic(final String nTopic) {

        // The local topic changes only after the server confirms, and the room itself is then
        // posted so views can refresh.
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl not ready. this is unexpected");
            return;
        }
        Room r = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (r == null) {
            Logger.w("This room is not found. Unexpected!");
            return;
        }

        r.updateTopic(nTopic, new MtrxApiCallback<Void>("Mtrx-Room-CallBack-UpdateTopic") {
            @Override
            public void onSuccess(Void info) {
                topic = nTopic; // Update the topic
                EventBus.getDefault().post(MtrxRoom.this);
            }
        });
    }


    public void setName(final String nName ) {
        // Direct chat names come from the other member, so renaming one is refused.
        if (isDirectChat) {
            Logger.w("Cannot update name room for one to one!");
            return;
        }

        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl not ready. this is unexpected");
            return;
        }
        Room r = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (r ==null) {
            Logger.w("This room is not found. Unexpected!");
            return;
        }

        r.updateName(nName, new MtrxApiCallback<Void>("MtrxRoom-Callback-updateName") {
            @Override
            public void onSuccess(Void info) {
                // As with the topic, the local name changes only after success, followed by an
                // EventBus post of this room.
                name = nName;
                EventBus.getDefault().post(MtrxRoom.this);
            }
        });
    }

    @Override
    public String toString() {
        StringBuilder  sb = new StringBuilder(super.toString())
                .append("Id ").append(roomId)
                .append(" name : ").append(name)
                .append(" isDirectChat :").append(isDirectChat)
                .append(" unreadMessages : ").append(unreadMessages)
                .append(" topic : ").append(topic)
                .append(" avatar: ").append(urlAvatar);

        return  sb.toString();
    }

    /**
     * List of the members of a room
     */
    public static class MembersList extends ArrayList<MemberHeader> {
        /**
         * Copies the given list into a new one.
         */
        public MembersList(ArrayList <MemberHeader> m) {
            super(m);
        }
        public MembersList(int i) {
            super(i);
        }
    }




    /**
     * Parse to get a proper list of members.
     */
    private void getMembersSynchronous() {
        // Membership becomes a state code: 0 joined, 1 kicked or left, 2 invited, 3 banned, and 4
        // for a null or unknown membership. isInMemberList relies on these codes.
        Logger.d("Start get members");
        Collection<RoomMember> members = getLoadedMembers();

        // Extract members
        ArrayList<MemberHeader> list = new ArrayList<>(members.size());

        for (RoomMember member : members) {
            boolean isMyself = member.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId());
            // Ignore Istra server !
            if (LinkIstraUtils.isServerIstraMember(member.getName())) {
                continue;
            }

            // Take care about member state
            int state = 4;
            if (member.membership != null) {
                 switch (member.membership) {
                     case RoomMember.MEMBERSHIP_KICK:
                     case RoomMember.MEMBERSHIP_LEAVE:
                         state = 1;
                         break;
                     case RoomMember.MEMBERSHIP_INVITE:
                         state = 2;
                         break;
                     case RoomMember.MEMBERSHIP_JOIN:
                         state = 0;
                         break;
                     case RoomMember.MEMBERSHIP_BAN:
                         state = 3;
                         break;
                     default:
                         Logger.w("Unknow membership state. " + member.membership);
                 }
            }

            MemberHeader h = new MemberHeader(
                    member.getUserId(),
                    member.getName(),
                    member.getAvatarUrl(),
                    isMyself,
                    state, roomId);
            if (isMyself) {
                Logger.d("Myself as menmber. powerLevel " + h.getMemberPowerLevel());
                // Refreshes the power flag from the member data so invite() sees later promotions
                // or demotions.
                isMyselfHasPowerUser = h.getMemberPowerLevel() > 80;
            }
            list.add(h);
        }
        // A new list instance replaces the old one, so a list already posted to subscribers is not
        // changed by this rebuild. A new map is then built from it, keyed by user id.
        MembersList newList = new MembersList(list);
        Map<String, MemberHeader> newMap = new HashMap<>(newList.size());
        for (MemberHeader h :  newList) {
            newMap.put(h.id, h);
        }
        // The map is published before the list, so a reader whose emptiness check sees the new
        // list also finds the matching map. With duplicate ids the map keeps the last entry while
        // the list keeps both.
        membersMap = newMap;
        membersList = newList;
    }

    private RoomState getLatestRoomState() {
        Room r = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        // Assumes the SDK room exists, and returns null when it has no summary.
        RoomSummary s = r.getRoomSummary();
        return s == null ? null : s.getLatestRoomState();
    }

    private List<RoomMember> getLoadedMembers() {
        RoomState latestState = getLatestRoomState();
        // Only the members the SDK has loaded locally are returned, and an empty list when there
        // is no state.
        return latestState == null ? Collections.<RoomMember>emptyList() : latestState.getLoadedMembers();
    }

    /**
     * ASYNC mode runs this on a background thread. A request dropped because a fetch is already
     * pending returns with the room still registered and posts nothing, and the running fetch's
     * post answers it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(GoFetch event) {
        switch (event.type) {
            case  GoFetch.FETCH_MEMBERS:
                if (!synchronizerMembers.compareAndSet(false, true)) {
                    Logger.d("Get members list already pending");
                    return;
                }
                try {
                    getMembersSynchronous();

                    // also verify all devices
                    MtrxKeys.verifyDevices(getMembersIds());
                } finally {
                    // The flag is cleared even when the rebuild or device check throws, but then
                    // the room stays registered and no list is posted.
                    synchronizerMembers.set(false);
                }
                //... sent back the result
                EventBus.getDefault().unregister(this);
                // Unregistering before the post means this room does not receive its own result
                // list.
                EventBus.getDefault().post(membersList);
                break;
        }
    }

    @Override
    public int compareTo(MtrxRoom r) {

        //Get the lates event
        MtrxMessage lastEventToCompare = r.getLatestEvent();
        // This calls getLatestEvent on the other room, refreshing it, but uses this room's cached
        // values. For example, 1000 against 2000 gives -1, and a room with no event of any kind
        // counts as -1.
        long timestampToCompare = lastEventToCompare== null ? r.lastNotHandledEventTimestamp : lastEventToCompare.timestamp;
        long mTimestamp =  lastEvent == null ? this.lastNotHandledEventTimestamp : lastEvent.timestamp;
        if (mTimestamp < timestampToCompare)
            return  -1;
        if (mTimestamp == timestampToCompare)
            return 0;
        return 1;
    }
 }
