package com.galvevik.vera.core;

/**
 * Sends one request at a time: a request runs at once when none is in progress, then the buffer
 * blocks until unBlock() (the answer arrived or the screen paused). While blocked only the latest
 * request is kept; it runs on unBlock().
 */
public class RequestBlockBuffer {

    public interface Call {
        void call();
    }

    private boolean blocked = false;
    private Call pending = null;

    public RequestBlockBuffer() {
    }

    public void queueRequest(Call request) {
        synchronized (this) {
            if (blocked) {
                pending = request;
                return;
            }
            blocked = true;
        }
        request.call();
    }

    public void unBlock() {
        Call next;
        synchronized (this) {
            next = pending;
            pending = null;
            blocked = next != null;
        }
        if (next != null) {
            next.call();
        }
    }
}
