// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model.message;

import com.google.gson.annotations.SerializedName;

/** Content of an m.room.message event. */
public class Message {
    public static final String MSGTYPE_TEXT = "m.text";
    public static final String MSGTYPE_EMOTE = "m.emote";
    public static final String MSGTYPE_NOTICE = "m.notice";
    public static final String MSGTYPE_IMAGE = "m.image";
    public static final String MSGTYPE_AUDIO = "m.audio";
    public static final String MSGTYPE_FILE = "m.file";
    public static final String MSGTYPE_VIDEO = "m.video";

    public String msgtype;
    public String body;
    public String format;
    @SerializedName("formatted_body") public String formatted_body;
}
