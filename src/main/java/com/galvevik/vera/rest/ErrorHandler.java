package com.galvevik.vera.rest;

/**
 * Base class to handle the RestAPI error responses
 */
public abstract class ErrorHandler{

    /**
     * Flag to indicate whether the caller is going to deal with the error handling
     */
    private boolean quiet = false;

    /**
     * Defaults to not quiet, which matches the field initializer.
     */
    public ErrorHandler() {
        this.quiet = false;
    }

    /**
     * Pass true when the caller handles errors itself.
     */
    public ErrorHandler(boolean quiet) {
        this.quiet = quiet;
    }

    public boolean isQuiet() {
        return quiet;
    }

    /**
     * Called when a particular error occurred in the request.
     *
     * @param ex The exception that was thrown
     */
    public void onError(Exception ex) {}
}
