/*
 * Small replacement for MediaPlayer-Extended's VideoView: Android's own android.widget.VideoView
 * (and its MediaPlayer) that also takes a MediaSource and a playback speed. Inflatable from a
 * layout.
 */
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

/**
 * Plays a MediaSource; the speed set with setPlaybackSpeed applies from the next prepare on.
 */
public class VideoView extends android.widget.VideoView {
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private float playbackSpeed = 1.0f;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPreparedListener(mp -> {
            if (playbackSpeed != 1.0f) {
                mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(playbackSpeed));
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    /**
     * Plays source's Uri; null clears the video.
     */
    public void setVideoSource(MediaSource source) {
        setVideoURI(source == null ? null : source.getUri());
    }

    /**
     * 1.0 is normal speed.
     */
    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
    }
}
