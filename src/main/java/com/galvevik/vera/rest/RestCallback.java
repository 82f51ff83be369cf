package com.galvevik.vera.rest;

import java.io.Reader;

public abstract class RestCallback extends ErrorHandler {

    /**
     * Called when the call is successful
     *
     * @param response The reader in response to decode
     */
    public void onSuccess(Reader response) {}

    public RestCallback(final boolean quiet) {
        super(quiet);
    }

    public RestCallback() {
        super();
    }

    /**
     * Failures are ignored unless a subclass overrides this method.
     */
    @Override
    public void onError(final Exception ex) {
        // nop
    }
}
