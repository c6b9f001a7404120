/*
 * Shows a video inside a caller-supplied FrameLayout using ExoPlayer and reports progress through
 * PlayerVideoListener. Each public initToPlay method releases any earlier player, builds a new
 * PlayerView and SimpleExoPlayer in the shared fields, optionally mutes, fires onPrepareVideo,
 * then hands off to a private play helper. The helpers detach the view from any parent, add it to
 * the frame, mostly build a progressive media source and prepare the player, then fire
 * onPlayVideo. The timed restart, the end-of-clip callback and the pause, start and release
 * methods all act on whichever player the fields hold at that moment.
 */
package com.alvatia.library.exo;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class ExoPlayerPresenterImpl {
    /**
     * Receives every status callback; each failure path calls it directly.
     */
    private final PlayerVideoListener mListener;
    /**
     * Container that each play helper adds videoSurfaceView to; a null frame makes every
     * initToPlay method report onFailedVideo and return.
     */
    private final FrameLayout mFrameLayout;
    private final Context mContext;
    /**
     * Replaced by each initToPlay call and re-added to the frame by each play helper.
     */
    private PlayerView videoSurfaceView;
    /**
     * Replaced by each initToPlay call; onReleasePlayer releases it but leaves the field pointing
     * at the released instance.
     */
    private SimpleExoPlayer mPlayer;
    /**
     * Set only by the four-argument constructor.
     */
    private Activity mActivity;
    /**
     * Runs the timed restart of initToPlayVideo(Uri, boolean, String); at most one is pending.
     */
    private final Handler mRestartHandler = new Handler(Looper.getMainLooper());


    public ExoPlayerPresenterImpl(Activity activity, Context context, FrameLayout frameLayout, PlayerVideoListener listener) {
        this.mActivity = activity;
        this.mContext = context;
        this.mFrameLayout = frameLayout;
        this.mListener = listener;
    }

    /**
     * Leaves mActivity null; the other fields are set as in the four-argument constructor.
     */
    public ExoPlayerPresenterImpl(Context context, FrameLayout frameLayout, PlayerVideoListener listener) {
        this.mContext = context;
        this.mFrameLayout = frameLayout;
        this.mListener = listener;
    }

    /**
     * Plays the uri as a local file path, looped, through playVideo(Uri). A null uri or frame
     * fires onFailedVideo before anything is released or built.
     */
    public void initToPlayVideo(final Uri uri, boolean withSound) {
        if (mFrameLayout == null || uri == null) {
            mListener.onFailedVideo();
            return;
        }

        // Each call builds a fresh view and player; the ones of an earlier call are released first.
        releasePrevious();
        videoSurfaceView = new PlayerView(mContext);
        videoSurfaceView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        mPlayer = new SimpleExoPlayer.Builder(mContext).build();

        // Volume is set to 0 only when withSound is false; otherwise the player keeps its default
        // volume. Both branches then attach the player, report onPrepareVideo and start playback.
        if (!withSound) {
            mPlayer.setVolume(0);
            videoSurfaceView.setUseController(false);
            videoSurfaceView.setPlayer(mPlayer);
            mListener.onPrepareVideo();
            playVideo(uri);
        } else {
            videoSurfaceView.setUseController(false);
            videoSurfaceView.setPlayer(mPlayer);
            mListener.onPrepareVideo();
            playVideo(uri);
        }
    }

    /**
     * Like the two-argument overload, but also registers a listener that cuts and restarts the
     * clip after duration seconds; a null or empty duration leaves it looping with no restart.
     */
    public void initToPlayVideo(final Uri uri, boolean withSound, String duration) {
        if (mFrameLayout == null || uri == null) {
            mListener.onFailedVideo();
            return;
        }

        releasePrevious();
        videoSurfaceView = new PlayerView(mContext);
        videoSurfaceView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);


        mPlayer = new SimpleExoPlayer.Builder(mContext).build();
        mPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    if (!TextUtils.isEmpty(duration)) {
                        try {
                            // A non-numeric duration such as "abc" makes parseLong throw
                            // NumberFormatException, an IllegalArgumentException, so it is caught
                            // below and no restart is scheduled.
                            long convertDuration = Long.parseLong(duration) * 1000;
                            // Every change into STATE_READY replaces the pending stop and restart,
                            // and the restart passes through READY again. The clip is therefore
                            // cut and replayed every duration seconds; "15" gives 15000 ms.
                            mRestartHandler.removeCallbacksAndMessages(null);
                            // The runnable reads mPlayer when it fires; releasePrevious and
                            // onReleasePlayer clear this handler, dropping any pending run.
                            mRestartHandler.postDelayed(() -> {
                                // stop() returns the player to idle so playVideo can prepare the
                                // same looping source again from position 0 on this player, which
                                // keeps this listener.
                                mPlayer.stop();
                                playVideo(uri);
                            }, convertDuration);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // Same volume rule as the two-argument overload: volume is 0 only when withSound is false.
        if (!withSound) {
            mPlayer.setVolume(0);
            videoSurfaceView.setUseController(false);
            videoSurfaceView.setPlayer(mPlayer);
            mListener.onPrepareVideo();
            playVideo(uri);
        } else {
            videoSurfaceView.setUseController(false);
            videoSurfaceView.setPlayer(mPlayer);
            mListener.onPrepareVideo();
            playVideo(uri);
        }
    }

    /**
     * isAdzan picks playVideoAdzan, which plays url once as a file path and reports its end, over
     * playVideo(String), which parses url as a Uri and loops it. A null or empty url fails before
     * anything is released.
     */
    public void initToPlayVideo(String url, boolean withSound, boolean isAdzan) {
        if (mFrameLayout == null || TextUtils.isEmpty(url)) {
            mListener.onFailedVideo();
            return;
        }

        releasePrevious();
        videoSurfaceView = new PlayerView(mContext);
        videoSurfaceView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        mPlayer = new SimpleExoPlayer.Builder(mContext).build();

        if (!withSound) {
            mPlayer.setVolume(0);

            videoSurfaceView.setUseController(false);
            videoSurfaceView.setPlayer(mPlayer);
            mListener.onPrepareVideo();
            if (isAdzan) {
                playVideoAdzan(url);
            } else {
                playVideo(url);
            }
        } else {
            videoSurfaceView.setUseController(false);
            videoSurfaceView.setPlayer(mPlayer);
            mListener.onPrepareVideo();
            if (isAdzan) {
                playVideoAdzan(url);
            } else {
                playVideo(url);
            }
        }
    }

    /**
     * Like initToPlayVideo(Uri, boolean) but ends in playAlarmVideo, which passes the uri to the
     * media source unchanged instead of rebuilding it as a file Uri.
     */
    public void initToPlayAlarmVideo(final Uri uri, boolean withSound) {
        if (mFrameLayout == null || uri == null) {
            mListener.onFailedVideo();
            return;
        }

        releasePrevious();
        videoSurfaceView = new PlayerView(mContext);
        videoSurfaceView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        mPlayer = new SimpleExoPlayer.Builder(mContext).build();

        if (!withSound) {
            mPlayer.setVolume(0);
            videoSurfaceView.setUseController(false);
            videoSurfaceView.setPlayer(mPlayer);
            mListener.onPrepareVideo();
            playAlarmVideo(uri);
        } else {
            videoSurfaceView.setUseController(false);
            videoSurfaceView.setPlayer(mPlayer);
            mListener.onPrepareVideo();
            playAlarmVideo(uri);
        }
    }

    /**
     * Same setup as initToPlayAlarmVideo, but ends in playAlarmVideoView, which builds and
     * prepares no media source of its own.
     */
    public void initToPlayAlarmVideoView(final Uri uri, boolean withSound) {
        if (mFrameLayout == null || uri == null) {
            mListener.onFailedVideo();
            return;
        }

        releasePrevious();
        videoSurfaceView = new PlayerView(mContext);
        videoSurfaceView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        mPlayer = new SimpleExoPlayer.Builder(mContext).build();

        if (!withSound) {
            mPlayer.setVolume(0);
            videoSurfaceView.setUseController(false);
            videoSurfaceView.setPlayer(mPlayer);
            mListener.onPrepareVideo();
            playAlarmVideoView(uri);
        } else {
            videoSurfaceView.setUseController(false);
            videoSurfaceView.setPlayer(mPlayer);
            mListener.onPrepareVideo();
            playAlarmVideoView(uri);
        }
    }

    /**
     * Expects an initToPlay method to have just set mPlayer and videoSurfaceView; if either is
     * null, onFailedVideo fires instead.
     */
    private void playVideo(Uri uri) {
        if (uri == null || mFrameLayout == null || mPlayer == null || videoSurfaceView == null) {
            mListener.onFailedVideo();
            return;
        }

        // Removing first lets the same view be re-added on a timed restart; addView throws if the
        // child still has a parent.
        removePlayer(videoSurfaceView);
        mFrameLayout.addView(videoSurfaceView);
        videoSurfaceView.requestFocus();
        videoSurfaceView.setPlayer(mPlayer);
        String path = uri.toString();
        Uri myUri = Uri.fromFile(new File(path));
        mPlayer.setPlayWhenReady(true);
        MediaSource videoSource = buildMediaSource(myUri);
        LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource);
        // The flags reset the position to 0 and keep the rest of the player state;
        // LoopingMediaSource repeats the clip with no end.
        mPlayer.prepare(loopingSource, true, false);
        // Fires once preparation is requested, not when the first frame is shown.
        mListener.onPlayVideo();
    }

    private void playAlarmVideo(Uri uri) {
        if (uri == null || mFrameLayout == null || mPlayer == null || videoSurfaceView == null) {
            mListener.onFailedVideo();
            return;
        }

        removePlayer(videoSurfaceView);
        mFrameLayout.addView(videoSurfaceView);
        videoSurfaceView.requestFocus();
        videoSurfaceView.setPlayer(mPlayer);
        mPlayer.setPlayWhenReady(true);
        // Unlike playVideo(Uri), the uri goes in as given, so any scheme it carries is kept.
        MediaSource videoSource = buildMediaSource(uri);
        LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource);
        mPlayer.prepare(loopingSource, true, false);
        mListener.onPlayVideo();
    }

    private void playAlarmVideoView(Uri uri) {
        if (uri == null || mFrameLayout == null || mPlayer == null || videoSurfaceView == null) {
            mListener.onFailedVideo();
            return;
        }

        removePlayer(videoSurfaceView);
        mFrameLayout.addView(videoSurfaceView);
        videoSurfaceView.requestFocus();

        videoSurfaceView.setPlayer(mPlayer);
        mPlayer.setPlayWhenReady(true);
        // REPEAT_MODE_ALL stands in for the LoopingMediaSource the other helpers build, acting on
        // whatever the player already holds.
        mPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        mListener.onPlayVideo();

    }

    /**
     * DefaultDataSourceFactory chooses file, asset, content or network reading from the uri's
     * scheme, and ProgressiveMediaSource reads single-container files such as MP4. A new factory
     * and bandwidth meter are built on every call.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext,
                        "android_wave_list"), bandwidthMeter);
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }

    /**
     * Same flow as playVideo(Uri), but the url is parsed as it stands, keeping its scheme;
     * prepare(source) resets both position and state.
     */
    private void playVideo(String url) {
        if (TextUtils.isEmpty(url) || mFrameLayout == null || mPlayer == null || videoSurfaceView == null) {
            mListener.onFailedVideo();
            return;
        }

        removePlayer(videoSurfaceView);
        mFrameLayout.addView(videoSurfaceView);
        videoSurfaceView.requestFocus();
        videoSurfaceView.setPlayer(mPlayer);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext,
                        "android_wave_list"), bandwidthMeter);
        ProgressiveMediaSource videoSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
        LoopingMediaSource loopingMediaSource = new LoopingMediaSource(videoSource);
        mPlayer.setPlayWhenReady(true);
        mPlayer.prepare(loopingMediaSource);
        mListener.onPlayVideo();
    }

    /**
     * Plays the file once, without looping, and reports when it finishes.
     */
    private void playVideoAdzan(String url) {
        if (TextUtils.isEmpty(url) || mFrameLayout == null || mPlayer == null || videoSurfaceView == null) {
            mListener.onFailedVideo();
            return;
        }

        removePlayer(videoSurfaceView);
        mFrameLayout.addView(videoSurfaceView);
        videoSurfaceView.requestFocus();
        videoSurfaceView.setPlayer(mPlayer);

        // url is taken as a file-system path, as in playVideo(Uri).
        Uri myUri = Uri.fromFile(new File(url));
        MediaSource contentMediaSource = buildMediaSource(myUri);

        mPlayer.setPlayWhenReady(true);
        mPlayer.prepare(contentMediaSource);

        // Added after prepare on the player built by the calling initToPlay method, so each player
        // carries one such listener until it is released.
        mPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Of the four player states, the outer test leaves only STATE_ENDED, so
                // onStopedVideo fires when the unlooped clip reaches its end.
                if (playbackState != Player.STATE_BUFFERING
                        && playbackState != Player.STATE_IDLE
                        && playbackState != Player.STATE_READY) {
                    if (playbackState == Player.STATE_ENDED) {
                        mListener.onStopedVideo();
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }
        });
        mListener.onPlayVideo();
    }

    /**
     * Releases the player of an earlier initToPlay call, with its pending restart, and takes its
     * view out of the frame.
     */
    private void releasePrevious() {
        // Runs before the player check so a pending timed restart is dropped even when no player
        // exists.
        mRestartHandler.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            mPlayer.release();
            removePlayer(videoSurfaceView);
        }
    }

    /**
     * Detaches the view from whatever parent holds it. No parent is a no-op, and a null view
     * throws NullPointerException inside the try, which is printed and ignored.
     */
    private void removePlayer(PlayerView playerView) {

        try {
            ViewGroup parent = (ViewGroup) playerView.getParent();
            if (parent == null) {
                return;
            }
            int index = parent.indexOfChild(playerView);
            if (index >= 0) {
                parent.removeViewAt(index);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases the player and drops its pending restart; an initToPlay call builds a new one.
     */
    public void onReleasePlayer() {
        // Mutes, stops and releases, then drops the restart and notifies. Any exception is printed
        // and swallowed, which can skip onRelaseVideo. The view stays in the frame until the next
        // initToPlay call removes it.
        try {
            if (mPlayer == null || mListener == null) {
                mListener.onFailedVideo();
                return;
            }
            mPlayer.setVolume(0);
            mPlayer.stop();
            mPlayer.release();
            mRestartHandler.removeCallbacksAndMessages(null);
            mListener.onRelaseVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pausePlayer() {
        try {
            if (mPlayer == null || mListener == null) {
                return;
            }
            // The change is posted to the main looper, so it runs after work already queued there;
            // the null checks happen now, but mPlayer is read only when the post runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                mPlayer.setPlayWhenReady(false);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startPlayer() {
        if (mPlayer == null || mListener == null) {
            return;
        }

        // Runs at once on the calling thread, unlike pausePlayer.
        mPlayer.setPlayWhenReady(true);


    }


    /**
     * onPrepareVideo fires after the view is bound to a new player, onPlayVideo after a helper
     * requests playback, onStopedVideo only at the end of a playVideoAdzan clip, onRelaseVideo
     * from onReleasePlayer, and onFailedVideo when a frame, uri, url or player is missing.
     */
    public interface PlayerVideoListener {
        void onPrepareVideo();

        void onPlayVideo();

        void onStopedVideo();

        void onRelaseVideo();

        void onFailedVideo();
    }

}
