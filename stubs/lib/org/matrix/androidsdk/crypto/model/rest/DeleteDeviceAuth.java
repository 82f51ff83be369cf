// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.model.rest;

/** Interactive authentication of a device deletion (type m.login.password). */
public class DeleteDeviceAuth {
    public String session;
    public String type;
    public String user;
    public String password;
}
