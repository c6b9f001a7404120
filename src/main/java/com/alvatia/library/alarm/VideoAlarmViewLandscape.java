/*
 * Shows an alarm video in a floating window sized and placed from the screen size and a video
 * ratio, and changes the music volume while it plays. A static show method builds one instance and
 * stores it, its controller and the label and video URL in static fields. It then computes a
 * top-left point and passes the view to FloatingWindowController.showAtLocation. onCreateView
 * inflates the layout, creates the player over its frame, and looks up the alarm's saved label and
 * video by its id before playing. Closing, liking or the player stopping all call dismiss, which
 * releases the player and restores the ringer mode and volumes captured in the constructor.
 */
package com.alvatia.library.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

@SuppressLint({ "ClickableViewAccessibility", "WrongConstant" })
public class VideoAlarmViewLandscape extends FloatingWindowView {

    // Static state shared by every instance; each show call overwrites it with the newest window
    // and controller.
    @SuppressLint("StaticFieldLeak")
    private static FloatingWindowController fwc;

    // Read by onCreateView; the first show overload clears both, the second sets them from its
    // arguments.
    private static String lblAlarm, url;

    @SuppressLint("StaticFieldLeak")
    private static VideoAlarmViewLandscape view;

    // Absolute music stream index used for playback when the ring stream is audible and this is
    // not a preview.
    private final int mRequiredVolume = 10;
    private final String msisdn;
    private final long mIdAlarm;

    private final AudioManager mAudioManager;
    private final boolean isIncoming;
    private final boolean isPhonestate;
    private final boolean isPreview;

    // Ringer mode and both stream volumes are captured before the constructor changes anything,
    // and resetCurrentRingerMode writes them back.
    private final int mCurrentRingerMode;

    private final int mCurrentMusicVolume;
    private final int mCurrentRingerVolume;
    private boolean wasPlayed;
    // Field initializers run after super(context), so getContext() is usable here; index 0 feeds
    // the x math and index 1 the y math.
    private final int[] screen = Util.getScreenSize(getContext());
    // Width fraction used by onCreateView; getTopXY overwrites it, while getXY leaves the default
    // 0.8.
    private double maxWidthScale = 0.8;

    private boolean mIsOwnAlarm = false;
    private boolean isAdzan = false;
    private boolean isSubuh = false;

    private FrameLayout frameLayout;
    private ExoPlayerPresenterImpl mExoPlayerPresenter;
    // Label and video found in the saved alarm list; when non-empty they take precedence over the
    // values passed to showCallerWindow.
    private String _urlVideo, _lblAlarm;

    private RelativeLayout mRelaBg;
    private ImageView mIvLogo;
    private Button mBtnLblAlarm;
    private ImageView tvOffAlarm;

    // Requires a non-null requirementId; the audio state is read before the music volume is
    // changed so that dismiss can restore it.
    private VideoAlarmViewLandscape(Context context, String requirementId, String msisdn, long idAlarm, boolean isOwnAlarm, boolean isPhonestate, boolean isIncoming, boolean isPreview, String urlVideo, String labelAlarm, boolean isAdzan, boolean isSubuh) {
        super(context);
        if (requirementId == null) {
            throw new NullPointerException("requirementId can't be null");
        }
        this.msisdn = msisdn;
        this.mIdAlarm = idAlarm;
        this.mIsOwnAlarm = isOwnAlarm;

        this.mAudioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
        this.isIncoming = isIncoming;
        this.isPhonestate = isPhonestate;
        this.isPreview = isPreview;
        this.isAdzan = isAdzan;
        this.isSubuh = isSubuh;

        this.mCurrentRingerMode = mAudioManager.getRingerMode();
        this.mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.mCurrentRingerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

        // A silent ring stream mutes the video: with ring volume 0 music goes to 0, otherwise a
        // preview keeps the user's music volume and a real alarm uses mRequiredVolume, e.g. ring
        // volume 5 and no preview sets music to 10.
        if (mCurrentRingerVolume > 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, isPreview ? mCurrentMusicVolume : mRequiredVolume, 0);
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        wasPlayed = true;
    }

    // Same audio setup as the other constructor, without the own-alarm flag.
    private VideoAlarmViewLandscape(Context context, String requirementId, String msisdn, long idAlarm, boolean isPhonestate, boolean isIncoming, boolean isPreview, boolean isAdzan, boolean isSubuh) {
        super(context);
        if (requirementId == null) {
            throw new NullPointerException("requirementId can't be null");
        }
        this.msisdn = msisdn;
        this.mIdAlarm = idAlarm;

        this.mAudioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
        this.isIncoming = isIncoming;
        this.isPhonestate = isPhonestate;
        this.isPreview = isPreview;
        this.isAdzan = isAdzan;
        this.isSubuh = isSubuh;

        this.mCurrentRingerMode = mAudioManager.getRingerMode();
        this.mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.mCurrentRingerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

        if (mCurrentRingerVolume > 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, isPreview ? mCurrentMusicVolume : mRequiredVolume, 0);
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        wasPlayed = true;
    }

    private void resetCurrentRingerMode() {
        // The flag is cleared first, so the restore runs at most once per window; the
        // constructors set it when they change the music volume. Failures from AudioManager are
        // only logged.
        if (wasPlayed) {
            wasPlayed = false;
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
        // The player is released before the window is removed, so playback does not outlive the
        // window, and the user's volumes are put back.
        if(mExoPlayerPresenter!=null){
            mExoPlayerPresenter.onReleasePlayer();
        }
        resetCurrentRingerMode();
        super.dismiss();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater) {
        // Inflated without a parent, so its layout params are set explicitly below.
        View view = inflater.inflate(R.layout.view_video_alarm_landscape, null, false);

        frameLayout = view.findViewById(R.id.framevideo);
        mBtnLblAlarm = view.findViewById(R.id.btnLblAlarm);
        mRelaBg = view.findViewById(R.id.rela);
        mIvLogo = view.findViewById(R.id.ivLogo);
        tvOffAlarm = view.findViewById(R.id.ivLike);
        LinearLayout mBtnLike = view.findViewById(R.id.btnLikeVideo);
        ImageView mBtnClose = view.findViewById(R.id.ivClose);


        mBtnLblAlarm.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.color_orange_bg));
        mBtnLblAlarm.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_rounded_purple));
        mRelaBg.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_bg_orange_alvatia));
        mIvLogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alvatia_logo));
        mBtnLike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_rectangle_detail_friend));
        tvOffAlarm.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_off_alarm));
        mBtnClose.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_icon));


        // Must come after the findViewById calls, because the player is attached to frameLayout.
        initialExoPlayer();

        // The window is 80% of the screen width, e.g. 1080 px gives 864 px, or the scale that
        // getTopXY placed it for.
        int windowWidth = (int) (screen[0] * maxWidthScale);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(windowWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);

        // The like button and the close icon both only dismiss the window.
        mBtnLike.setOnClickListener(v -> dismiss());

        view.findViewById(R.id.ivClose).setOnClickListener(v -> dismiss());

        // Static url and lblAlarm are null after the first show overload, so empty strings are
        // passed and only the saved alarm list can supply a video; any error is logged and the
        // view is still returned.
        try {
            if (url != null && lblAlarm != null) {
                showCallerWindow(view, url, lblAlarm);
            } else {
                showCallerWindow(view, "", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    // Scans the saved alarms for one whose getTimeInMs equals mIdAlarm, and the last match wins.
    // For example, empty-string arguments and a saved entry labelled Wake give the label Wake and
    // that entry's video. The else branch applies the same override using _urlVideo and _lblAlarm
    // as they already stand, which on a new instance leaves the arguments in place.
    private void showCallerWindow(View view, String urlVideo, String lblAlarm) throws Exception {
        List<AlarmListModel> alarmArrayList = SessionManager.getAlarmArrayList(getContext());
        if (alarmArrayList != null && alarmArrayList.size() > 0) {
            for (int i = 0; i < alarmArrayList.size(); i++) {
                if (alarmArrayList.get(i).getTimeInMs() == mIdAlarm) {
                    _urlVideo = alarmArrayList.get(i).getVideo();
                    _lblAlarm = alarmArrayList.get(i).getLabel();
                }
            }

            if (!TextUtils.isEmpty(_urlVideo)) {
                urlVideo = _urlVideo;
            }

            if (!TextUtils.isEmpty(_lblAlarm)) {
                lblAlarm = _lblAlarm;
            }

            try {
                // The label is set before playback so it shows even when no video starts.
                mBtnLblAlarm.setText(lblAlarm);
                onlineVideoView(urlVideo, isAdzan);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (!TextUtils.isEmpty(_urlVideo)) {
                urlVideo = _urlVideo;
            }

            if (!TextUtils.isEmpty(_lblAlarm)) {
                lblAlarm = _lblAlarm;
            }

            try {
                mBtnLblAlarm.setText(lblAlarm);
                onlineVideoView(urlVideo, isAdzan);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // A null or empty URL plays nothing, and the window stays open until the user closes it.
    private void onlineVideoView(String url, boolean isAdzan) {
        if (mExoPlayerPresenter != null && !TextUtils.isEmpty(url)) {
            mExoPlayerPresenter.initToPlayVideo(url, true, isAdzan);
        }
    }

    private void initialExoPlayer() {
        // Only a stop closes the window; the prepare, play and release callbacks just print.
        mExoPlayerPresenter = new ExoPlayerPresenterImpl(getContext(), frameLayout, new ExoPlayerPresenterImpl.PlayerVideoListener() {
            @Override
            public void onPrepareVideo() {
                System.out.println("Test");
            }

            @Override
            public void onPlayVideo() {
                System.out.println("Test");
            }

            @Override
            public void onStopedVideo() {
                VideoAlarmViewLandscape.this.dismiss();
                System.out.println("Test");
            }

            @Override
            public void onRelaseVideo() {
                System.out.println("Test");
            }

            @Override
            public void onFailedVideo() {
                System.out.println("Can't play this video.");
            }
        });
    }

    // Centres a window 0.8 of the screen width and puts its top one fifteenth of the height down,
    // e.g. 1080 by 1920 gives x = (1080 - 864) / 2 = 108 and y = 128.
    private int[] getXY() {
        return new int[]{(screen[0] - (int) (screen[0] * 0.8)) / 2, screen[1] / 15};
    }

    private int[] getTopXY(double scale) {
        // Same placement for a window that is scale times the screen width, and onCreateView
        // sizes it so. For example, a scale of 0.6 on 1080 px gives x = (1080 - 648) / 2 = 216.
        maxWidthScale = scale;
        return new int[]{(screen[0] - (int) (screen[0] * scale)) / 2, screen[1] / 15};
    }

    // Each call replaces the static view and controller and clears url and lblAlarm, so
    // onCreateView relies on the saved alarm list. The placement call runs before showAtLocation
    // and sets the width scale the layout will use.
    public static VideoAlarmViewLandscape showDummyFloatingWindow(final Context context, final String msisdn, long idAlarm, String ratio, boolean isPhonestate, boolean isIncoming, boolean isPreview, boolean isAdzan, boolean isSubuh) {
        VideoAlarmViewLandscape.view = new VideoAlarmViewLandscape(context, "R7721", msisdn, idAlarm, isPhonestate, isIncoming, isPreview, isAdzan, isSubuh);
        VideoAlarmViewLandscape.fwc = FloatingWindowController.create(context);
        VideoAlarmViewLandscape.lblAlarm = null;
        VideoAlarmViewLandscape.url = null;
        int[] point;
        if (!TextUtils.isEmpty(ratio)) {
            // Taller video ratios get narrower windows: 9:16 uses 0.6, 4:5 uses 0.7 and 3:4 uses
            // 0.8. Any other ratio uses getXY, which equals a scale of 0.8.
            switch (ratio) {
                case "9:16":
                    point = VideoAlarmViewLandscape.view.getTopXY(0.6);
                    break;
                case "4:5":
                    point = VideoAlarmViewLandscape.view.getTopXY(0.7);
                    break;
                case "3:4":
                    point = VideoAlarmViewLandscape.view.getTopXY(0.8);
                    break;
                default:
                    point = VideoAlarmViewLandscape.view.getXY();
                    break;
            }
        } else {
            point = VideoAlarmViewLandscape.view.getXY();
        }
        // The point is the window's top-left corner, measured from the start and top edges.
        VideoAlarmViewLandscape.fwc.showAtLocation(VideoAlarmViewLandscape.view, Gravity.START | Gravity.TOP, point[0], point[1]);
        return view;
    }

    // Stores the given label and video URL in the static fields that onCreateView reads. Unlike
    // the other overload, an empty ratio uses a 0.7 scale instead of getXY.
    public static VideoAlarmViewLandscape showDummyFloatingWindow(final Context context, final String msisdn, long idAlarm, String ratio, boolean mIsOwnAlarm, boolean isPhonestate, boolean isIncoming, boolean isPreview, String urlVideo, String lblAlarm, boolean isAdzan, boolean isSubuh) {
        VideoAlarmViewLandscape.view = new VideoAlarmViewLandscape(context, "R7721", msisdn, idAlarm, mIsOwnAlarm, isPhonestate, isIncoming, isPreview, url, VideoAlarmViewLandscape.lblAlarm, isAdzan, isSubuh);
        VideoAlarmViewLandscape.fwc = FloatingWindowController.create(context);
        VideoAlarmViewLandscape.lblAlarm = lblAlarm;
        VideoAlarmViewLandscape.url = urlVideo;
        int[] point;
        if (!TextUtils.isEmpty(ratio)) {
            switch (ratio) {
                case "9:16":
                    point = VideoAlarmViewLandscape.view.getTopXY(0.6);
                    break;
                case "4:5":
                    point = VideoAlarmViewLandscape.view.getTopXY(0.7);
                    break;
                case "3:4":
                    point = VideoAlarmViewLandscape.view.getTopXY(0.8);
                    break;
                default:
                    point = VideoAlarmViewLandscape.view.getXY();
                    break;
            }
        } else {
            // For example, 1080 px wide gives x = (1080 - 756) / 2 = 162 with a 756 px window.
            point = VideoAlarmViewLandscape.view.getTopXY(0.7);
        }
        VideoAlarmViewLandscape.fwc.showAtLocation(VideoAlarmViewLandscape.view, Gravity.START | Gravity.TOP, point[0], point[1]);
        return view;
    }
}
