package com.renleren.common.utils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.renleren.common.CFApp;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import de.greenrobot.event.EventBus;

/**
 * One process-wide audio player with a queue. A file not on disk is looked up by name among the
 * bundled assets. Every change of state is posted on the default EventBus as an
 * AudioPlayerNotification.
 */
public class AudioPlayer {

    private static final String TAG = CodeUtils.getTag(AudioPlayer.class);

    /** Posted when the player starts, pauses or stops. */
    public static class AudioPlayerNotification {
        public enum Status {PLAY, PAUSE, STOP}

        public final Status status;

        AudioPlayerNotification(Status status) {
            this.status = status;
        }

        public static void register(Object subscriber) {
            EventBus.getDefault().register(subscriber);
        }

        public static void unregister(Object subscriber) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    private static final Queue<File> queue = new ArrayDeque<>();
    private static MediaPlayer player;
    private static File current;

    protected AudioPlayer() {
    }

    /** Plays the file now when nothing is playing, else after the files already queued. */
    public static synchronized void queueFile(File file) {
        if (isPlaying()) queue.add(file);
        else play(file);
    }

    /** Resumes the file if it is the one loaded and paused, else plays it at once. */
    public static synchronized void playOrResumeFile(File file) {
        if (player != null && file.equals(current)) {
            if (!player.isPlaying()) {
                player.start();
                post(AudioPlayerNotification.Status.PLAY);
            }
        } else {
            play(file);
        }
    }

    /** Stops playing and empties the queue. */
    public static synchronized void stop() {
        queue.clear();
        release();
        post(AudioPlayerNotification.Status.STOP);
    }

    public static synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private static void play(File file) {
        release();
        current = file;
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        });
        try {
            if (file.exists()) {
                player.setDataSource(file.getPath());
            } else {
                AssetFileDescriptor fd = CFApp.getContext().getAssets().openFd(file.getName());
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            player.prepare();
            player.start();
            post(AudioPlayerNotification.Status.PLAY);
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + file, e);
            playNext();
        }
    }

    private static synchronized void playNext() {
        File next = queue.poll();
        if (next != null) {
            play(next);
        } else {
            release();
            post(AudioPlayerNotification.Status.STOP);
        }
    }

    private static void release() {
        if (player != null) player.release();
        player = null;
        current = null;
    }

    private static void post(AudioPlayerNotification.Status status) {
        EventBus.getDefault().post(new AudioPlayerNotification(status));
    }
}
