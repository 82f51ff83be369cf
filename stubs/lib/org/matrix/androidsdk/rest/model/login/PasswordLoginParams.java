// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model.login;

public class PasswordLoginParams {
    public static final String LOGIN_TYPE_PASSWORD = "m.login.password";
    public String type = LOGIN_TYPE_PASSWORD;
    public String user;
    public String password;

    public void setUserIdentifier(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
