/*
 * Shows a floating caller window with either a photo card or a looping video for a phone number.
 * The constructor saves the ringer mode and the ring and media volumes, then changes the media
 * volume; dismiss restores them and stops the video. Creating the view inflates the layout, looks
 * the caller up in Database and shows the photo or the video section. Video loads as a
 * MediaSource, falls back to URL playback on error and starts one second after loading. The static
 * showDummyFloatingWindow methods build a widget, pick a position from the XY helpers and show it.
 */
package com.alvatia.library.notiflistener.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.selletec.floatingwindows.service.FloatingWindowController;
import com.selletec.floatingwindows.service.FloatingWindowView;
import com.alvatia.library.R;
import com.alvatia.library.db.Constant;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.db.Database;
import com.alvatia.library.util.Util;
import com.alvatia.library.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.VideoView;

/**
 * Floating window that shows a caller's photo or looping video. Building it changes the media
 * stream volume. The first dismiss restores ringer mode and volumes.
 */
public class VodeoToneWidget extends FloatingWindowView {

    /**
     * Static holders for the window most recently built by showDummyFloatingWindow; each call
     * overwrites both.
     */
    private static VodeoToneWidget view;
    private static FloatingWindowController fwc;
    private final String TAG = VodeoToneWidget.class.getSimpleName();



    private final AudioManager mAudioManager;
    private final boolean isIncoming;
    private final boolean isPhonestate;
    /**
     * Snapshot taken in the constructor and never updated; dismiss restores from it, and
     * validateRingMode decides by the saved ringer mode, not the live one.
     */
    private final int mCurrentRingerMode;
    private final int mCurrentMusicVolume;
    private final int mCurrentRingerVolume;
    /**
     * Media volume index applied when not previewing and the ring volume was above zero.
     */
    private final int mRequiredVolume = 20;
    /**
     * Set when the constructor changes the volumes, cleared when dismiss puts them back.
     */
    boolean wasPlayed;

    /**
     * Read once when the instance is built; index 0 is used as the screen width by every size and
     * position calculation here.
     */
    private final int[] screen = Util.getScreenSize(getContext());
    /**
     * Default window width as a fraction of screen width, used by onCreateView, getXY and getYX.
     */
    private final double maxWidthScale = 0.8;
    private boolean mIsOwnAlarm = false;

    //Caller VIEW
    private CircleImageView ivUser;
    private TextView tvName, tvPhone, tvProfile, tvVideoName, tvVideoPhone;
    private View photoStatusLayout;
    private final boolean isPreview;
    TextView tvStatus;
    private View videoStatusLayout;
    private FrameLayout frameLayout;
    private ConstraintLayout constraintLayout;
    private ImageButton btnLike, btnReport;
    private ContactItem own;
    private String url;
    private Uri uri;
    private ImageView ivCloseStatus;
    SharedPreferences sharedPreferences;

    private final String msisdn;

    VideoView mVideoView;

    MediaSource mMediaSource;


    /**
     * Only requirementId is checked for null; its value is not stored. Example: ring volume 5 and
     * not previewing sets media volume to 20; previewing writes the saved media volume back
     * unchanged; ring volume 0 sets media volume to 0 in either case.
     */
    public VodeoToneWidget(Context context, String requirementId, String msisdn, boolean isPhonestate, boolean isIncoming, boolean isPreview) {
        super(context);

        if (requirementId == null) {
            throw new NullPointerException("requirementId can't be null");
        }
        this.msisdn = msisdn;
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        this.isIncoming = isIncoming;
        this.isPhonestate = isPhonestate;
        this.isPreview = isPreview;


        mCurrentRingerMode = mAudioManager.getRingerMode();
        mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentRingerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

        if (mCurrentRingerVolume > 0) {
            // Use the default media volume unless previewing.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, isPreview ? mCurrentMusicVolume : mRequiredVolume, 0);
        } else {
            // The ringer is silent, so mute the media stream as well.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        wasPlayed = true;
    }


    /**
     * Same audio handling as the six-argument constructor, additionally recording mIsOwnAlarm.
     */
    public VodeoToneWidget(Context context, String requirementId, String msisdn, boolean mIsOwnAlarm, boolean isPhonestate, boolean isIncoming, boolean isPreview) {
        super(context);

        if (requirementId == null) {
            throw new NullPointerException("requirementId can't be null");
        }
        this.msisdn = msisdn;
        this.mIsOwnAlarm = mIsOwnAlarm;
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        this.isIncoming = isIncoming;
        this.isPhonestate = isPhonestate;
        this.isPreview = isPreview;


        mCurrentRingerMode = mAudioManager.getRingerMode();
        mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentRingerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

        if (mCurrentRingerVolume > 0) {
            // Use the default media volume unless previewing.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, isPreview ? mCurrentMusicVolume : mRequiredVolume, 0);
        } else {
            // The ringer is silent, so mute the media stream as well.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        wasPlayed = true;
    }

    /**
     * wasPlayed is cleared before restoring, so a second dismiss restores nothing.
     */
    private void resetCurrentRingerMode() {
        if (wasPlayed) {
            wasPlayed = false;
            // If setRingerMode throws, for example a SecurityException when the change would
            // toggle Do Not Disturb without notification policy access, the exception is printed
            // and the two volume restores after it are skipped.
            try {
                mAudioManager.setRingerMode(mCurrentRingerMode);
                mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mCurrentRingerVolume, 0);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVolume, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dismiss() {
        // Audio is restored before the video is stopped. Setting mVideoView to null makes the
        // pending one-second start and volume callbacks skip their work.
        resetCurrentRingerMode();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.setVideoSource(null);
            mVideoView = null;
        }

        super.dismiss();

    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        // Inflated without a parent, so the width and height are set explicitly below.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.incoming_view, null, false);


        TextView like = view.findViewById(R.id.tvQtyLike);
        TextView report = view.findViewById(R.id.tvQtyReport);
        frameLayout = view.findViewById(R.id.iv_video_big);
        constraintLayout = view.findViewById(R.id.constraintLayout);

        like.setText("Like");
        report.setText("Report");

        // Example: a 1080 px wide screen gives a window 864 px wide, with its height wrapping its
        // content.
        int width = (int) (screen[0] * maxWidthScale);
        view.setLayoutParams(new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        photoStatusLayout = view.findViewById(R.id.layout_photo_status);
        videoStatusLayout = view.findViewById(R.id.layout_video_status);

        tvName = view.findViewById(R.id.tv_name);
        tvPhone = view.findViewById(R.id.tv_phone);
        tvStatus = view.findViewById(R.id.tv_status);


        tvVideoName = view.findViewById(R.id.tv_video_name);
        tvVideoPhone = view.findViewById(R.id.tv_video_phone);


        tvProfile = view.findViewById(R.id.tv_status2);

        ivUser = view.findViewById(R.id.iv_user);

        ivCloseStatus = view.findViewById(R.id.ivCloseStatus);

        btnLike = view.findViewById(R.id.btnLike);
        btnReport = view.findViewById(R.id.btnReport);
        // Both close controls go through dismiss, so the saved audio state is restored either way.
        view.findViewById(R.id.iv_close).setOnClickListener((view1) -> {
            dismiss();
        });


        view.findViewById(R.id.ivCloseStatus).setOnClickListener((view1) -> {
            dismiss();
        });

        // Any failure while binding the caller is printed, and the inflated view is still returned
        // with whatever was filled in before the exception.
        try {
            showCallerWindow(view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    private void showCallerWindow(View view) throws Exception {

        // Opened before the static lookup by number runs.
        Database database = new Database(Constant.PATH_DATABASE, 2, true, 0);
        database.open();
        database.openReadOnly();
        ContactItem caller = Database.getCallerByMSISDN(this.msisdn, getContext());
        tvName.setText(caller.getName("Unknown"));
        tvPhone.setText(caller.msisdn);

        tvVideoName.setText(caller.getName());
        tvVideoPhone.setText(caller.msisdn);


        Glide.with(getContext()).load(caller.getCaller_pic()).into(ivUser);

        // The profile status text is filled in but kept hidden.
        tvProfile.setVisibility(View.GONE);
        tvProfile.setText(caller.profile_status);

        ivCloseStatus.setVisibility(View.GONE);

        // The video section is used only for incoming calls whose caller has a non-empty
        // video_caller; outgoing calls and callers without a video get the photo section.
        if (!TextUtils.isEmpty(caller.video_caller) && isIncoming) {
            photoStatusLayout.setVisibility(View.GONE);
            ivCloseStatus.setVisibility(View.GONE);
            videoStatusLayout.setVisibility(View.VISIBLE);
            url = caller.getVideo_caller();
            uri = Uri.parse(url);
            // Runs before initVideoView so that the video frame already has its aspect ratio when
            // playback is set up.
            setConstraintView(caller.getRatio(), view);
            try {

                initVideoView(view, uri);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            photoStatusLayout.setVisibility(View.VISIBLE);
            videoStatusLayout.setVisibility(View.GONE);
        }

        btnLike.setOnClickListener(view1 -> selectButton(true));
        btnReport.setOnClickListener(view1 -> selectButton(false));
    }

    /**
     * For "9:16" or "4:5" the root view is narrowed to 70% of screen width (1080 px gives 756 px);
     * any other non-empty ratio keeps the 80% width from onCreateView, and an empty or null ratio
     * becomes "16:9". The ratio string is passed unchanged to ConstraintSet.setDimensionRatio for
     * the video frame.
     */
    private void setConstraintView(String ratio, View view) {
        if (!TextUtils.isEmpty(ratio)) {
            if ((ratio.equalsIgnoreCase("9:16")) || (ratio.equalsIgnoreCase("4:5"))) {
                if (view != null) {
                    int width = (int) (screen[0] * 0.7);
                    view.setLayoutParams(new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

        } else {
            ratio = "16:9";
        }

        frameLayout.setClipToOutline(true);
        // The layout's current constraints are copied, only the frame's dimension ratio is
        // changed, and the set is applied back.
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        set.setDimensionRatio(frameLayout.getId(), ratio);
        set.applyTo(constraintLayout);
    }

    /**
     * true marks like as chosen and disables it while re-enabling report; false does the reverse,
     * so the same choice can't be made twice in a row. Only button state changes; nothing is
     * saved.
     */
    private void selectButton(boolean selected) {
        if (selected) {
            btnLike.setBackground(getContext().getResources().getDrawable(R.drawable.circle_green_line));
            btnReport.setBackground(getContext().getResources().getDrawable(R.drawable.bg_circle));
            btnLike.setEnabled(false);
            btnReport.setEnabled(true);
        } else {
            btnReport.setBackground(getContext().getResources().getDrawable(R.drawable.circle_orange_mail));
            btnLike.setBackground(getContext().getResources().getDrawable(R.drawable.bg_circle));
            btnLike.setEnabled(true);
            btnReport.setEnabled(false);
        }
    }

    /**
     * Centres the 80%-wide window horizontally; y is 99 plus half the window width. Example with
     * width 1080: window 864, x = 108, y = 99 + 432 = 531.
     */
    public int[] getXY() {
        int[] xy = new int[2];
        int width = screen[0];
        int windowWidth = (int) (width * maxWidthScale);
        xy[0] = (width - windowWidth) / 2;
        xy[1] = 99 + windowWidth / 2;
        return xy;
    }

    /**
     * Like getXY but with a chosen width fraction and 60 more pixels down. Example with width 1080
     * and ratio 0.7: window 756, x = 162, y = 99 + 60 + 378 = 537.
     */
    public int[] getTopXY(double ratio) {
        int[] xy = new int[2];
        int width = screen[0];
        int windowWidth = (int) (width * ratio);
        xy[0] = (width - windowWidth) / 2;
        xy[1] = 99 + 60 + windowWidth / 2;
        return xy;
    }

    /**
     * Computes the same values as getXY.
     */
    public int[] getYX() {
        int[] xy = new int[2];
        int width = screen[0];
        int windowWidth = (int) (width * maxWidthScale);
        xy[0] = (width - windowWidth) / 2;
        xy[1] = 99 + windowWidth / 2;
        return xy;
    }

    /**
     * Like getTopXY but with 50 instead of 60 extra pixels. Example with width 1080 and 0.7: x =
     * 162, y = 99 + 50 + 378 = 527.
     */
    public int[] getFullXY(double ratio) {
        int[] xy = new int[2];
        int width = screen[0];
        int windowWidth = (int) (width * ratio);
        xy[0] = (width - windowWidth) / 2;
        xy[1] = 99 + 50 + windowWidth / 2;
        return xy;
    }


    /**
     * Runs when the video player is prepared. Vibrate and silent modes, taken from the
     * constructor's snapshot, mute media unless previewing. Normal mode mutes the ring stream at
     * once and raises media after a delay, checking the live ringer mode at that point. Only a
     * SecurityException is caught here.
     */
    private void validateRingMode() {


        try {

            // In vibrate or silent mode the media stream stays muted unless previewing.
            if (mCurrentRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, isPreview ? mCurrentMusicVolume : 0, 0);
            } else if (mCurrentRingerMode == AudioManager.RINGER_MODE_SILENT) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, isPreview ? mCurrentMusicVolume : (0), 0);
            } else {
                // Make sure the ringer is muted while the video plays
                mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);

                // After 1 s the media stream is set to mRequiredVolume, or to the saved volume
                // when previewing, unless the window was dismissed or the phone was put on silent
                // or vibrate meanwhile.
                new Handler().postDelayed(() -> {
                    if (mVideoView != null && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, isPreview ? mCurrentMusicVolume : mRequiredVolume, 0);
                    }
                }, 1000);


            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback playback used by initVideoView's error listener. When a MediaSource is already
     * cached the callback runs at once; otherwise one is loaded asynchronously first. Either way
     * the video is then played from uri and the url path rather than from the loaded source.
     */
    private void onlineVideoView(View view, Uri uri, String url) {
        mVideoView = view.findViewById(R.id.video_view);

        // The prepared listener is set again here so that looping and the ringer checks also apply
        // to fallback playback.
        mVideoView.setOnPreparedListener(mediaPlayer -> {
            validateRingMode();
            mediaPlayer.setLooping(true);
        });

        Utils.MediaSourceAsyncCallbackHandler cb = new Utils.MediaSourceAsyncCallbackHandler() {
            @Override
            public void onMediaSourceLoaded(MediaSource mediaSource) {

                try {

                    mVideoView = view.findViewById(R.id.video_view);

                    mVideoView.setVideoURI(uri);
                    mVideoView.setVisibility(View.VISIBLE);
                    mVideoView.setVideoPath(url);
                    mVideoView.requestFocus();

                    // Playback starts 1 s later, unless dismissed meanwhile.
                    new Handler().postDelayed(() -> {
                        if (mVideoView != null) {
                            mVideoView.start();
                        }
                    }, 1000);

                } catch (Exception e) {
                    Log.e(TAG, "error loading video", e);
                }
            }

            @Override
            public void onException(Exception e) {
                Log.e(TAG, "error loading video", e);
            }
        };

        if (mMediaSource == null) {
            Utils.uriToMediaSourceAsync(getContext(), uri, cb);
        } else {
            cb.onMediaSourceLoaded(mMediaSource);
        }
    }

    /**
     * Main playback path: loads the URI as a MediaSource, caches it, sets it on the VideoView and
     * starts playback one second later. An error reported by the player switches to
     * onlineVideoView.
     */
    private void initVideoView(View view, Uri uri) throws Exception {
        mVideoView = view.findViewById(R.id.video_view);

        mVideoView.setOnPreparedListener(mediaPlayer -> {
            validateRingMode();
            mediaPlayer.setLooping(true);
        });

        // Fall back to playing the video by URL when the media source fails
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            // This uses the stored uri and url fields, not the method parameter.
            onlineVideoView(view, this.uri, this.url);
            return true;
        });

        Utils.MediaSourceAsyncCallbackHandler cb = new Utils.MediaSourceAsyncCallbackHandler() {

            @Override
            public void onMediaSourceLoaded(MediaSource mediaSource) {
                try {
                    // Caching the source lets a later call on this instance, including the
                    // fallback, skip the asynchronous load.
                    mMediaSource = mediaSource;
                    mVideoView.setVideoSource(mediaSource);
                    mVideoView.setPlaybackSpeed(1.0f);


                    // Keeps the video surface from being placed above the window itself.
                    mVideoView.setZOrderOnTop(false);
                    // Playback starts 1 s later. The null check skips start after dismiss.
                    new Handler().postDelayed(() -> {
                        if (mVideoView != null) {
                            mVideoView.start();
                        }
                    }, 1000);
                } catch (Exception e) {
                    Log.e(TAG, "error loading video", e);
                }
            }

            @Override
            public void onException(Exception e) {
                Log.e(TAG, "error loading video", e);
            }
        };

        // Without a cached source the load is asynchronous and the callback runs later; with one
        // it runs immediately on this thread.
        if (mMediaSource == null) {
            Utils.uriToMediaSourceAsync(getContext(), uri, cb);
        } else {
            cb.onMediaSourceLoaded(mMediaSource);
        }
    }


    /**
     * Builds a widget with a fixed requirement id, shows it at getXY whatever the caller's ratio,
     * and keeps the widget and its controller in the static fields. The returned widget is what
     * the caller later dismisses.
     */
    public static VodeoToneWidget showDummyFloatingWindow(Context context, String msisdn, boolean isPhonestate, boolean isIncoming, boolean isPreview) {

        view = new VodeoToneWidget(context, "R7721", msisdn, isPhonestate, isIncoming, isPreview);
        fwc = FloatingWindowController.create(context);
        int x[] = view.getXY();
        fwc.showAtLocation(view, Gravity.TOP | Gravity.START, x[0], x[1]);

        return view;
    }

    /**
     * Positions the window by the given ratio string. Example with width 1080 and "9:16":
     * getTopXY(0.6) gives window 648, x = 216, y = 99 + 60 + 324 = 483. Unknown, null or empty
     * ratios fall back to getXY.
     */
    public static VodeoToneWidget showDummyFloatingWindow(Context context, String msisdn, String ratio, boolean isPhonestate, boolean isIncoming, boolean isPreview) {

        view = new VodeoToneWidget(context, "R7721", msisdn, isPhonestate, isIncoming, isPreview);
        fwc = FloatingWindowController.create(context);

        int[] xy;

        if (!TextUtils.isEmpty(ratio)) {
            switch (ratio) {
                case "9:16":
                    xy = view.getTopXY(0.6);
                    break;
                case "4:5":
                    xy = view.getTopXY(0.7);
                    break;
                case "3:4":
                    xy = view.getTopXY(0.8);
                    break;
                default:
                    xy = view.getXY();
            }
        } else {
            xy = view.getXY();
        }


        fwc.showAtLocation(view, Gravity.TOP | Gravity.START, xy[0], xy[1]);

        return view;
    }

    /**
     * Same as the ratio variant, but uses the constructor that also records mIsOwnAlarm.
     */
    public static VodeoToneWidget showDummyFloatingWindow(Context context, String msisdn, String ratio, boolean mIsOwnAlarm, boolean isPhonestate, boolean isIncoming, boolean isPreview) {

        view = new VodeoToneWidget(context, "R7721", msisdn, mIsOwnAlarm, isPhonestate, isIncoming, isPreview);
        fwc = FloatingWindowController.create(context);

        int[] xy;

        if (!TextUtils.isEmpty(ratio)) {
            switch (ratio) {
                case "9:16":
                    xy = view.getTopXY(0.6);
                    break;
                case "4:5":
                    xy = view.getTopXY(0.7);
                    break;
                case "3:4":
                    xy = view.getTopXY(0.8);
                    break;
                default:
                    xy = view.getXY();
            }
        } else {
            xy = view.getXY();
        }


        fwc.showAtLocation(view, Gravity.TOP | Gravity.START, xy[0], xy[1]);

        return view;
    }
}
