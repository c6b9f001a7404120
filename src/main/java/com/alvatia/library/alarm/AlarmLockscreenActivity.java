/*
 * Shows a full-screen alarm over the lock screen, with the profile's picture behind a grey overlay
 * and the alarm's video playing in a frame. onCreate sets the lock-screen window flags, loads the
 * profile and binds the views. onResume then reads the launch extras and, when label, video and a
 * positive id are present, starts playback through ExoPlayerPresenterImpl. The close icon, the off
 * button and the player's stop callback each end the alarm by cancelling the TimeKeeper alarm
 * under the profile's msisdn, releasing the player and finishing. The player is also released in
 * onStop and onDestroy.
 */
package com.alvatia.library.alarm;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alvatia.library.R;
import com.alvatia.library.apprtc.ParentActivity;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.exo.ExoPlayerPresenterImpl;
import com.alvatia.library.util.SessionManager;
import com.tomergoldst.timekeeper.core.TimeKeeper;

public class AlarmLockscreenActivity extends ParentActivity {

    public static final int REQUEST_ALARM_CALLBACK = 7;
    private ImageView imgBack, ivBgUser;
    private Button btnLblAlarm, btnEditAlarm;
    private FrameLayout mFrameLayout;
    private AlarmListModel alarmListModel;
    private ContactItem contactItem;
    private ExoPlayerPresenterImpl mExoPlayerPresenter;
    /**
     * Both are refreshed from extras on every resume and default to false when absent. Only
     * isAdzan reaches the player.
     */
    private boolean isAdzan = false;
    private boolean isSubuh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_lockscreen);

        RelativeLayout root_view = findViewById(R.id.root_view);
        RelativeLayout rgbView = findViewById(R.id.rgb_view);

        // The greyalarm colour is drawn at 0.9 alpha, so the background picture shows faintly
        // through it.
        rgbView.setBackgroundColor(getColorWithAlpha( getColor(R.color.greyalarm), 0.9f));

        // Window flags are set before the content is shown, so the screen can wake and display
        // over the keyguard.
        toBeShownOnLockScreen();
        // The profile must be read before initView, which loads the background picture only when
        // contactItem is non-null.
        contactItem = SessionManager.getProfile(AlarmLockscreenActivity.this);
        initView();
    }

    private void toBeShownOnLockScreen() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // The flags above are added on every version. From Q on, the activity methods are called
        // as well, while below Q the same flag set is added a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation. With valid extras each call releases the
        // previous player presenter and builds a new one in its place.
        initViewBundle(getIntent().getExtras());
    }

    /**
     * Needs setContentView to have run, since every view is looked up here and used without a null
     * check.
     */
    private void initView() {
        imgBack = findViewById(R.id.ivClose);
        btnLblAlarm = findViewById(R.id.btnLblAlarm);
        btnEditAlarm = findViewById(R.id.btnEditAlarm);
        mFrameLayout = findViewById(R.id.iv_video_big);
        LinearLayout btnOffAlarm = findViewById(R.id.btnOffAlarm);
        ivBgUser = findViewById(R.id.ivBgImage);

        ImageView orange = findViewById(R.id.ivBgOrange);
        ImageView ivlogo = findViewById(R.id.ivMvLogo);
        ImageView btnLike = findViewById(R.id.ivLike);
        ImageView bgRounded = findViewById(R.id.ivbgrounded);


        btnEditAlarm.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_white_background));
        btnOffAlarm.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_rectangle_detail_friend));
        imgBack.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_delete_icon));
        btnLblAlarm.setBackground(ContextCompat.getDrawable(this,R.drawable.btn_rounded_purple));
        btnLblAlarm.setBackgroundTintList(getColorStateList(R.color.color_orange_bg));
        btnLike.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_off_alarm));

        // Each image is resolved by name through getIdentifier and loaded with Glide. The same
        // drawable serves as placeholder, so it shows while the load runs.
        RequestOptions bgRadius = new RequestOptions();
        bgRadius.placeholder(R.drawable.ic_frame_alarm_orange);
        Glide.with(this).load(getResources().getIdentifier("ic_frame_alarm_orange", "drawable", getPackageName())).apply(bgRadius).into(bgRounded);

        RequestOptions maskOrange = new RequestOptions();
        maskOrange.placeholder(R.drawable.ic_primary_orange);
        Glide.with(this).load(getResources().getIdentifier("ic_primary_orange", "drawable", getPackageName())).apply(maskOrange).into(orange);

        RequestOptions logoAlvatia = new RequestOptions();
        logoAlvatia.placeholder(R.drawable.ic_alvatia_logo);
        Glide.with(this).load(getResources().getIdentifier("ic_alvatia_logo", "drawable", getPackageName())).apply(logoAlvatia).into(ivlogo);

        RequestOptions defaultImageOptions = new RequestOptions();
        defaultImageOptions.placeholder(R.drawable.dialerdefaultbg);
        // With no stored profile, the background image is never requested.
        if (contactItem != null){
            Glide.with(this).load(contactItem.getCaller_pic()).apply(defaultImageOptions).into(ivBgUser);
        }



        // The close icon and the off button end the alarm the same way.
        imgBack.setOnClickListener(view -> dismissAlarm());
        btnOffAlarm.setOnClickListener(view -> dismissAlarm());

    }

    /**
     * The profile is read again here rather than reusing contactItem. The cancelled alarm is keyed
     * by the profile's msisdn, not by the playing alarm's uid, and nothing is cancelled when no
     * profile is stored.
     */
    private void dismissAlarm() {
        ContactItem contactItem = SessionManager.getProfile(AlarmLockscreenActivity.this);
        if (contactItem != null) {
            TimeKeeper.cancelAlarm(contactItem.getMsisdn());
        }
        if (mExoPlayerPresenter != null){
            mExoPlayerPresenter.onReleasePlayer();
        }
        finish();
    }

    /**
     * Bundle.getInt returns 0 and getBoolean returns false for missing keys. An intent without
     * id_alarm therefore fails the id check and plays nothing.
     */
    private void initViewBundle(Bundle data) {
        if (data != null) {
            alarmListModel = getIntent().getParcelableExtra("alarmModel");
            String alarmModelLabel = data.getString("alarmModelLabel");
            int id_alarm = data.getInt("id_alarm");
            String label = data.getString("label");
            String video = data.getString("video");
            isSubuh = data.getBoolean("isSubuh");
            isAdzan = data.getBoolean("isAdzan");

            // All three must hold. For example, label "Wake", video "v.mp4" and id 0 leave the
            // screen without video and with the default button texts.
            if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(video) && id_alarm > 0) {
                // The edit button is hidden first, so the text set on it below is not visible on
                // this screen.
                btnEditAlarm.setVisibility(View.GONE);
                btnLblAlarm.setText(label);
                onlineVideoView(video, isAdzan);
                btnEditAlarm.setText("Edit Video Alarm");
            }
        }
    }

    /**
     * Releasing the previous presenter first keeps at most one player tied to mFrameLayout when
     * onResume runs again.
     */
    private void onlineVideoView(String path, boolean isAdzan) {

        if (mExoPlayerPresenter != null) {
            mExoPlayerPresenter.onReleasePlayer();
        }
        mExoPlayerPresenter = new ExoPlayerPresenterImpl(this, this, mFrameLayout, new ExoPlayerPresenterImpl.PlayerVideoListener() {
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
                // When the video stops, the alarm ends exactly as if the off button had been
                // pressed.
                dismissAlarm();
                System.out.println("Test");
            }

            @Override
            public void onFailedVideo() {
                // A failed video only shows a toast, and the screen stays open until dismissed.
                Toast.makeText(AlarmLockscreenActivity.this, "Can't play this video.", Toast.LENGTH_SHORT).show();
            }
        });
        mExoPlayerPresenter.initToPlayVideo(path, true, isAdzan);
    }


    @Override
    protected void onStop() {
        if (mExoPlayerPresenter != null) {
            // Leaving the screen releases the player; a later resume plays the video again.
            mExoPlayerPresenter.onReleasePlayer();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // After onStop the presenter field still holds the same instance, so this release applies
        // to a presenter onStop has already released.
        if (mExoPlayerPresenter != null) {
            mExoPlayerPresenter.onReleasePlayer();
        }
        super.onDestroy();

    }

}
