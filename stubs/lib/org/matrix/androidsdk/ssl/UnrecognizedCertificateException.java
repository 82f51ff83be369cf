// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.ssl;

public class UnrecognizedCertificateException extends Exception {
    public UnrecognizedCertificateException(String message) { super(message); }
}
