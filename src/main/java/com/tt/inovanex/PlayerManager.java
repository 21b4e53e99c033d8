/*
 * Keeps one ExoPlayer, built by the first startExoPlayer and reused for later URLs, and forwards
 * its state changes to the last PlayerListener passed in; the other player calls check for it
 * first. The recorder copies the last started URL to a file on its own thread, sharing the
 * volatile recorderOn flag with callers and posting its listener calls to the main thread.
 */
package com.tt.inovanex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.tt.inovanex.interfaces.MediaRecorderListener;
import com.tt.inovanex.interfaces.PlayerListener;
import com.tt.inovanex.utils.NetworkUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * One ExoPlayer for the whole app, playing the station's stream, and a recorder that writes the
 * stream being played to a file. Listener calls follow the player's own state changes.
 */
public class PlayerManager {
    private static final String TAG = "PlayerManager";
    private static PlayerManager instance;

    private SimpleExoPlayer exoPlayer;
    private PlayerListener playerListener;
    private String url;
    /**
     * Volatile because the main thread clears it while the copy loop reads it on the recording
     * thread.
     */
    private volatile boolean recorderOn;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized PlayerManager getInstance() {
        if (instance == null)
            instance = new PlayerManager();
        return instance;
    }

    /**
     * Added once, when the player is built; playerListener is read at each event, so a new
     * listener given to startExoPlayer takes over.
     */
    private final Player.Listener exoListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying)
                playerListener.onStartPlaying();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (!playWhenReady)
                playerListener.onPlayerPause();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // An error also ends in STATE_IDLE; the error check keeps it from reporting a stop as
            // well as onPlayerError.
            if (state == Player.STATE_IDLE && exoPlayer.getPlayerError() == null)
                playerListener.onPlayerStop();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "onPlayerError", error);
            playerListener.onPlayerError();
        }
    };

    public void startExoPlayer(Context context, String url, PlayerListener listener) {
        this.url = url;
        this.playerListener = listener;
        // Later calls swap the media item on the same player, which keeps this listener.
        if (exoPlayer == null) {
            exoPlayer = new SimpleExoPlayer.Builder(context).build();
            exoPlayer.addListener(exoListener);
        }
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    public void pauseExoPlayer() {
        if (exoPlayer != null)
            exoPlayer.setPlayWhenReady(false);
    }

    public void stopExoPlayer() {
        if (exoPlayer != null)
            exoPlayer.stop();
    }

    /**
     * Set to play and playing or buffering: a pause pressed while the stream refills its buffer
     * still pauses.
     */
    public boolean isExoPlayerPlaying() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady()
                && (exoPlayer.getPlaybackState() == Player.STATE_READY || exoPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    /**
     * Plays again after a lost connection, once there is one.
     */
    public void resumeExoPlayerWhenNetConnectionAvailable(Context context) {
        if (exoPlayer != null && NetworkUtils.getConnectivityStatusInt(context) != 0) {
            // After an error or stop the player rests in STATE_IDLE and plays only once prepared
            // again; otherwise setPlayWhenReady alone resumes.
            if (exoPlayer.getPlaybackState() == Player.STATE_IDLE)
                exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Copies the stream being played to path until stopMediaRecorder; the listener hears of the
     * start, the stop, or an error opening the stream or the file.
     */
    public void startMediaRecorder(final String path, final MediaRecorderListener listener) {
        // A start while recording is ignored; the flag is set before the thread starts, so an
        // immediate second call returns here.
        if (recorderOn)
            return;
        recorderOn = true;
        // Taken now, so a later startExoPlayer with another URL doesn't change what this recording
        // reads.
        final String streamUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A connection of its own, apart from the player's; the stream and the file close
                // on every exit from the block.
                try (InputStream input = new URL(streamUrl).openStream();
                     OutputStream output = new FileOutputStream(path)) {
                    // Reported only once both opened, so a failure to open gives onRecordingError
                    // alone.
                    notify(listener, true);
                    byte[] buffer = new byte[4096];
                    int count;
                    // The flag is checked between reads, so a stop takes effect once the current
                    // read returns; end of stream also ends the loop.
                    while (recorderOn && (count = input.read(buffer)) != -1)
                        output.write(buffer, 0, count);
                    notify(listener, false);
                } catch (Exception e) {
                    Log.e(TAG, "Recording failed", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRecordingError();
                        }
                    });
                }
                // Cleared on every exit, so isMediaRecorderOn turns false after end of stream or
                // an error too.
                recorderOn = false;
            }

            private void notify(final MediaRecorderListener listener, final boolean start) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (start)
                            listener.onRecordingStart();
                        else
                            listener.onRecordingStop();
                    }
                });
            }
        }).start();
    }

    public void stopMediaRecorder() {
        recorderOn = false;
    }

    public boolean isMediaRecorderOn() {
        return recorderOn;
    }
}
