/*
 * Gson-filled model of one chat thread in the message history. It is exposed to history lists
 * through HistoryItemInterface, with threadID as identifier and creationTimeStamp as timestamp.
 */
package com.galvevik.vera.models;

public class TextMessage implements HistoryItemInterface{

    public String creationTimeStamp;
    public String threadID         = "";
    public String histType;
    public String messageStatus    = "";
    public String enterpriseName;
    public int messageCount;
    public int unreadMessageCount;
    public boolean deleteOnRead;
    public boolean notifySenderOnRead;
    public String smsChatType;
    public String eventType;
    public String smsCLI;
    public String messageContent;
    public boolean isMessageContextHexatext;
    public String internalAddressID;
    public String restUri;

    public Remote[] remotes;


    @Override
    public String getIdentifier() {
        return threadID;
    }

    @Override
    public String getTimeStamp() {
        return creationTimeStamp;
    }

    @Override
    public boolean getRead() {
        // A status containing "sended" counts as read whatever the unread count is. Any other
        // status is read only at zero unread, so 2 unread messages give false.
        return messageStatus.contains("sended") ? true : unreadMessageCount == 0;
    }

    public class Remote {
        public String remoteContactID;
        public String remoteID;
        public String label;
        public String restUriContact;
        public String smsNumber;
        public String remoteInternalAddressID;
        public String remoteSipUri;
        public String remoteLabel;
        public String remoteUrlPhoto;
    }
}
