package com.galvevik.vera.core.mtrx;

import android.media.MediaPlayer;

import com.galvevik.vera.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays the audio messages of a room, one at a time. The progress of the playing file is posted
 * as ChangingEvent (tagged with the row id given to play), its duration as MediaData once it is
 * prepared, and ResetMedia when it ends or is stopped.
 */
public class MtrxMediaPlayer {

    /** Position of the playing file, in ms; id is the row id given to play. */
    public static class ChangingEvent {
        private final long id;
        private final int duration;
        private final int position;

        ChangingEvent(long id, int duration, int position) {
            this.id = id;
            this.duration = duration;
            this.position = position;
        }

        public long getId() { return id; }
        public int getDuration() { return duration; }
        public int getPosition() { return position; }
    }

    /** Duration in ms of the file just prepared. */
    public static class MediaData {
        private final int duration;

        MediaData(int duration) {
            this.duration = duration;
        }

        public int getDuration() { return duration; }
    }

    /** The playback ended or was stopped. */
    public static class ResetMedia {
    }

    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Observer observer = null;
    private long currentId = 0;

    public void play(String filePath, long rowId) {
        Logger.d("Play " + filePath + " row " + rowId);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        stopObserver();
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            currentId = rowId;
            mediaPlayer.setOnCompletionListener(mp -> {
                stopObserver();
                EventBus.getDefault().post(new ChangingEvent(currentId, mp.getDuration(), mp.getDuration()));
                EventBus.getDefault().post(new ResetMedia());
            });
            EventBus.getDefault().post(new MediaData(mediaPlayer.getDuration()));
            mediaPlayer.start();
            observer = new Observer();
            new Thread(observer).start();
        } catch (Exception e) {
            Logger.w("Cannot play " + filePath, e);
            EventBus.getDefault().post(new ResetMedia());
        }
    }

    /** Stops the playing file; ResetMedia is posted only when a file was playing. */
    public void stop() {
        stopObserver();
        boolean wasPlaying = false;
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    wasPlaying = true;
                }
            } catch (IllegalStateException e) {
                Logger.w("Stop media " + e.getMessage());
            }
        }
        if (wasPlaying) {
            EventBus.getDefault().post(new ResetMedia());
        }
    }

    /** Stops and releases the player; a later play makes a new one. */
    public void destroy() {
        stopObserver();
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Logger.w("Destroy media " + e.getMessage());
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void seekTo(int ms) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(ms);
            } catch (IllegalStateException e) {
                Logger.w("Seek media " + e.getMessage());
            }
        }
    }

    private void stopObserver() {
        if (observer != null) {
            observer.stop();
            observer = null;
        }
    }

    /** Posts the position of the playing file every 100 ms. */
    private class Observer implements Runnable {
        private final AtomicBoolean stop = new AtomicBoolean(false);

        void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while (!stop.get()) {
                try {
                    MediaPlayer mp = mediaPlayer;
                    if (mp != null && mp.isPlaying()) {
                        EventBus.getDefault().post(new ChangingEvent(currentId, mp.getDuration(), mp.getCurrentPosition()));
                    }
                    Thread.sleep(100);
                } catch (Exception e) {
                    Logger.d("Media observer " + e.getMessage());
                    return;
                }
            }
        }
    }
}
