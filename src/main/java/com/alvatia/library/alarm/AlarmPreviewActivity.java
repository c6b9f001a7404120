/*
 * Shows the alarm as a dimmed, transparent window over the lock screen and plays its video.
 * AlarmBroadcastReceiver's notification opens it with label, video and id_alarm extras. onCreate
 * sets window flags and binds the views, and onResume reads the extras and starts playback through
 * ExoPlayerPresenterImpl when all three are usable. Unlike AlarmLockscreenActivity, it loads no
 * profile picture, stays open when the video stops, passes false for isAdzan, and hides the close
 * and edit controls when a non-empty isService extra is present. Dismissing cancels the TimeKeeper
 * alarm under the profile's msisdn, and the player is released in onStop.
 */
package com.alvatia.library.alarm;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alvatia.library.R;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.exo.ExoPlayerPresenterImpl;
import com.alvatia.library.util.SessionManager;
import com.tomergoldst.timekeeper.core.TimeKeeper;

import java.util.ArrayList;

public class AlarmPreviewActivity extends Activity {

    private ImageView imgBack;
    private Button btnLblAlarm, btnEditAlarm;
    private FrameLayout mFrameLayout;
    private AlarmListModel alarmListModel;
    private ExoPlayerPresenterImpl mExoPlayerPresenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toBeShownOnLockScreen();
        // These flags are added on every version, along with FLAG_IGNORE_CHEEK_PRESSES.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // With FLAG_DIM_BEHIND, whatever lies behind the window is darkened by 0.75.
        this.getWindow().setDimAmount(0.75f);
        setContentView(R.layout.activity_alarm_preview);
        // The transparent window background lets the dimmed content behind show around the layout.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }

    private void toBeShownOnLockScreen() {

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // setTurnScreenOn and setShowWhenLocked exist from API 27 (O_MR1). Older versions get the
        // same effect from window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. Returning here releases the previous player (onStop may already
        // have) and builds a new one from the same extras.
        initViewBundle(getIntent().getExtras());
    }

    private void initView() {
        imgBack = findViewById(R.id.ivClose);
        btnLblAlarm = findViewById(R.id.btnLblAlarm);
        btnEditAlarm = findViewById(R.id.btnEditAlarm);
        mFrameLayout = findViewById(R.id.iv_video_big);
        LinearLayout btnOffAlarm = findViewById(R.id.btnOffAlarm);

        ImageView ivlogo = findViewById(R.id.ivMvLogo);
        ImageView bgRounded = findViewById(R.id.ivbgrounded);
        ImageView btnLike = findViewById(R.id.ivLike);
        TextView tvcountIcon = findViewById(R.id.tvCountLike);

        // Draws the logo above its sibling views inside its parent.
        ivlogo.bringToFront();


        btnEditAlarm.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_white_background));
        btnOffAlarm.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_rectangle_detail_friend));
        imgBack.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_delete_icon));
        btnLblAlarm.setBackground(ContextCompat.getDrawable(this,R.drawable.btn_rounded_purple));
        btnLblAlarm.setBackgroundTintList(getColorStateList(R.color.color_orange_bg));
        btnLike.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_off_alarm));



        RequestOptions bgRadius = new RequestOptions();
        bgRadius.placeholder(R.drawable.ic_frame_alarm_orange);
        Glide.with(this).load(getResources().getIdentifier("ic_frame_alarm_orange", "drawable", getPackageName())).apply(bgRadius).into(bgRounded);

        RequestOptions logoAlvatia = new RequestOptions();
        logoAlvatia.placeholder(R.drawable.ic_alvatia_logo);
        Glide.with(this).load(getResources().getIdentifier("ic_alvatia_logo", "drawable", getPackageName())).apply(logoAlvatia).into(ivlogo);



        // Both controls lead to the same dismissal. When isService hides imgBack, only the off
        // button remains.
        imgBack.setOnClickListener(view -> dismissAlarm());
        btnOffAlarm.setOnClickListener(view -> dismissAlarm());

    }

    /**
     * The cancelled alarm is keyed by the profile's msisdn, and nothing is cancelled when no
     * profile is stored. The player is released before finish.
     */
    private void dismissAlarm() {
        ContactItem contactItem = SessionManager.getProfile(AlarmPreviewActivity.this);
        if (contactItem != null) {
            TimeKeeper.cancelAlarm(contactItem.getMsisdn());
        }
        if (mExoPlayerPresenter != null){
            mExoPlayerPresenter.onReleasePlayer();
        }
        finish();
    }

    private void initViewBundle(Bundle data) {
        if (data != null) {
            alarmListModel = getIntent().getParcelableExtra("alarmModel");
            String alarmModelLabel = data.getString("alarmModelLabel");
            ArrayList<Integer> listRepeat = data.getIntegerArrayList("listRepeat");
            int id_alarm = data.getInt("id_alarm");
            long timeMs = data.getLong("timeMs");
            String label = data.getString("label");
            String video = data.getString("video");
            String isService = data.getString("isService");
            // The receiver sends id_alarm 0 when no stored alarm matched its time. In that case
            // this check fails and no video plays.
            if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(video) && id_alarm > 0) {
                // Any non-empty value hides the close icon and the edit button. The receiver's
                // intent sets no isService, so its notification shows both.
                if (!TextUtils.isEmpty(isService)) {
                    imgBack.setVisibility(View.GONE);
                    btnEditAlarm.setVisibility(View.GONE);
                }
                btnLblAlarm.setText(label);
                // isAdzan is always false on this screen, unlike the lock-screen activity, which
                // passes the extra.
                onlineVideoView(video, false);
                btnEditAlarm.setText("Edit Video Alarm");
            }
        }
    }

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

            // Unlike AlarmLockscreenActivity, the end of the video does not dismiss this screen.
            @Override
            public void onStopedVideo() {
                System.out.println("Test");
            }

            @Override
            public void onRelaseVideo() {
                System.out.println("Test");
            }

            @Override
            public void onFailedVideo() {
                Toast.makeText(AlarmPreviewActivity.this, "Can't play this video.", Toast.LENGTH_SHORT).show();
            }
        });
        mExoPlayerPresenter.initToPlayVideo(path, true, isAdzan);
    }


    /**
     * This is the only release tied to the lifecycle here, and onResume builds a new player if the
     * activity returns.
     */
    @Override
    protected void onStop() {
        if (mExoPlayerPresenter != null) {
            mExoPlayerPresenter.onReleasePlayer();
        }
        super.onStop();
    }

}
