package com.galvevik.vera.rest;

/**
 * Rest Callback with connection/authentication errors
 */
public abstract class AuthenticationCallback extends ErrorHandler {

    /**
     * Called when the authentication is successful
     *
     * @param cookie The session cookie to be used for all subsequent requests
     * @param response The response to decode
     */
    void onSuccess(String cookie, String response) {}
}
