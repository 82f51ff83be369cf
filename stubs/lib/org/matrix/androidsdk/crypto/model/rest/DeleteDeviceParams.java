// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.crypto.model.rest;

public class DeleteDeviceParams {
    public DeleteDeviceAuth auth;
}
