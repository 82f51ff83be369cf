// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.data;

/** The logged-in user. */
public class MyUser {
    public final String user_id;
    public MyUser(String userId) { user_id = userId; }
}
