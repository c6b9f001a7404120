/*
 * Full-screen outgoing call screen that stays over the lock screen. onCreate opens the database
 * and binds views. It reads the call id and callee id from the launch extras, fills in name,
 * number and picture, attaches a call listener, and posts an "outgoing" status notification. The
 * listener drives the state text, the progress tone and a duration timer that starts when the call
 * connects. The end button, the call-ended event, a "decline" broadcast and onDestroy all funnel
 * into endCall. endCall hangs up, clears the notification, dismisses the caller overlay and
 * finishes the activity.
 */
package com.alvatia.library.apprtc;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.alvatia.library.R;
import com.alvatia.library.db.Constant;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.db.DBHelper;
import com.alvatia.library.db.Database;
import com.alvatia.library.icallservices.NotificationBroadcastReceiver;
import com.alvatia.library.util.RoundRectCornerImageView;
import com.alvatia.library.util.SessionManager;
import com.alvatia.library.view.CallerViewUtil;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OutgoingScreenActivity extends AppCompatActivity implements View.OnClickListener {

    private AudioPlayer mAudioPlayer;
    private String mCallId;
    private long mCallStart = 0;
    private String sMsisdn;
    private Timer mTimer;
    private TextView mCallerName, mCallerMsisdn, mCallState, mCallStatus, mCallDuration;
    private ImageButton endCallButton;
    private RoundRectCornerImageView imgBackground;
    private ImageView userPic, dialerLogo, mIvGradient;
    private RelativeLayout mRelaBg, mBgPurple;
    private FrameLayout frameEndCall;
    private ToggleButton btnSpeaker, btnMic;
    private boolean speakIsActive = false;
    private boolean micIsActive = false;
    private UpdateCallDurationTask mDurationTask;
    private String sName;
    private LinearLayout lnCallContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the screen wake the device, show above the keyguard, stay lit and ignore
        // cheek presses during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.hide();
        }

        setContentView(R.layout.activity_outgoing_screen);

        // Opened before initial() because initialAction looks the caller up through Database.
        // DBHelper creates the tables on a fresh install; Database only opens the file.
        DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        Database database = new Database(Constant.PATH_DATABASE, 2, true, 0);
        database.open();
        database.openReadOnly();
        initial();
    }

    private void initial() {
        mCallDuration = findViewById(R.id.callDuration);
        mCallerName = findViewById(R.id.remoteUser);
        mCallerMsisdn = findViewById(R.id.tvMsisdnUser);
        mCallStatus = findViewById(R.id.callStatus);
        mCallState = findViewById(R.id.callState);
        endCallButton = findViewById(R.id.floating_end_call_action_button);
        imgBackground = findViewById(R.id.ivBgDetail);
        userPic = findViewById(R.id.userPic);
        btnSpeaker = findViewById(R.id.btn_speaker);
        btnMic = findViewById(R.id.btn_mic);
        dialerLogo = findViewById(R.id.dialer_logo);
        mRelaBg = findViewById(R.id.rela);
        mBgPurple = findViewById(R.id.rlBgDialerPurple);
        mIvGradient = findViewById(R.id.bgGradient);
        frameEndCall = findViewById(R.id.floating_end_call_action_button_container);

        mRelaBg.setBackground(getDrawable(R.drawable.ic_bottom_profile_detail));
        mBgPurple.setBackground(getDrawable(R.drawable.bg_rounded_dialer));
        mIvGradient.setBackground(getDrawable(R.drawable.bg_gradient_black));
        frameEndCall.setBackground(getDrawable(R.drawable.fab_red));
        endCallButton.setBackground(getDrawable(R.drawable.end_call_background));
        endCallButton.setImageDrawable(getDrawable(R.drawable.fab_ic_end_call));

        // Glide rejects loads for a destroyed activity, so the logo load is skipped once the
        // activity is already finishing.
        if (!isFinishing()) {
            Glide.with(this)
                    .load(getResources().getIdentifier("ic_alvatia_logo", "drawable", getPackageName()))
                    .into(dialerLogo);
        }

        lnCallContainer = findViewById(R.id.ln_call_container);

        // Runs only after every view above is bound, because initialAction writes to them and sets
        // their listeners.
        initialAction();

    }

    private void initialAction() {
        lnCallContainer.setVisibility(View.VISIBLE);
        // The player is used for the ringing progress tone, which is started and stopped by the
        // call listener and by endCall.
        mAudioPlayer = new AudioPlayer(this);

        btnSpeaker.setOnClickListener(this);
        btnMic.setOnClickListener(this);
        endCallButton.setOnClickListener(this);

        // Expects "CALL_ID" and "id" extras. A callee not found in the database shows as
        // "Unknown Number"; the call listener is attached either way.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // mCallId is what sinchIsConnected and endCall use to find the call. Without it no
            // listener is attached and endCall cannot hang up.
            mCallId = extras.getString("CALL_ID");
            String pCallerId = extras.getString("id");
            if (!TextUtils.isEmpty(pCallerId)) {
                ContactItem contactItem = Database.getCallerById(pCallerId, getApplicationContext());
                if (null != contactItem) {
                    // A blank number becomes "", which later skips the caller overlay lookup in
                    // sinchIsConnected.
                    sMsisdn = TextUtils.isEmpty(contactItem.msisdn) ? "" : contactItem.msisdn;
                    sName = TextUtils.isEmpty(contactItem.name) ? "Unknown Number" : contactItem.name;
                    String sImg = TextUtils.isEmpty(contactItem.caller_pic) ? "" : contactItem.caller_pic;
                    mCallerName.setText(sName);
                    mCallerMsisdn.setText(sMsisdn);
                    showBackgroundScreen(sImg);
                    // All three branches attach the listener, but when there are no extras at all
                    // none of them runs and mCallId stays null.
                    sinchIsConnected();
                } else {
                    mCallerName.setText("Unknown Number");
                    showBackgroundScreen("");
                    sinchIsConnected();
                }

            } else {
                mCallerName.setText("Unknown Number");
                showBackgroundScreen("");
                sinchIsConnected();
            }
        }

        // sName is null when the callee was not found, giving e.g. "Calling to Unknown Number".
        showNotification("Calling", "Calling to " + (sName == null ? "Unknown Number" : sName), "outgoing");

        try {
            // This start time is overwritten in onCallEstablished, so the displayed duration
            // counts from connection, not from dialling.
            mCallStart = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a 500 ms delay this looks the number up in the database. A lookup that throws is
     * printed and treated like "not found". Only a found contact shows the caller overlay through
     * CallerViewUtil.
     */
    private void outGoingCallProcess(String msisdn) {
        new Handler().postDelayed(() -> {
            ContactItem item = null;
            try {
                item = Database.getCallerByMSISDN(msisdn, getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (item == null)
                return;

            CallerViewUtil.getInstance(OutgoingScreenActivity.this).showView(msisdn,
                    true, false);

            if (SessionManager.getProfile(OutgoingScreenActivity.this) == null) {
                return;
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        // Each toggle changes its flag and selected state only when the service interface is
        // available. Otherwise the click changes nothing.
        if (btnSpeaker == v) {
            if (speakIsActive) {
                if (SinchConnection.getInstance(OutgoingScreenActivity.this)
                        .getSinchServiceInterface() != null) {
                    speakIsActive = false;
                    SinchConnection.getInstance(OutgoingScreenActivity.this)
                            .getSinchServiceInterface().settSpeaker(false);
                    btnSpeaker.setSelected(false);
                }
            } else {
                if (SinchConnection.getInstance(OutgoingScreenActivity.this)
                        .getSinchServiceInterface() != null) {
                    speakIsActive = true;
                    SinchConnection.getInstance(OutgoingScreenActivity.this)
                            .getSinchServiceInterface().settSpeaker(true);
                    btnSpeaker.setSelected(true);
                }
            }
        } else if (btnMic == v) {
            // micIsActive marks the muted state. Turning it on passes false to settMicrophone and
            // selects the button, while turning it off passes true and deselects it.
            if (micIsActive) {
                if (SinchConnection.getInstance(OutgoingScreenActivity.this)
                        .getSinchServiceInterface() != null) {
                    micIsActive = false;
                    SinchConnection.getInstance(OutgoingScreenActivity.this)
                            .getSinchServiceInterface().settMicrophone(true);
                    btnMic.setSelected(false);
                }
            } else {
                if (SinchConnection.getInstance(OutgoingScreenActivity.this)
                        .getSinchServiceInterface() != null) {
                    micIsActive = true;
                    SinchConnection.getInstance(OutgoingScreenActivity.this)
                            .getSinchServiceInterface().settMicrophone(false);
                    btnMic.setSelected(true);
                }
            }
        } else if (endCallButton == v) {
            endCall();
        }
    }

    @Override
    public void onBackPressed() {
        // User should exit activity by ending call, not by going back.
    }

    /**
     * With a URL, the same image is loaded twice: center-cropped with 25 px rounded corners into
     * the small picture, and unchanged into the full background, each with a placeholder while
     * loading. Without a URL, the default drawables are used.
     */
    private void showBackgroundScreen(String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.default_userpicture);
            Glide.with(this).load(imageUrl)
                    .apply(requestOptions.transforms(new CenterCrop(), new RoundedCorners(25)))
                    .into(userPic);
            RequestOptions backgroundOptions = new RequestOptions();
            backgroundOptions.placeholder(R.drawable.icx_bgdialer);
            Glide.with(this).load(imageUrl).apply(backgroundOptions).into(imgBackground);
        } else {
            Glide.with(this)
                    .load(getResources().getIdentifier("default_userpicture", "drawable", getPackageName()))
                    .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(25)))
                    .into(userPic);
            RequestOptions backgroundOptions = new RequestOptions();
            backgroundOptions.placeholder(R.drawable.icx_bgdialer);
            Glide.with(this)
                    .load(getResources().getIdentifier("icx_bgdialer", "drawable", getPackageName()))
                    .apply(backgroundOptions)
                    .into(imgBackground);
        }
    }

    /**
     * Needs both a service interface and a call id, and does nothing if either is missing. For a
     * found call it attaches the listener, sets the labels, and resets speaker off and mic on so
     * the deselected buttons match the false flags. If the call is not found the screen closes
     * without hanging up. An exception is printed and leaves the screen open.
     */
    private void sinchIsConnected() {
        if (SinchConnection.getInstance(OutgoingScreenActivity.this)
                .getSinchServiceInterface() != null && !TextUtils.isEmpty(mCallId)) {
            try {
                Call call = SinchConnection.getInstance(OutgoingScreenActivity.this)
                        .getSinchServiceInterface().getCall(mCallId);
                if (call != null) {
                    call.addCallListener(new SinchCallListener());
                    mCallStatus.setText("App to App Call");
                    mCallState.setText("Calling");
                    if (SinchConnection.getInstance(OutgoingScreenActivity.this)
                            .getSinchServiceInterface() != null) {
                        SinchConnection.getInstance(OutgoingScreenActivity.this).
                                getSinchServiceInterface().settSpeaker(false);
                        SinchConnection.getInstance(OutgoingScreenActivity.this).
                                getSinchServiceInterface().settMicrophone(true);
                    }
                    btnSpeaker.setSelected(false);
                    btnMic.setSelected(false);
                    // The caller overlay is attempted only when the callee has a number.
                    if (!TextUtils.isEmpty(sMsisdn)) {
                        outGoingCallProcess(sMsisdn);
                    }
                } else {
                    clearNotification();
                    CallerViewUtil.getInstance(getApplicationContext()).dismissView();
                    finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens for the in-call state broadcast; only "decline" acts, ending the call.
        // Registered once however often the screen starts; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(NotificationBroadcastReceiver.ACTION_STATE_INCALL);
        // Unregistering a receiver that is not registered is harmless, so this is safe on the
        // first start.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callStateBR);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(callStateBR, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is removed before endCall, so a late "decline" broadcast cannot trigger a
        // second teardown.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callStateBR);
        CallerViewUtil.getInstance(getApplicationContext()).dismissView();
        // Hangs up if the call is still live when the screen is destroyed. The finish() inside
        // endCall has no further effect at this point.
        endCall();
        // The timer exists only after the call connected, so before that there is nothing to
        // cancel.
        if (mDurationTask != null && mTimer != null) {
            mDurationTask.cancel();
            mTimer.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The caller overlay is removed whenever the screen leaves view, not only when the call
        // ends.
        CallerViewUtil.getInstance(getApplicationContext()).dismissView();
    }

    private class SinchCallListener implements CallListener {

        @Override
        public void onCallEnded(Call call) {
            if (mAudioPlayer != null)
                mAudioPlayer.stopProgressTone();
            // Restores the volume keys to the music stream after they were switched to voice-call
            // volume on connection.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            endCall();
        }

        @Override
        public void onCallEstablished(Call call) {
            // On connection the overlay and tone stop and the volume keys switch to call volume.
            // The clock restarts, and the timer refreshes the duration immediately and then every
            // 500 ms.
            CallerViewUtil.getInstance(OutgoingScreenActivity.this).dismissView();
            if (mAudioPlayer != null)
                mAudioPlayer.stopProgressTone();
            mCallState.setText("Connected");
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            try {
                mCallStart = System.currentTimeMillis();
                mTimer = new Timer();
                mDurationTask = new UpdateCallDurationTask();
                mTimer.schedule(mDurationTask, 0, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCallProgressing(Call call) {
            mCallState.setText("Ringing");
            if (mAudioPlayer != null)
                mAudioPlayer.playProgressTone();
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> list) {
        }
    }

    /**
     * Can be reached from the end button, onCallEnded, the decline broadcast and onDestroy. The
     * order is: stop the tone, hang up the call if it can still be found, remove the notification,
     * dismiss the overlay, then finish. A failed lookup or hangup is printed and the cleanup still
     * runs.
     */
    private void endCall() {
        if (mAudioPlayer != null) {
            mAudioPlayer.stopProgressTone();
        }

        if (SinchConnection.getInstance(OutgoingScreenActivity.this)
                .getSinchServiceInterface() != null
                && !TextUtils.isEmpty(mCallId)) {
            try {
                Call call = SinchConnection.getInstance(OutgoingScreenActivity.this)
                        .getSinchServiceInterface().getCall(mCallId);
                if (call != null) {
                    call.hangup();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clearNotification();
        CallerViewUtil.getInstance(getApplicationContext()).dismissView();
        finish();
    }

    private void clearNotification() {
        AppStatusBarNotifier mAppStatusBarNotifier = AppStatusBarNotifier.getInstance(OutgoingScreenActivity.this);
        if (mAppStatusBarNotifier != null) {
            mAppStatusBarNotifier.clearAllNotifications();
        }
    }

    protected void showNotification(String appName, String name, String callstate) {
        // A notification is posted only when both title and message are non-empty. Tapping it
        // reopens this activity.
        if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(name)) {
            return;
        }
        AppStatusBarNotifier mAppStatusBarNotifier = AppStatusBarNotifier.getInstance(OutgoingScreenActivity.this);
        if (mAppStatusBarNotifier != null) {
            mAppStatusBarNotifier.updateNotification(appName, name, callstate, OutgoingScreenActivity.class);
        }
    }

    /**
     * Whole seconds only, with minutes not wrapped into hours. For example, 125000 ms gives 125 s,
     * which becomes "02:05", and 3725000 ms gives 62 min 5 s, which becomes "62:05".
     */
    private String formatTimespan(long timespan) throws Exception {
        long totalSeconds = timespan / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private class UpdateCallDurationTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask runs on the Timer's own thread, so the view update is posted to the UI
            // thread.
            runOnUiThread(OutgoingScreenActivity.this::updateCallDuration);
        }
    }

    private void updateCallDuration() {
        // A start time of 0 means no call has started, and the label is left as it is.
        if (mCallStart > 0) {
            try {
                mCallDuration.setText(formatTimespan(System.currentTimeMillis() - mCallStart));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final BroadcastReceiver callStateBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (context == null && intent == null) {
                return;
            }

            // Broadcasts are ignored while the activity is finishing, so teardown does not run
            // twice.
            if (!OutgoingScreenActivity.this.isFinishing()) {
                String state = intent.getStringExtra("state");
                if (!TextUtils.isEmpty(state)) {
                    // Only the "decline" state acts; other state values are ignored.
                    if (state.equals("decline")) {
                        endCall();
                    }

                }
            }
        }
    };
}
