/*
 * Wraps one MediaPlayer for StreamService and tracks three flags: whether the url was accepted as
 * a data source, whether preparation has finished, and whether the player was released. With these
 * flags, prepareAsync, stop, isPlaying and the posted error check act only in a state the flags
 * allow.
 */
package com.seltelor.streammediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one StreamInfo with android.media.MediaPlayer for StreamService. Errors go to the
 * service's onError; a url the player refuses is reported the same way, after prepareAsync.
 */
public class StreamPlayer {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final StreamService service;
    /**
     * Stays false when setDataSource throws, and prepareAsync then posts an error instead of
     * preparing.
     */
    private boolean dataSourceSet;
    /**
     * Set by the prepared callback and cleared by an error or by stop, so stop and isPlaying reach
     * the player only while it is true.
     */
    private boolean prepared;
    private boolean released;

    public StreamPlayer(StreamService service, StreamInfo streamInfo) {
        this.service = service;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Dropping the prepared state here makes a later stop skip MediaPlayer.stop on the
                // failed player.
                prepared = false;
                return StreamPlayer.this.service.onError(mp, what, extra);
            }
        });
        try {
            mediaPlayer.setDataSource(streamInfo.getUrl());
            dataSourceSet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        // The caller's listener is wrapped so that prepared is set before the caller hears of it,
        // which means this must be called before prepareAsync.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                listener.onPrepared(mp);
            }
        });
    }

    public void prepareAsync() {
        if (dataSourceSet) {
            mediaPlayer.prepareAsync();
            return;
        }
        // Reported after the caller has finished starting, as MediaPlayer reports its own errors.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A release that happens before this runs skips the report, so onError is not told
                // about a player already released.
                if (!released)
                    service.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        });
    }

    public void start() {
        mediaPlayer.start();
    }

    public void stop() {
        if (prepared)
            mediaPlayer.stop();
        prepared = false;
    }

    public void release() {
        released = true;
        mediaPlayer.release();
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }
}
