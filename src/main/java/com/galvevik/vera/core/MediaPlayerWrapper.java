/*
 * Plays audio URIs through one long-lived MediaPlayer. Playing the same URI again seeks and
 * resumes without re-preparing it. Each playAudio call replaces the previous MediaObserver with a
 * new polling thread that, while audio plays, posts a ChangingEvent with the current position and
 * id every 20 ms. Completion stops the observer and posts CompleteAudioPlaying. PauseAudioPlaying
 * events are received only after subscribe(), and unSubscribe() unregisters, pauses and stops the
 * observer.
 */
package com.galvevik.vera.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.galvevik.vera.models.voicemail.VoicemailDetail;
import com.galvevik.vera.utils.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class help to play audio on android.
 * Use instead of using directly Audio manager on activity.
 *
 */

public class MediaPlayerWrapper {

    /**
     * Copied into every ChangingEvent; it changes only when a new file is prepared, not when the
     * same file resumes.
     */
    private String mCurrentId = null;
    private MediaPlayer mMediaPlayer;
    private MediaObserver observer = null;
    /**
     * Compared by equals in playAudio to decide between resuming and reloading; null forces a
     * reload.
     */
    private Uri mCurrentPlayingFile = null;


    public MediaPlayerWrapper() {
        mMediaPlayer = new MediaPlayer();
    }

    public void subscribe() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unSubscribe() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The player is paused, not released, so a later playAudio can still resume it.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        if (observer != null) {
            observer.stop();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    /**
     * After this, the next playAudio resets and prepares the source again, even for the same URI.
     */
    public void resetCurrentPlayingFile() {
        mCurrentPlayingFile = null;
    }

    /**
     * Start playing an audio file, also used for Voicemail
     *
     * @param context      Context
     * @param file         File to start
     * @param isVoiceMail  Set true if this file is a voice mail one
     * @param id           Id used to passed id while it's playing event (Progress bar)
     * @param currentSeek  Set current seek to pass to the mediaPlayer. (Progress bar)
     */
    public void playAudio(Context context, Uri file, boolean isVoiceMail, String id, int currentSeek){
        try {
            // The old observer thread is told to stop before a new one starts, so only one thread
            // polls the player.
            if (observer != null) {
                observer.stop();
            }
            observer = new MediaObserver();
            (new Thread(observer)).start();

            // Same URI: seek to currentSeek and resume. The completion listener and mCurrentId
            // from the earlier load stay in place.
            if(file.equals(mCurrentPlayingFile)){
                mMediaPlayer.seekTo(currentSeek);
                mMediaPlayer.start();
            } else {
                mMediaPlayer.reset();
                // Cleared until prepare succeeds; if an IOException is thrown, it stays null and
                // the next call reloads the file.
                mCurrentPlayingFile = null;
                mMediaPlayer.setDataSource(context,file);

                if(isVoiceMail) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }

                // prepare() is synchronous and blocks the calling thread until the source is
                // ready.
                mMediaPlayer.prepare();
                mMediaPlayer.seekTo(currentSeek);
                mMediaPlayer.start();
                mCurrentId = id;
                mCurrentPlayingFile = file;

                // The completion listener is installed only on the reload path, and it stops
                // whichever observer is current when playback ends.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        observer.stop();
                        Logger.d("Play done ? " + !mp.isPlaying());
                        EventBus.getDefault().post(new CompleteAudioPlaying());
                    }
                });
            }
        } catch (IOException e) {
            Logger.e("IO Mesage", e);
        }
    }

    /**
     * Play AudioFIle for Voice Mail
     */
    public void playVoiceMail(VoicemailDetail.PlayMessage playMsg, boolean isVoiceMail){
        Uri fileUri = Uri.fromFile(playMsg.file);
        // Always passes true for isVoiceMail, so voicemail plays on the voice-call stream.
        playAudio(playMsg.context.get(),fileUri, true, playMsg.id, playMsg.seekToMilliseconds);
    }

    /**
     * Delivered on the main thread; it acts only while audio is playing and also stops the polling
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PauseAudioPlaying event) {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            observer.stop();
        }
    }

    /**
     * Class to use for complete msg
     */
    public static class CompleteAudioPlaying {
    }

    /**
     * Receive Pause Event
     */
    public static class PauseAudioPlaying {
    }

    /**
     * Polling thread that runs until stop() sets the flag. It posts only when the player is
     * playing and some subscriber is registered for ChangingEvent.
     */
    private class MediaObserver implements Runnable {
        private AtomicBoolean stop = new AtomicBoolean(false);
        public void stop() {
            stop.set(true);
        }
        @Override
        public void run() {
            while (!stop.get()) {
                try {
                    if(mMediaPlayer.isPlaying()) {
                        ChangingEvent event = new ChangingEvent(mMediaPlayer.getCurrentPosition(), mCurrentId);
                        if (EventBus.getDefault().hasSubscriberForEvent(ChangingEvent.class)) {
                            EventBus.getDefault().post(event);
                        }
                    }
                    // A 20 ms sleep gives about 50 position updates per second.
                    Thread.sleep(20);
                } catch (Exception e) {
                    Logger.e("Exception on stop get. " + e);
                }
            }
        }
    }

    /**
     * Inner, not static, class carrying the playback position in milliseconds and the id passed to
     * playAudio.
     */
    public class ChangingEvent {
        private int position;
        private String id;
        public ChangingEvent(int position, String id){
            this.position = position;
            this.id = id;
        }

        public int getPosition() {
            return position;
        }

        public String getId() {
            return id;
        }
    }
}
