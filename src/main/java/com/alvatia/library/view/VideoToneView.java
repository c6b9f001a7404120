/*
 * Floating window that shows a caller's name, number and picture, a status text for outgoing
 * calls, like/report buttons and close buttons. The constructor saves the ringer mode and the ring
 * and music volumes, then sets the music volume from the ring volume. dismiss writes the saved
 * values back once, stops any video view and closes the window. onCreateView inflates the layout,
 * sizes it from the screen width and fills it through showCallerWindow, which looks the caller up
 * by number. getXY gives the window position.
 */
package com.alvatia.library.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.selletec.floatingwindows.service.FloatingWindowController;
import com.selletec.floatingwindows.service.FloatingWindowView;
import com.alvatia.library.R;
import com.alvatia.library.db.Constant;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.db.Database;
import com.alvatia.library.db.ProfileItem;
import com.alvatia.library.util.Util;

import de.hdodenhof.circleimageview.CircleImageView;

import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.VideoView;

public class VideoToneView extends FloatingWindowView {

    private final String TAG = "VideoToneView";

    /**
     * Music volume applied when the ringer is audible and the window is not a preview.
     */
    private final int mRequiredVolume;
    private final int mCurrentRingerVolume;
    private final int mCurrentMusicVolume;
    private final int mCurrentRingerMode;
    private final AudioManager mAudioManager;
    /**
     * Only index 0 is read here, as the width that sizing and placement scale by maxWidthScale.
     */
    private final int[] screen;
    private final double maxWidthScale;
    private boolean mIsOwnAlarm;
    private Uri uri;
    private boolean wasPlayed;
    private final String msisdn;
    private final boolean isIncoming;
    private final boolean isPhonestate;
    private final boolean isPreview;
    private ContactItem own;
    private MediaSource mMediaSource;
    private SharedPreferences sharedPreferences;
    private ConstraintLayout constraintLayout;
    private FrameLayout frameLayout;
    private Context context;
    private String url;


    private VideoView mVideoView;
    private View photoStatusLayout, videoStatusLayout;
    private TextView tvName, tvPhone, tvProfile, tvStatus, tvVideoName, tvVideoPhone;
    private CircleImageView ivUser;
    private ImageView ivCloseStatus;
    private ImageButton btnLike, btnReport;


    private static FloatingWindowController fwc;

    /**
     * A null requirementId throws NullPointerException, but only after the super call and the
     * first field assignments have run.
     */
    public VideoToneView(Context context, String requirementId, String msisdn, boolean isPhonestate, boolean isIncoming, boolean isPreview) {
        super(context);
        mRequiredVolume = 5;
        screen = Util.getScreenSize(getContext());
        maxWidthScale = 0.8;
        mIsOwnAlarm = false;

        if (requirementId == null) {
            throw new NullPointerException("requirementId can't be null");
        }
        this.msisdn = msisdn;
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        this.isIncoming = isIncoming;
        this.isPhonestate = isPhonestate;
        this.isPreview = isPreview;
        this.context = context;

        // These three captured values are what resetCurrentRingerMode writes back on dismiss.
        mCurrentRingerMode = mAudioManager.getRingerMode();
        mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentRingerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

        // Example: ring volume 3 sets music to 5, or keeps the current music volume for a preview;
        // ring volume 0 mutes music, so a silent ringer also silences playback.
        if (mCurrentRingerVolume > 0) {

            mAudioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC
                    , isPreview ? mCurrentMusicVolume : mRequiredVolume
                    , 0);
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        // dismiss puts the saved settings back.
        wasPlayed = true;

    }


    /**
     * The wasPlayed flag makes the restore run at most once, so repeated dismiss calls do not
     * write the settings again; if one call throws, it is printed and the later calls in the try
     * are skipped.
     */
    private void resetCurrentRingerMode() {
        if (this.wasPlayed) {
            this.wasPlayed = false;
            try {
                // Set the ringer mode back its original value
                this.mAudioManager.setRingerMode(this.mCurrentRingerMode);
                this.mAudioManager.setStreamVolume(
                        AudioManager.STREAM_RING
                        , this.mCurrentRingerVolume
                        , 0);
                this.mAudioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC
                        , this.mCurrentMusicVolume
                        , 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dismiss() {
        // Restoring audio comes before the video teardown, so the saved settings are written back
        // even if stopping playback throws.
        resetCurrentRingerMode();

        if (this.mVideoView != null) {
            this.mVideoView.stopPlayback();
            this.mVideoView.setVideoSource(null);
            // Cleared so a later dismiss skips the playback teardown.
            this.mVideoView = null;

        }
        super.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        // Inflated without a parent; the params below give it 80% of the screen width, e.g. 1080
        // px gives 864, with wrapped height.
        View mView = inflater.inflate(R.layout.view_video_tone_incoming, null, false);

        TextView tvQtyReport = mView.findViewById(R.id.tvQtyReport);
        TextView tvQtyLike = mView.findViewById(R.id.tvQtyLike);
        frameLayout = mView.findViewById(R.id.iv_video_big);
        constraintLayout = mView.findViewById(R.id.constraintLayout);

        tvQtyLike.setText("Like");
        tvQtyReport.setText("Report");
        int width = (int) (screen[0] * maxWidthScale);
        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        mView.setLayoutParams(mParams);

        photoStatusLayout = mView.findViewById(R.id.layout_photo_status);
        videoStatusLayout = mView.findViewById(R.id.layout_video_status);
        tvName = mView.findViewById(R.id.tv_name);
        tvPhone = mView.findViewById(R.id.tv_phone);
        tvStatus = mView.findViewById(R.id.tv_status);
        tvVideoName = mView.findViewById(R.id.tv_video_name);
        tvVideoPhone = mView.findViewById(R.id.tv_video_phone);
        tvProfile = mView.findViewById(R.id.tv_status2);
        ivUser = mView.findViewById(R.id.iv_user);
        ivCloseStatus = mView.findViewById(R.id.ivCloseStatus);

        // showCallerWindow may hide both layouts if filling them fails.
        photoStatusLayout.setVisibility(View.VISIBLE);
        videoStatusLayout.setVisibility(View.GONE);

        btnLike = mView.findViewById(R.id.btnLike);
        btnReport = mView.findViewById(R.id.btnReport);

        View ivClose = mView.findViewById(R.id.iv_close);
        // Both close controls call this view's dismiss, which restores audio before removing the
        // window.
        ivClose.setOnClickListener(view -> dismiss());

        View ivCloseStatus = mView.findViewById(R.id.ivCloseStatus);
        ivCloseStatus.setOnClickListener(view -> dismiss());

        // Must run after the findViewById calls above, since it writes into those fields.
        showCallerWindow(mView);

        return mView;
    }

    private void showCallerWindow(View mView) {
        // open and openReadOnly sit outside the try, so a failure there reaches the caller and
        // skips close.
        Database db = new Database(Constant.PATH_DATABASE, 2, true, 0);
        db.open();
        db.openReadOnly();
        try {
            // If the lookup yields null, the next line throws and the catch hides both status
            // layouts.
            ContactItem item = Database.getCallerByMSISDN(msisdn, getContext());
            tvName.setText(item.getName("Unknown"));
            tvPhone.setText(item.msisdn);
            tvVideoName.setText(item.getName());
            tvVideoPhone.setText(item.msisdn);
            Glide.with(this.context.getApplicationContext()).load(item.getCaller_pic()).into(ivUser);

            // Only outgoing calls fill tvStatus; incoming calls leave it unset here.
            if(!isIncoming){

                int width = (int) (screen[0] * maxWidthScale);
                RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                mView.setLayoutParams(mParams);

                // This local msisdn shadows the field: inside this block it holds the number
                // stored in shared preferences, not the caller's.
                String status, msisdn = "";
                status = "Hai Saya menggunakan AlvaTia";
                // Status precedence: the default text, then the caller's status if non-empty, then
                // a profile matched below.
                status = TextUtils.isEmpty(item.getStatusCaller()) ? status : item.getStatusCaller();

                SharedPreferences pref = getContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                if (pref != null) {
                    // An absent or empty stored number becomes "".
                    msisdn = !TextUtils.isEmpty(pref.getString("flutter.msisdn", "")) ? pref.getString("flutter.msisdn", "") : "";
                    // Use the profile status the caller set for the own number, if any
                    for (ProfileItem.Item entry : item.profiles.list) {
                        // Case-insensitive match; the first matching profile wins.
                        if(msisdn.equalsIgnoreCase(entry.msisdn)){
                            status = entry.profile;
                            break;
                        }
                    }
                    tvStatus.setText(status);
                }
            }



            photoStatusLayout.setVisibility(View.VISIBLE);
            videoStatusLayout.setVisibility(View.GONE);

            btnLike.setOnClickListener(v -> selectButton(true));
            btnReport.setOnClickListener(v -> selectButton(false));

        } catch (Exception e) {
            e.printStackTrace();
            photoStatusLayout.setVisibility(View.GONE);
            videoStatusLayout.setVisibility(View.GONE);

        }
        db.close();
    }

    /**
     * Keeps like and report mutually exclusive: the chosen button is highlighted and disabled so
     * it cannot be chosen again, while the other is reset to bg_circle and enabled.
     */
    private void selectButton(boolean isLike) {
        if (isLike) {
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
     * Returns {left, top}. Left centers the window horizontally, and top is half
     * the width plus 99. For example, 1080 px gives w=864, left=108, top=531.
     */
    public int[] getXY(){
        int left, top;
        // The cast truncates: 1081 px gives 864.8, so w=864, and integer halving of 217 gives
        // left=108.
        int w = (int) (screen[0] * maxWidthScale);
        int newSize = screen[0] - w;
        left = newSize / 2;
        top = w / 2 + 99;

        return new int[]{left, top};
    }

}
