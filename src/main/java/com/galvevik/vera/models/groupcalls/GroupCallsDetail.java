package com.galvevik.vera.models.groupcalls;

/**
 * One call to a group the user belongs to.
 */
public class GroupCallsDetail {

    public String remoteNumberE164;
    public String remoteNumber;
    public String remoteLabel;
    public String groupAddressNumber;
    public String groupLabel;
    /**
     * ISO-8601 time of the call.
     */
    public String timestamp;
    public boolean missed;
    /**
     * Who answered, when someone did.
     */
    public String answeredBy;
    public int durationSecond;
}
