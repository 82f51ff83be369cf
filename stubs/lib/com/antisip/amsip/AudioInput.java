package com.antisip.amsip;

import android.media.MediaRecorder;

/**
 * Stand-in for amsip's audio capture (com.antisip.amsip.AudioInput), which cannot be had here: the
 * native stack and its audio path are not served. It keeps the two flags the softphone engine sets
 * and reads; no audio is captured.
 */
public class AudioInput {
    /** Capture allowed (set by the engine once a call is answered). */
    public static boolean beready = false;
    /** The MediaRecorder audio source in use. */
    public static int mAudiomanager_audio_source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
}
