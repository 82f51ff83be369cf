// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk;

import android.net.Uri;

import org.matrix.androidsdk.rest.model.login.Credentials;

/** Where the chat server is and who is logged in there. */
public class HomeServerConnectionConfig {
    private Uri homeServerUri;
    private Credentials credentials;

    public static class Builder {
        private final HomeServerConnectionConfig config = new HomeServerConnectionConfig();
        public Builder withHomeServerUri(Uri uri) { config.homeServerUri = uri; return this; }
        public HomeServerConnectionConfig build() { return config; }
    }

    public Uri getHomeServerUri() { return homeServerUri; }
    public String getHost() { return homeServerUri == null ? null : homeServerUri.getHost(); }
    public Credentials getCredentials() { return credentials; }
    public void setCredentials(Credentials credentials) { this.credentials = credentials; }
    public String token() { return credentials == null ? null : credentials.accessToken; }
}
