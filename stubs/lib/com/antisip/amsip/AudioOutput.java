package com.antisip.amsip;

/**
 * Stand-in for amsip's audio playback (com.antisip.amsip.AudioOutput), which cannot be had here:
 * the native stack and its audio path are not served. It keeps the flag the softphone engine sets;
 * no audio is played.
 */
public class AudioOutput {
    /** Playback allowed (set by the engine once a call is answered). */
    public static boolean beready = false;
}
