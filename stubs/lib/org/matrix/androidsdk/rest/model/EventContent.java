// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.rest.model;

/** Content of a member event. */
public class EventContent {
    public String membership;
}
