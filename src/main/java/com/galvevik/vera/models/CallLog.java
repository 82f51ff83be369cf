package com.galvevik.vera.models;

/**
 * One entry of the call history, filled by Gson from a CallLogs page.
 */
public class CallLog implements HistoryItemInterface {

    public String callHistoryId = "";
    public String restUri;
    /**
     * ISO-8601 time of the call.
     */
    public String timestamp;
    /**
     * "I" incoming, "O" outgoing.
     */
    public String direction;
    public boolean missed;
    public boolean read = true;
    public int durationSecond;
    public String remoteLabel;
    public String remoteNumber;
    public String callbackNumber;
    public String restUriContact;
    public String remoteUrlPhoto;

    public CallLog() {
    }

    @Override
    public String getIdentifier() {
        return callHistoryId;
    }

    @Override
    public String getTimeStamp() {
        return timestamp;
    }

    @Override
    public boolean getRead() {
        return read;
    }
}
