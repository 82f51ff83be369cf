package com.antisip.amsip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

/**
 * Stand-in for amsip's per-device audio settings (com.antisip.amsip.AudioCompatibility), which
 * cannot be had here. It gives the standard Android values for in-call audio: voice-call stream,
 * communication mode, voice-communication source for the earpiece and the microphone for the
 * speaker.
 */
public class AudioCompatibility {
    public static int mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
    public static int mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
    public static int mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
    public static int mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    public static int mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.MIC;

    private static final int[] sRates = {8000, 16000, 32000, 44100, 48000};

    public static void configureAudioManagerMode(Context context) {
        mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
        mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
    }

    public static void configureAudioManagerStreamType() {
        mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
    }

    public static void configureAudioRecordAudioSource() {
        AudioInput.mAudiomanager_audio_source = mAudiomanager_audio_source_internal;
    }

    /** The wanted rate when it is a standard one, else 16000. */
    public static int getRate(int wanted) {
        for (int rate : sRates) {
            if (rate == wanted) return wanted;
        }
        return 16000;
    }
}
