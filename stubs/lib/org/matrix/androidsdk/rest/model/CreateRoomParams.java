// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model;

import java.util.List;

/** What a new room is made with. roomAliasName is the alias localpart (the room gets "#name:server"). */
public class CreateRoomParams {
    public String name;
    public String topic;
    public String visibility;
    public String roomAliasName;
    public String preset;
    public List<String> invitedUserIds;
    public Boolean isDirect;
    public String algorithm;
    public String historyVisibility;

    public void addCryptoAlgorithm(String algorithm) { this.algorithm = algorithm; }
    public void setHistoryVisibility(String historyVisibility) { this.historyVisibility = historyVisibility; }
}
