// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/** A member of a room, from its m.room.member state event. */
public class RoomMember {
    public static final String MEMBERSHIP_JOIN = "join";
    public static final String MEMBERSHIP_INVITE = "invite";
    public static final String MEMBERSHIP_LEAVE = "leave";
    public static final String MEMBERSHIP_BAN = "ban";
    public static final String MEMBERSHIP_KICK = "kick";

    public String membership;
    public String displayname;
    @SerializedName("avatar_url") public String avatarUrl;
    private transient String userId;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getName() { return displayname != null ? displayname : userId; }
    public String getAvatarUrl() { return avatarUrl; }
}
