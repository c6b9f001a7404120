/*
 * Shows an alarm video in a floating window over other apps. A static factory builds the view,
 * whose constructor saves the ringer mode and volumes before raising or muting music, then stores
 * url, label and adzan flag in static fields, picks a position from the aspect ratio and hands the
 * view to a FloatingWindowController. onCreateView builds the player and resolves the video and
 * label from the stored alarm list, falling back to the statics. dismiss releases the player and
 * restores the saved audio state.
 */
package com.alvatia.library.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.selletec.floatingwindows.service.FloatingWindowController;
import com.selletec.floatingwindows.service.FloatingWindowView;
import com.alvatia.library.R;
import com.alvatia.library.exo.ExoPlayerPresenterImpl;
import com.alvatia.library.util.SessionManager;
import com.alvatia.library.util.Util;

import java.util.List;

public class VideoAlarmView extends FloatingWindowView {

    /**
     * An absolute index on the music stream's scale, not a percentage, so the resulting loudness
     * depends on the device's maximum.
     */
    private final int mRequiredVolume = 10;
    private final long mIdAlarm;
    private final AudioManager mAudioManager;
    /**
     * These saved values are read before the constructor changes any volume, and
     * resetCurrentRingerMode writes them back.
     */
    private final int mCurrentMusicVolume;
    private final int mCurrentRingerVolume;
    private final int mCurrentRingerMode;
    private final boolean isPreview;
    private final boolean isPhonestate;
    private final boolean isIncoming;
    /**
     * Computed during field initialization, which runs after super(context), so getContext() is
     * already set; index 0 is used as the width and index 1 as the height.
     */
    private final int[] screen = Util.getScreenSize(getContext());
    /**
     * Fraction of the screen width used for both the view width and the horizontal centering;
     * getTopXY replaces the 0.8 default.
     */
    private double maxWidthScale = 0.8;
    /**
     * Each factory call overwrites these, so they refer only to the latest window; the earlier one
     * is not dismissed here.
     */
    private static FloatingWindowController fwc;
    private static VideoAlarmView view;
    private boolean wasPlayed;
    private boolean mIsOwnAlarm = false;

    private final String msisdn;
    private RelativeLayout mRelaBg;
    private ImageView tvOffAlarm;

    private ImageView mIvLogo;
    private Button mBtnLblAlarm;
    private FrameLayout frameLayout;
    private ExoPlayerPresenterImpl mExoPlayerPresenter;
    /**
     * onCreateView reads these instead of constructor arguments. The thirteen-argument factory
     * sets them; the other factory clears the url and label and sets the adzan flag.
     */
    private static String lblAlarm;
    private static String url;
    private static boolean isAdzans;
    /**
     * Per-instance copy of the adzan flag; when set, the window closes itself once playback stops.
     * The static isAdzans is the one passed to the player.
     */
    private boolean isAdzan = false;
    private boolean isSubuh = false;
    /**
     * Filled by the lookup in showCallerWindow; a new view starts with both null, so without a
     * match the passed values are used.
     */
    private String _lblAlarm;
    private String _urlVideo;

    /**
     * Saves the audio state, then sets music to 10 when the ring volume is above zero and this is
     * not a preview, leaves it for a preview, and sets 0 when the ring volume is 0. Flag 0 shows
     * no volume UI. Example: ring 5, music 3, not a preview gives music 10 until dismiss restores
     * 3.
     */
    private VideoAlarmView(Context context, String requiredCallerImage, String number, final long idAlarm, final boolean fromOwnAlarm, boolean isPhonestate, boolean isIncoming, boolean isPreview, String url, String lblAlarm, boolean isAdzan, boolean isSubuh) {
        super(context);
        if (requiredCallerImage == null) {
            throw new NullPointerException("requirementId can't be null");
        }
        this.msisdn = number;
        this.mIdAlarm = idAlarm;
        mIsOwnAlarm = fromOwnAlarm;
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        this.isIncoming = isIncoming;
        this.isPhonestate = isPhonestate;
        this.isPreview = isPreview;
        this.isAdzan = isAdzan;
        this.isSubuh = isSubuh;
        mCurrentRingerMode = mAudioManager.getRingerMode();
        mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentRingerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

        if (mCurrentRingerVolume > 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, isPreview ? mCurrentMusicVolume : mRequiredVolume, 0);
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        wasPlayed = true;
    }

    private VideoAlarmView(Context context, String requiredCallerImage, String number, final long idAlarm, boolean isPhonestate, boolean isIncoming, boolean isPreview, boolean isAdzan, boolean isSubuh) {
        super(context);
        if (requiredCallerImage == null) {
            throw new NullPointerException("requirementId can't be null");
        }
        this.msisdn = number;
        this.mIdAlarm = idAlarm;

        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        this.isIncoming = isIncoming;
        this.isPhonestate = isPhonestate;
        this.isPreview = isPreview;
        this.isAdzan = isAdzan;
        this.isSubuh = isSubuh;
        mCurrentRingerMode = mAudioManager.getRingerMode();
        mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentRingerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

        if (mCurrentRingerVolume > 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, isPreview ? mCurrentMusicVolume : mRequiredVolume, 0);
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        wasPlayed = true;
    }

    /**
     * Restores only once: the flag is cleared first, so later calls do nothing until wasPlayed is
     * true again. The constructors set it when they change the music volume.
     */
    private void resetCurrentRingerMode() {
        if (wasPlayed) {
            wasPlayed = false;
            // All three restores share one try, so a failure such as a SecurityException from
            // setRingerMode when it would change Do Not Disturb without access skips the volume
            // restores.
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
        // The player is released and the volumes restored before the window is torn down.
        if (mExoPlayerPresenter != null)
            mExoPlayerPresenter.onReleasePlayer();
        resetCurrentRingerMode();

        super.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        // Inflated with a null root, so the XML's layout params are dropped and are set explicitly
        // below.
        View view = inflater.inflate(R.layout.view_video_alarm, null, false);

        frameLayout = view.findViewById(R.id.framevideo);
        mBtnLblAlarm = view.findViewById(R.id.btnLblAlarm);
        mRelaBg = view.findViewById(R.id.rela);
        mIvLogo = view.findViewById(R.id.ivLogo);
        tvOffAlarm = view.findViewById(R.id.ivLike);
        LinearLayout tvLikeVideo = view.findViewById(R.id.btnLikeVideo);
        ImageView imageView = view.findViewById(R.id.ivClose);

        mBtnLblAlarm.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.color_orange_bg));
        mBtnLblAlarm.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_rounded_purple));
        mRelaBg.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_bg_orange_alvatia));
        mIvLogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alvatia_logo));
        tvLikeVideo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_rectangle_detail_friend));
        tvOffAlarm.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_off_alarm));
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_icon));

        // Must follow the findViewById calls, since the player is built into frameLayout, and
        // precede showCallerWindow, which plays through the presenter.
        initialExoPlayer();

        // Example: a 1080 px wide screen gives 864 px at the default scale, or 648 px at 0.6 for a
        // 9:16 window.
        int windowWidth = (int) (screen[0] * maxWidthScale);
        view.setLayoutParams(new RelativeLayout.LayoutParams(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        tvLikeVideo.setOnClickListener(v -> {
            dismiss();
        });
        view.findViewById(R.id.ivClose).setOnClickListener(v -> {
            dismiss();
        });

        try {
            // Both statics must be non-null to be passed; if either is null, empty strings go
            // instead, so a url with a null label is dropped.
            if (url != null && lblAlarm != null) {
                showCallerWindow(view, url, lblAlarm);
            } else {
                showCallerWindow(view, "", "");
            }
        } catch (Exception e) {
            // Errors are only printed; the inflated view is returned even without playback.
            e.printStackTrace();
        }
        return view;
    }

    /**
     * A stored alarm whose getTimeInMs() equals mIdAlarm overrides the passed values. The passed
     * ones are used only where the stored video or label is empty, and the last match wins.
     */
    private void showCallerWindow(View view, String passedUrl, String passedLabel) throws Exception {
        String url;
        String lblAlarm;

        List<AlarmListModel> list = SessionManager.getAlarmArrayList(getContext());
        if (list != null && list.size() > 0) {
            // No break, so with several alarms at the same time the last one supplies both values.
            for (int y = 0; y < list.size(); y++) {
                if (list.get(y).getTimeInMs() == mIdAlarm) {
                    _urlVideo = list.get(y).getVideo();
                    _lblAlarm = list.get(y).getLabel();
                }
            }
            url = _urlVideo;
            // TextUtils.isEmpty treats null and "" alike, so a matched alarm with an empty video
            // still falls back. Example: stored video "" and passed url "v" gives "v".
            if(TextUtils.isEmpty(url)) {
                url = passedUrl;
            }
            lblAlarm = _lblAlarm;
            if(TextUtils.isEmpty(lblAlarm)) {
                lblAlarm = passedLabel;
            }

            try {
                mBtnLblAlarm.setText(lblAlarm);
                // The static isAdzans, not the instance isAdzan, is handed to the player.
                onlineVideoView(url, isAdzans);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            // With no stored alarms the fields are still null for a new view, so the passed url
            // and label are used as given.
            url = _urlVideo;
            if(TextUtils.isEmpty(url)) {
                url = passedUrl;
            }
            lblAlarm = _lblAlarm;
            if(TextUtils.isEmpty(lblAlarm)) {
                lblAlarm = passedLabel;
            }

            try {
                mBtnLblAlarm.setText(lblAlarm);
                onlineVideoView(url, isAdzans);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void onlineVideoView(String video, boolean isAdzan) {
        if (mExoPlayerPresenter != null) {
            // Nothing plays for an empty url or a missing presenter, but the window stays open
            // until dismissed.
            if (!TextUtils.isEmpty(video)) {
                mExoPlayerPresenter.initToPlayVideo(video, true, isAdzan);
            }
        }
    }

    private void initialExoPlayer() {
        mExoPlayerPresenter = new ExoPlayerPresenterImpl(getContext(), frameLayout,
                new ExoPlayerPresenterImpl.PlayerVideoListener() {
                    @Override
                    public void onPrepareVideo() {
                        System.out.println("Test");
                    }

                    @Override
                    public void onPlayVideo() {
                        System.out.println("Test");
                    }

                    @Override
                    public void onRelaseVideo() {
                        System.out.println("Test");
                    }

                    @Override
                    public void onStopedVideo() {
                        // Only adzan windows close on their own when playback stops; others wait
                        // for a tap.
                        if (isAdzan) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onFailedVideo() {
                        // A failed video is only logged, leaving the window open.
                        System.out.println("Can't play this video.");
                    }
                });
    }

    /**
     * Uses the current scale without changing it. Example: 1080 by 2400 px at 0.8 gives width 864,
     * x (1080-864)/2 = 108 and y 2400/15 = 160.
     */
    private int[] getXY() {
        int windowWidth = (int) (screen[0] * maxWidthScale);
        return new int[]{(screen[0] - windowWidth) / 2, screen[1] / 15};
    }

    /**
     * Centers a window of the given scale of the screen width; onCreateView then sizes the view
     * by that scale. Example: 0.6 on a 1080 px wide screen gives width 648 and x 216.
     */
    private int[] getTopXY(double maxWidthScale) {
        this.maxWidthScale = maxWidthScale;
        int windowWidth = (int) (screen[0] * maxWidthScale);
        return new int[]{(screen[0] - windowWidth) / 2, screen[1] / 15};
    }

    /**
     * Ten-argument factory: clears the static url and label and sets the static adzan flag from
     * isAdzan.
     */
    public static VideoAlarmView showDummyFloatingWindow(Context context, String number, final long idAlarm,
                                                         String videoAspectRatio,
                                                         boolean isPhonestate,
                                                         boolean isIncoming,
                                                         boolean isPreview,
                                                         boolean isOwnAlarm,
                                                         boolean isAdzan,
                                                         boolean isSubuh) {

        view = new VideoAlarmView(context, "R7721", number,
                idAlarm, isPhonestate, isIncoming, isPreview, isAdzan, isSubuh);

        fwc = FloatingWindowController.create(context);
        // Set after the constructor but before showAtLocation, so they are in place when the
        // window is shown.
        VideoAlarmView.lblAlarm = null;
        VideoAlarmView.url = null;
        VideoAlarmView.isAdzans = isAdzan;

        final int[] location;
        // The isEmpty guard also keeps a null ratio out of the switch, where a null String would
        // throw NullPointerException.
        if (!TextUtils.isEmpty(videoAspectRatio)) {


            // "9:16" uses 0.6, "4:5" 0.7 and "3:4" 0.8; any other ratio, including "16:9", keeps
            // 0.8 through getXY, so "3:4" and the default give the same position.
            switch (videoAspectRatio) {
                case "9:16":
                    location = view.getTopXY(0.6);
                    break;
                case "3:4":
                    location = view.getTopXY(0.8);
                    break;
                case "4:5":
                    location = view.getTopXY(0.7);
                    break;
                default:
                    location = view.getXY();
                    break;
            }
        } else {
            location = view.getXY();
        }

        fwc.showAtLocation(view,
                Gravity.TOP | Gravity.START,
                (location[0]),
                (location[1]));
        return view;
    }

    /**
     * Thirteen-argument factory: isAdzans sets both the instance flag that closes the window when
     * playback stops and the static flag handed to the player.
     */
    public static VideoAlarmView showDummyFloatingWindow(Context context, String number, final long idAlarm, String videoAspectRatio, boolean fromOwnAlarm, boolean isPhonestate, boolean isIncoming, boolean isPreview, String url, String lblAlarm, boolean isAssetVideo, boolean isAdzans, boolean isSubuh) {

        // The statics passed here still hold the previous call's values; they are assigned from
        // this call's url and lblAlarm just after.
        view = new VideoAlarmView(context, "R7721", number,
                idAlarm, fromOwnAlarm, isPhonestate, isIncoming, isPreview, VideoAlarmView.url, VideoAlarmView.lblAlarm, isAdzans, isSubuh);

        fwc = FloatingWindowController.create(context);

        VideoAlarmView.lblAlarm = lblAlarm;
        VideoAlarmView.url = url;
        VideoAlarmView.isAdzans = isAdzans;
        final int[] location;
        if (!TextUtils.isEmpty(videoAspectRatio)) {


            switch (videoAspectRatio) {
                case "9:16":
                    location = view.getTopXY(0.6);
                    break;
                case "3:4":
                    location = view.getTopXY(0.8);
                    break;
                case "4:5":
                    location = view.getTopXY(0.7);
                    break;
                default:
                    location = view.getXY();
                    break;
            }
        } else {
            location = view.getXY();
        }

        fwc.showAtLocation(view,
                Gravity.TOP | Gravity.START,
                (location[0]),
                (location[1]));
        return view;
    }

}
