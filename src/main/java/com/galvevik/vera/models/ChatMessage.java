package com.galvevik.vera.models;

/**
 * One message of a chat thread, filled by Gson from the thread answer.
 */
public class ChatMessage {

    public String messageID;
    public String creationTimeStamp;
    public String messageContent;
    /**
     * Contains "sended" for a message the user sent, as for TextMessage.
     */
    public String messageStatus = "";
    /**
     * "IM" or "SMS".
     */
    public String eventType;
    public String remoteContactID;
    public String remoteLabel;

    public ChatMessage() {
    }
}
