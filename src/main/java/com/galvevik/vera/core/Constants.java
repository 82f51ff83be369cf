/*
 * Declares the string key for a custom-popup kill request.
 */
package com.galvevik.vera.core;

public class Constants {
    public static final String CUSTOM_POPUP_KILL_REQUEST = "com.galvevik.myistra.kill_custom_popup";

}
