/*
 * A checked exception that wraps another exception, available through getInnerException; the
 * superclass gets no message or cause.
 */
package com.galvevik.vera.rest;

public class UserProfileException extends Exception {

    private Exception innerException;

    public UserProfileException(Exception innerException) {
        super();
        this.innerException = innerException;
    }

    public Exception getInnerException() {
        return this.innerException;
    }
}
