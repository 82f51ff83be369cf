/*
 * Wraps a failed request with its HTTP status and an istra code and phrase taken from the error
 * body. Accessors never return null for the istra fields; values that are missing or unparsable
 * become empty strings.
 */
package com.galvevik.vera.rest;

import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class GenericException extends Exception {
    private final int reasonCode;
    private final String istraReasonCode;
    private final String istraReasonPhrase;

    /**
     * Fixes the status at 500 and stores the whole response, unparsed, as the istra reason code,
     * leaving the phrase empty.
     */
    public GenericException(String jsonResponse) {
        super("Request Failed http status code 500");
        reasonCode = 500;
        istraReasonCode = jsonResponse;
        istraReasonPhrase = "";
    }

    public GenericException(int statusCode, String additional) {
        super("Request Failed http status code: " + statusCode);
        String errorCode = "";
        String errorMessage = "";
        this.reasonCode = statusCode;
        // With no body both istra fields are set to empty, and the method returns early, before
        // anything is logged or parsed.
        if (additional == null) {
            this.istraReasonCode = "";
            this.istraReasonPhrase = "";
            return;
        }

        Logger.w("Format istra error http status code " + statusCode + " additional: " + additional);
        try {
            if (additional != null) {

                final Gson gson = new Gson();
                IstraException istraException = gson.fromJson(additional, IstraException.class);


                // extendedCode takes priority over code, so {"code":"A","extendedCode":"B"} gives
                // "B".
                if (istraException != null && istraException.extendedCode != null) {
                    errorCode = istraException.extendedCode;
                } else if (istraException != null && istraException.code != null) {
                    errorCode = istraException.code;
                }

                if (istraException != null && istraException.message != null) {
                    errorMessage = istraException.message;
                }
            }
        } catch (JsonSyntaxException e) {
            //default initialized values
        }
        // If the JSON is malformed, the JsonSyntaxException is swallowed and both fields keep
        // their empty defaults.
        this.istraReasonCode = errorCode;
        this.istraReasonPhrase = errorMessage;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public String getIstraReasonCode() {
        return istraReasonCode;
    }

    public String getIstraReasonPhrase() {
        return istraReasonPhrase;
    }

    /**
     * Gson maps body keys onto these fields by name. Only code, extendedCode and message are read.
     */
    private class IstraException {
        String code = null;
        String firstMessage = null;
        String exceptionId = null;
        String extendedCode = null;
        String message = null;

        IstraException() {
        }
    }
}
