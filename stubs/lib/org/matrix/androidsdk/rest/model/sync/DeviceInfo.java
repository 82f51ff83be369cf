// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model.sync;

/** One device (login) of the user, as the server lists it. */
public class DeviceInfo {
    public String user_id;
    public String device_id;
    public String display_name;
    public long last_seen_ts;
    public String last_seen_ip;
}
