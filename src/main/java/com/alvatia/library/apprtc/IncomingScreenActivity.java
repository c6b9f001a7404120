/*
 * Shows an incoming app-to-app call from the Sinch service, then runs it after it is answered. The
 * screen reads the call id and caller id from the launching intent and looks the caller up in the
 * local database to fill in the name, number and pictures. It then attaches a call listener and
 * posts a status-bar notification. For a known number, a delayed lookup plays the caller's video,
 * either full screen for 9:16 or in a ratio-constrained frame; callers without a video get a
 * ringtone in onStart. Answer and decline come from the buttons or from a local broadcast, and
 * both first stop any video and ringtone. Ring and music volumes are saved on the first start,
 * changed while ringing, and restored in onDestroy; once the call connects, a timer refreshes the
 * duration label every half second.
 */
package com.alvatia.library.apprtc;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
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
import com.alvatia.library.db.VideoDBManager;
import com.alvatia.library.exo.ExoPlayerPresenterImpl;
import com.alvatia.library.icallservices.NotificationBroadcastReceiver;
import com.alvatia.library.util.RoundRectCornerImageView;
import com.alvatia.library.view.CallerViewUtil;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields below carry state between the lifecycle callbacks, the click and broadcast handlers
 * and the Sinch listener, all of which run on the main thread except the duration timer.
 */
public class IncomingScreenActivity extends AppCompatActivity{
    static final String TAG = IncomingScreenActivity.class.getSimpleName();
    /**
     * Created only in onCallEstablished, so both stay null for a call that never connects;
     * onDestroy cancels them only when both exist.
     */
    private Timer mTimer;
    private UpdateCallDurationTask mDurationTask;
    /**
     * mCallId comes from the "CALL_ID" extra and is the key for every getCall lookup; mCaller_id
     * comes from the "id" extra. Answering needs both to be non-empty, while declining needs only
     * mCallId.
     */
    private String mCallId, mCaller_id;
    private ImageButton answer, endCallButton;
    private LinearLayout ln_call_container;
    private TextView callState, callStatus;
    private TextView remoteUser, mTvUserNumber, mCallDuration;
    private ImageView profilePic, mIvLogo;
    private ToggleButton btnSpeaker, btnMic;
    /**
     * These flags mirror the toggle buttons and change only when the service interface is
     * available, so a tap while it is null leaves flag and button unchanged.
     */
    private boolean speakIsActive = false;
    private boolean micIsActive = false;
    /**
     * Set when the screen is built and reset when the call connects; updateCallDuration shows
     * nothing while this is still 0.
     */
    private long mCallStart = 0;
    private AudioManager mAudioManager;
    /**
     * Created lazily by setPlayRingtone, so it stays null for callers with a video, and every
     * stopRingtone call is guarded.
     */
    private AudioPlayer mAudioPlayer;
    private FrameLayout call_fragment_container;
    /**
     * The user's volumes, saved on the first start (-1 until then) and restored in onDestroy.
     */
    private int mCurrentMusicVolume = -1, mCurrentRingerVolume = -1;
    /**
     * Used as the absolute stream volume index for whichever stream should be heard while ringing.
     */
    private final int mRequiredVolume = 10;

    // button
    private ImageButton imgLikeDialer;
    private RelativeLayout mRlDialerBg, mRelaBg;
    private FrameLayout videoViewWrapper, frameFullScreen;
    private RoundRectCornerImageView mImageBackground;
    private ConstraintLayout constraintRatio,mCtFullscreen;
    private FrameLayout floating_answer_call_container, floating_decline_call_container,
            floating_end_call_action_button_container, floating_like_call_container;
    private ImageButton floating_end_call_action_button;
    private int mMarginStart = 0;
    private int mMarginEnd = 0;
    private boolean isVideo = false;
    /**
     * Becomes true only after call.answer() returns; onStart reads it so that returning to an
     * answered call does not ring again.
     */
    private boolean isAnswered = false;
    /**
     * Replaced each time a video starts; dismissVideoTone releases whichever presenter is current.
     */
    private ExoPlayerPresenterImpl mExoPlayerPresenter;
    /**
     * Runs the delayed video-tone lookup of inCommingProcess; answer and decline drop it.
     */
    private final Handler mVideoToneHandler = new Handler();

    public interface onSetTypefaceFontListener {
        void onSetFontOne(Typeface tp);

        void onSetFontTwo(Typeface tp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.hide();
        }
        setContentView(R.layout.activity_incoming_screen);

        // DBHelper creates the tables on a fresh install; Database only opens the file.
        DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        Database db = new Database(Constant.PATH_DATABASE, 2, true, 0);
        db.open();
        db.openReadOnly();
        // Fetched here because onStart, which runs after onCreate, reads and changes stream
        // volumes through it.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Must run after setContentView, because it binds the views, and its last step,
        // initialAction, reads the intent and uses those views.
        initial();
    }

    /**
     * Binds every view the screen uses and sets the drawables for the logo, the background and the
     * answer, decline and like buttons; initialAction is called last so that no listener or text
     * is set on an unbound view.
     */
    private void initial() {
        call_fragment_container = findViewById(R.id.call_fragment_container);
        ln_call_container = findViewById(R.id.ln_call_container);
        mImageBackground = findViewById(R.id.ivBgDetailAppToApp);
        remoteUser = findViewById(R.id.remoteUser);
        callStatus = findViewById(R.id.callStatus);
        callState = findViewById(R.id.callState);
        mTvUserNumber = findViewById(R.id.tvUserNumber);
        mCallDuration = findViewById(R.id.callDuration);
        profilePic = findViewById(R.id.profilePic);
        answer = findViewById(R.id.floating_answer_call);
        endCallButton = findViewById(R.id.floating_end_call);
        imgLikeDialer = findViewById(R.id.imgLikeDialer);
        floating_answer_call_container = findViewById(R.id.floating_answer_call_container);
        floating_decline_call_container = findViewById(R.id.floating_decline_call_container);
        floating_like_call_container = findViewById(R.id.floating_like_call_container);
        floating_end_call_action_button = findViewById(R.id.floating_out_call);
        floating_end_call_action_button_container = findViewById(R.id.floating_out_call_container);
        videoViewWrapper = findViewById(R.id.videoViewWrapperApp2App);
        constraintRatio = findViewById(R.id.constraintRatioApp2App);
        frameFullScreen = findViewById(R.id.frameFullDialerApp2App);
        mCtFullscreen = findViewById(R.id.constraintFullscreenApp2App);

        mRlDialerBg = findViewById(R.id.rlBgDialerPurple);
        mRelaBg = findViewById(R.id.rela);
        mIvLogo = findViewById(R.id.ivLogo);
        btnSpeaker = findViewById(R.id.btn_speaker);
        btnMic = findViewById(R.id.btn_mic);

        mIvLogo.setBackground(getDrawable(R.drawable.ic_alvatia_logo));
        mRelaBg.setBackground(getDrawable(R.drawable.ic_bg_friend_detail));
        floating_decline_call_container.setBackground(getDrawable(R.drawable.fab_red));
        endCallButton.setBackground(getDrawable(R.drawable.end_call_background));
        endCallButton.setImageDrawable(getDrawable(R.drawable.ic_end_call));

        // answare
        floating_answer_call_container.setBackground(getDrawable(R.drawable.fab_green));
        answer.setBackground(getDrawable(R.drawable.end_call_background));
        answer.setImageDrawable(getDrawable(R.drawable.ic_hangup_call));


        // button love
        imgLikeDialer.setBackground(getDrawable(R.drawable.end_call_background));
        imgLikeDialer.setImageDrawable(getDrawable(R.drawable.ic_floating_love_icon));

        initialAction();
    }

    /**
     * Plays the video inside the ratio-constrained videoViewWrapper; the listener callbacks only
     * print, so playback failures have no effect on the call.
     */
    private void setExoPlayVideo(Uri uriMp4, String sRepeat) {
        mExoPlayerPresenter = new ExoPlayerPresenterImpl(this, IncomingScreenActivity.this, videoViewWrapper, new
                ExoPlayerPresenterImpl.PlayerVideoListener() {
                    @Override
                    public void onPrepareVideo() {
                        System.out.println("Test");
                    }

                    @Override
                    public void onPlayVideo() {
                    }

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
                        System.out.println("Test");
                    }
                });
        mExoPlayerPresenter.initToPlayVideo(uriMp4, true, sRepeat);
    }

    /**
     * Same as setExoPlayVideo but renders into the full-screen frame used for 9:16 videos.
     */
    private void setExoPlayVideoFs(Uri uriMp4, String sRepeat) {
        mExoPlayerPresenter = new ExoPlayerPresenterImpl(this, IncomingScreenActivity.this, frameFullScreen, new
                ExoPlayerPresenterImpl.PlayerVideoListener() {
                    @Override
                    public void onPrepareVideo() {
                    }

                    @Override
                    public void onPlayVideo() {
                    }

                    @Override
                    public void onStopedVideo() {
                        System.out.println("Test");
                    }

                    @Override
                    public void onRelaseVideo() {

                    }

                    @Override
                    public void onFailedVideo() {

                    }
                });
        mExoPlayerPresenter.initToPlayVideo(uriMp4, true, sRepeat);
    }

    /**
     * The notifier instance may be null, in which case nothing is cleared.
     */
    private void clearNotification() {
        AppStatusBarNotifier notifier = AppStatusBarNotifier.getInstance(this);
        if (notifier != null) {
            notifier.clearAllNotifications();
        }
    }

    private void initialAction() {
        // Starts in the ringing layout: answer, decline and like are visible and the in-call end
        // button is hidden.
        isAnswareCall(false);

        callStatus.setText("App to App Call");
        callState.setText("Incoming Call");
        answer.setOnClickListener(mClickListener);
        endCallButton.setOnClickListener(mClickListener);
        btnSpeaker.setOnClickListener(mClickListener);
        btnMic.setOnClickListener(mClickListener);
        floating_end_call_action_button.setOnClickListener(mClickListener);

        // Without extras, mCallId, mCaller_id, sName and sMsisdn all stay null, so the texts keep
        // their layout defaults and sinchIsConnected later names the caller "Unknown Number".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCallId = extras.getString("CALL_ID");
            mCaller_id = extras.getString("id");
            if (!TextUtils.isEmpty(mCaller_id)) {
                // Looks the caller up by the id extra; a missing record falls through to the
                // unknown-caller branch below.
                ContactItem mDialerItem = Database.getCallerById(mCaller_id, this.getApplicationContext());
                if (mDialerItem != null) {
                    String msisdn = mDialerItem.getMsisdn();
                    String name = mDialerItem.name;
                    String picture = mDialerItem.caller_pic;
                    if (TextUtils.isEmpty(name)) {
                        name = "Unknown Number";
                    }
                    if (TextUtils.isEmpty(picture)) {
                        picture = "";
                    }
                    // sMsisdn is only set for a caller found in the database; it is what later
                    // lets sinchIsConnected start the video lookup.
                    sMsisdn = mDialerItem.msisdn;
                    sName = name;
                    mTvUserNumber.setText(msisdn);
                    remoteUser.setText(name);
                    // isVideo is true for a caller found in the database with a video; it decides
                    // in onStart between the video path and the ringtone.
                    isVideo = !TextUtils.isEmpty(mDialerItem.getVideo_caller());
                    showBackgroundScreen(picture);
                } else {
                    isVideo = false;
                    mTvUserNumber.setVisibility(View.GONE);
                    remoteUser.setText("Unknown Number");
                    showBackgroundScreen("");
                }
            }else{
                isVideo = false;
                mTvUserNumber.setVisibility(View.GONE);
                remoteUser.setText("Unknown Number");
                showBackgroundScreen("");
            }
        }

        try {
            // Starts the duration clock from the moment the screen is built; onCallEstablished
            // restarts it when the call actually connects.
            mCallStart = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last because it relies on sName and sMsisdn, which are filled in above.
        sinchIsConnected();
    }

    /**
     * Filled in initialAction from the database record; sName is also used in both notification
     * texts, and sMsisdn selects the video.
     */
    private String sMsisdn;
    private String sName;

    /**
     * Dispatches on view id; the ringing decline button and the in-call end button both lead to
     * declineClicked.
     */
    private final View.OnClickListener mClickListener = (View v) -> {
        int id = v.getId();
        if (id == R.id.floating_answer_call) {
            answerClicked();
        } else if (id == R.id.floating_end_call || id == R.id.floating_out_call) {
            declineClicked();
        } else if (id == R.id.btn_speaker) {
            if (speakIsActive) {
                if (SinchConnection.getInstance(this).getSinchServiceInterface() != null) {
                    speakIsActive = false;
                    SinchConnection.getInstance(this).getSinchServiceInterface().settSpeaker(false);
                    btnSpeaker.setSelected(false);
                }
            } else {
                if (SinchConnection.getInstance(this).getSinchServiceInterface() != null) {
                    speakIsActive = true;
                    SinchConnection.getInstance(this).getSinchServiceInterface().settSpeaker(true);
                    btnSpeaker.setSelected(true);
                }
            }
        } else if (id == R.id.btn_mic) {
            // The mic flag and the value sent are inverted: selecting the button passes false to
            // settMicrophone and deselecting passes true. sinchIsConnected starts with true and
            // the flag false, so the first tap sends false and selects the button.
            if (micIsActive) {
                if (SinchConnection.getInstance(this).getSinchServiceInterface() != null) {
                    micIsActive = false;
                    SinchConnection.getInstance(this).getSinchServiceInterface().settMicrophone(true);
                    btnMic.setSelected(false);
                }
            } else {
                if (SinchConnection.getInstance(this).getSinchServiceInterface() != null) {
                    micIsActive = true;
                    SinchConnection.getInstance(this).getSinchServiceInterface().settMicrophone(false);
                    btnMic.setSelected(true);
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Lets another component answer or decline this call with a local broadcast carrying a
        // "state" extra.
        // Registered once however often the screen starts; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(NotificationBroadcastReceiver.ACTION_STATE_INCALL);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionImcomingBR);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(actionImcomingBR, filter);
        try {
            // Once answered, a restart must not ring or change the volumes again.
            if (!isAnswered) defaultRingerMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered first so a late broadcast cannot reach a destroyed screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionImcomingBR);
        CallerViewUtil.getInstance(getApplicationContext()).dismissView();
        // Hangs up the call if the service still returns it and clears the notification and caller
        // view, so leaving the screen ends the call.
        declineClicked();
        // The timer exists only if the call connected, so both are checked before cancelling.
        if (mDurationTask != null && mTimer != null) {
            mDurationTask.cancel();
            mTimer.cancel();
        }
        try {
            // Puts both streams back to the levels saved on the first start.
            resetCurrentRingerMode();
            dismissVideoTone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // While the screen is hidden the ring stream goes back to the saved level and music is
            // silenced; the next onStart raises the volumes again if the call is still unanswered.
            muteRingerMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The video tone is released when the screen leaves the foreground and is not restarted by
        // onStart.
        dismissVideoTone();
    }

    /**
     * true shows only the in-call end button; false shows answer, decline and like. If any
     * container is unbound, nothing changes.
     */
    private void isAnswareCall(boolean isAnswareCall) {
        if (floating_end_call_action_button_container != null && floating_decline_call_container != null &&
                floating_answer_call_container != null &&
                floating_like_call_container != null) {
            if (isAnswareCall) {
                floating_end_call_action_button_container.setVisibility(View.VISIBLE);
                floating_decline_call_container.setVisibility(View.GONE);
                floating_answer_call_container.setVisibility(View.GONE);
                floating_like_call_container.setVisibility(View.GONE);
            } else {
                floating_end_call_action_button_container.setVisibility(View.GONE);
                floating_decline_call_container.setVisibility(View.VISIBLE);
                floating_answer_call_container.setVisibility(View.VISIBLE);
                floating_like_call_container.setVisibility(View.VISIBLE);
            }
        }
    }

    private final BroadcastReceiver actionImcomingBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignored while the screen is finishing, so a broadcast that arrives after answer or
            // decline has already ended the screen does nothing.
            if (intent != null && !isFinishing()) {
                String data = intent.getStringExtra("state");
                if (!TextUtils.isEmpty(data)) {
                    // Only the exact state "answare" answers; any other non-empty value declines,
                    // and an empty or missing state is ignored.
                    if (data.equals("answare")) {
                        answerClicked();
                    } else {
                        declineClicked();
                    }
                }
            }
        }
    };

    /**
     * Works in whole seconds and does not roll minutes into hours: 125000 ms gives 125 s, which is
     * "02:05", and 3725000 ms gives "62:05". Locale.US keeps the digits ASCII.
     */
    private String formatTimespan(long timespan) throws Exception {
        long totalSeconds = timespan / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Runs on the Timer's background thread, so the view update is posted to the UI thread.
     */
    private class UpdateCallDurationTask extends TimerTask {
        @Override
        public void run() {
            IncomingScreenActivity.this.runOnUiThread(() -> updateCallDuration());
        }
    }

    private void updateCallDuration() {
        if (mCallStart > 0) {
            try {
                mCallDuration.setText(formatTimespan(System.currentTimeMillis() - mCallStart));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any failure to build or start the player is only printed, which leaves the call ringing
     * silently.
     */
    private void setPlayRingtone() {
        try {
            // Kept across onStart calls, so playRingtone replaces the ringtone it already plays.
            if (mAudioPlayer == null) mAudioPlayer = new AudioPlayer(this);
            mAudioPlayer.playRingtone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void answerClicked() {
        // Drops a pending video lookup so the video cannot start after the call has been answered.
        mVideoToneHandler.removeCallbacksAndMessages(null);
        dismissVideoTone();
        if (mAudioPlayer != null) {
            mAudioPlayer.stopRingtone();
        }
        // With a missing id, no service interface or no call, nothing happens and the screen stays
        // on the ringing layout.
        if (!TextUtils.isEmpty(mCallId) && !TextUtils.isEmpty(mCaller_id)) {
            if (SinchConnection.getInstance(this).getSinchServiceInterface() != null) {
                try {
                    Call call = SinchConnection.getInstance(this).getSinchServiceInterface().getCall(mCallId);
                    if (call != null) {
                        call.answer();
                        clearNotification();
                        CallerViewUtil.getInstance(getApplicationContext()).dismissView();

                        // Reveals the background image and the call controls that the 9:16 video
                        // path may have hidden or covered.
                        if (mImageBackground != null && ln_call_container != null) {
                            mImageBackground.setVisibility(View.VISIBLE);
                            ln_call_container.setVisibility(View.VISIBLE);
                        }

                        isAnswareCall(true);
                        isAnswered = true;
                    }
                } catch (Exception e) {
                    clearNotification();
                    CallerViewUtil.getInstance(getApplicationContext()).dismissView();
                    finish();
                }
            }
        }
    }

    /**
     * Always clears the notification and finishes, even when the call id is empty, the service is
     * absent or the hangup fails.
     */
    private void declineClicked() {
        mVideoToneHandler.removeCallbacksAndMessages(null);
        dismissVideoTone();
        if (mAudioPlayer != null) {
            mAudioPlayer.stopRingtone();
        }

        if (!TextUtils.isEmpty(mCallId)) {
            if (SinchConnection.getInstance(this).getSinchServiceInterface() != null) {
                try {
                    Call call = SinchConnection.getInstance(this).getSinchServiceInterface().getCall(mCallId);
                    if (call != null) {
                        call.hangup();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        clearNotification();
        CallerViewUtil.getInstance(getApplicationContext()).dismissView();
        finish();
    }

    /**
     * Attached to the call in sinchIsConnected; its callbacks drive the notification, the duration
     * timer and closing the screen.
     */
    private class SinchCallListener implements CallListener{

        @Override
        public void onCallProgressing(Call call) {
            Log.d(TAG,"Call progressing");
        }

        @Override
        public void onCallEstablished(Call call) {
            AppStatusBarNotifier notifier = AppStatusBarNotifier.getInstance(IncomingScreenActivity.this);
            if(notifier != null){
                // Switches the notification from the incoming text to the active-call text.
                notifier.updateNotification("Call Active", "Calling From "+sName, "during call", IncomingScreenActivity.class);
            }
            callState.setText("Connected");
            // From now on the volume keys adjust the voice-call stream instead of the ringer.
            IncomingScreenActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            try {
                mCallStart = System.currentTimeMillis();
                mTimer = new Timer();
                mDurationTask = new UpdateCallDurationTask();
                // First tick runs at once and then every 500 ms, so the label is updated twice a
                // second.
                mTimer.schedule(mDurationTask,0,500);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onCallEnded(Call call) {
            clearNotification();
            CallerViewUtil.getInstance(getApplicationContext()).dismissView();
            if(mAudioPlayer != null){
                mAudioPlayer.stopRingtone();
            }
            finish();
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {

        }
    }

    /**
     * A non-empty picture URL is loaded into the profile image (center-cropped, corners rounded by
     * 25 px) and into the background, with placeholders shown until it arrives. An empty one loads
     * the default drawables, looked up by resource name. Load errors are only printed.
     */
    private void showBackgroundScreen(String pic) {
        try {
            if (!TextUtils.isEmpty(pic)) {
                RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.default_userpicture);
                Glide.with(this).load(pic).apply(options.transforms(new CenterCrop(), new RoundedCorners(25))).into(profilePic);

                RequestOptions backgroundOptions = new RequestOptions();
                backgroundOptions.placeholder(R.drawable.icx_bgdialer);
                Glide.with(this).load(pic).apply(backgroundOptions).into(mImageBackground);
            } else {
                Glide.with(this).load(getResources().getIdentifier("default_userpicture", "drawable",
                        getPackageName())).apply(new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(25))).into(profilePic);

                RequestOptions backgroundOptions = new RequestOptions();
                backgroundOptions.placeholder(R.drawable.icx_bgdialer);
                Glide.with(this).load(getResources().getIdentifier("icx_bgdialer", "drawable",
                        getPackageName())).apply(backgroundOptions).into(mImageBackground);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts when both the service interface and the call exist; otherwise the screen stays
     * without a listener or notification.
     */
    private void sinchIsConnected() {
        if (SinchConnection.getInstance(this).getSinchServiceInterface() != null) {
            try {
                Call onCall = SinchConnection.getInstance(this).getSinchServiceInterface().getCall(mCallId);
                if (onCall != null) {
                    // Without this listener the screen would never see the call connect or end.
                    onCall.addCallListener(new SinchCallListener());
                    AppStatusBarNotifier notifier = AppStatusBarNotifier.getInstance(this);
                    if (notifier != null) {
                        if (TextUtils.isEmpty(sName)) {
                            sName = "Unknown Number";
                        }
                        notifier.updateNotification("Incoming Call", "Calling from " + sName, "incoming", IncomingScreenActivity.class);
                    }
                    if (SinchConnection.getInstance(this).getSinchServiceInterface() != null) {
                        // Every incoming call starts with the speaker off and
                        // settMicrophone(true), matching the unselected buttons.
                        SinchConnection.getInstance(this).getSinchServiceInterface().settSpeaker(false);
                        SinchConnection.getInstance(this).getSinchServiceInterface().settMicrophone(true);
                    }
                    // Only callers found in the database have a number, so unknown callers never
                    // get a video lookup.
                    if (!TextUtils.isEmpty(sMsisdn)) {
                        inCommingProcess(sMsisdn);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                clearNotification();
                CallerViewUtil.getInstance(getApplicationContext()).dismissView();
                finish();
            }
        }
    }


    /**
     * The null checks let it run before any video or view exists; it is called from answer,
     * decline, onStop and onDestroy.
     */
    public void dismissVideoTone() {
        if (mExoPlayerPresenter != null) {
            mExoPlayerPresenter.onReleasePlayer();
        }
        if (videoViewWrapper != null) {
            videoViewWrapper.setVisibility(View.GONE);
        }
        if (frameFullScreen != null) {
            frameFullScreen.setVisibility(View.GONE);
        }

    }

    /**
     * Looks the caller up again by number. A record yields the video, its ratio and its duration,
     * which setPlayVideo receives as the repeat argument; no record or an error leaves the screen
     * without video.
     */
    public void inCommingProcess(String msisdn) {
        // The lookup runs one second later on the main thread, unless the call was answered or
        // declined first.
        mVideoToneHandler.postDelayed(() -> {
            try {
                ContactItem mDialerItem = Database.getCallerByMSISDN(msisdn, this.getApplicationContext());
                if (mDialerItem != null) {
                    // The file SyncVideoServices downloaded, else the video URL.
                    String sUriLocalPath_MP4 = VideoDBManager.getInstance(this).getLastPath(mDialerItem.getCaller_id());
                    if (TextUtils.isEmpty(sUriLocalPath_MP4)) {
                        sUriLocalPath_MP4 = mDialerItem.getVideo_caller();
                    }
                    String sRatioPath_MP4 = mDialerItem.getRatio();
                    String sRepeat = mDialerItem.getDuration();
                    setPlayVideo(Uri.parse(sUriLocalPath_MP4), sRatioPath_MP4, sRepeat);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1000);
    }

    private void setConstraintView(String sRatio) {
        // Unknown or missing ratios fall back to 4:5
        String sRatioConstraint = "4:5";
        if (TextUtils.isEmpty(sRatio)) {
            mMarginStart = 80;
            mMarginEnd = 80;
        } else {
            switch (sRatio) {
                case "9:16":
                    mMarginStart = 64;
                    mMarginEnd = 64;
                    sRatioConstraint = "9:16";
                    break;
                case "3:4":
                    mMarginStart = 64;
                    mMarginEnd = 64;
                    sRatioConstraint = "3:4";
                    break;
                case "16:9":
                    mMarginStart = 64;
                    mMarginEnd = 64;
                    sRatioConstraint = "16:9";
                    break;
                case "1:1":
                    mMarginStart = 80;
                    mMarginEnd = 80;
                    sRatioConstraint = "1:1";
                    break;
                default:
                    mMarginStart = 80;
                    mMarginEnd = 80;
                    break;
            }
        }

        // Keeps the call fragment container drawn above the video before the ratio is applied.
        constraintRatio.bringChildToFront(call_fragment_container);
        ConstraintSet constraintSet = new ConstraintSet();
        // Copies the current constraints, changes only the video frame's dimension ratio and
        // applies them back, so other constraints stay as laid out.
        constraintSet.clone(constraintRatio);
        constraintSet.setDimensionRatio(videoViewWrapper.getId(), sRatioConstraint);
        constraintSet.applyTo(constraintRatio);
    }

    /**
     * A "9:16" ratio, in any case, goes full screen: it hides the dialer background and the ratio
     * layout and shows the call controls over the video. Any other ratio uses the ratio layout and
     * hides the call controls. A null ratio throws on equalsIgnoreCase, which is caught here, so
     * nothing plays.
     */
    private void setPlayVideo(Uri sUriLocalPath_MP4, String sRatioPath_MP4, String sRepeat) {
        try {
            if (sRatioPath_MP4.equalsIgnoreCase("9:16")) {
                mRlDialerBg.setVisibility(View.GONE);
                mCtFullscreen.setVisibility(View.VISIBLE);

                constraintRatio.setVisibility(View.GONE);
                ln_call_container.setVisibility(View.VISIBLE);
                frameFullScreen.bringToFront();
                setExoPlayVideoFs(sUriLocalPath_MP4, sRepeat);
            } else {
                mCtFullscreen.setVisibility(View.GONE);
                constraintRatio.setVisibility(View.VISIBLE);
                ln_call_container.setVisibility(View.GONE);
                setConstraintView(sRatioPath_MP4);
                setExoPlayVideo(sUriLocalPath_MP4, sRepeat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without an audio manager; the flag argument 0 changes the volumes without
     * showing the system volume panel.
     */
    private void defaultRingerMode() {
        if (mAudioManager == null) {
            return;
        }
        // A later start finds the volumes muteRingerMode set in onStop, so they are saved only once.
        if (mCurrentMusicVolume < 0) {
            mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mCurrentRingerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        }

        // isVideo was set in onCreate before onStart runs, so it already says whether the caller
        // was found with a video. Those callers get a silent ring stream and music at
        // mRequiredVolume; the others get the ringtone at mRequiredVolume with music at 0.
        if (mCurrentRingerVolume >= 0 && isVideo) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 0,0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mRequiredVolume,0);
        }else if (mCurrentRingerVolume >= 0 && !isVideo){
            // The ringtone starts before the ring stream is raised to mRequiredVolume.
            setPlayRingtone();
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mRequiredVolume
                    ,0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,0);
        }
    }

    /**
     * Acts only once volumes have been saved, since before that mCurrentRingerVolume is still -1.
     */
    private void muteRingerMode() {
        if (mCurrentMusicVolume >= 0 && mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mCurrentRingerVolume,0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,0);
        }
    }

    /**
     * Runs from onDestroy and writes back both saved levels without checking whether they were
     * ever read.
     */
    private void resetCurrentRingerMode() {
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mCurrentRingerVolume,0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVolume,0);
        }
    }

    private void getCurrentRingerMode() {
        if (mAudioManager == null) {
            return;
        }
        mCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentRingerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

}
