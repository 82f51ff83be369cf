/*
 * Records the HTTP status of a failed authentication, both in the message and through
 * getReasonCode.
 */
package com.galvevik.vera.rest;

/**
 * Exception thrown when authentication failed
 */
public class AuthenticationException extends Exception {
    private final int reasonCode;
    public String cookie;

    public AuthenticationException(int statusCode) {
        super("Authentication failed: " + statusCode);
        this.reasonCode = statusCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
