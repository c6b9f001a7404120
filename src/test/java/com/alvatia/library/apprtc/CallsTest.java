/*
 * Exercises the app's calling screens under Robolectric: MainActivity receives channel methods,
 * its calling client reaches a second CallClient started in setUp, and the tests check the screens
 * started, their text and views, the call notification with id 10, the audio manager and the
 * floating windows. Every screen opened through open is recorded so tearDown can close it before
 * the second client stops. Time moves in two ways: idle runs main-looper tasks already due,
 * idleFor advances the looper clock, and some loops also sleep in real time.
 */
package com.alvatia.library.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alvatia.library.R;
import com.alvatia.library.TestSupport;
import com.alvatia.library.db.ContactDBManager;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.db.VideoDBManager;
import com.alvatia.library.view.VideoToneView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melsarex.mvicalls.MainActivity;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * sinch_key/initialize_key start the calling client, call_key opens the outgoing
 * screen, calls to this user open the incoming screen, and the floating caller window follows an
 * outgoing call. The other party is a second CallClient of the Sinch replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Caller id this device's client is started with through sinch_key.
     */
    private static final String OWN = "6281100001";
    /**
     * Caller id of the other party's client; call_key dials it and cacheOther stores a contact
     * under it.
     */
    private static final String OTHER = "6281100002";
    /**
     * Phone number stored for the other party, shown by the screens when the contact is cached.
     */
    private static final String OTHER_MSISDN = "6281234567";

    private Application app;
    private CallClient other;
    /**
     * Every call that reached the other client, in order; tests answer or hang up these from the
     * far side.
     */
    private final List<Call> reachedOther = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        other = new CallClient(OTHER);
        // The listener only records calls; they keep ringing until a test acts on them.
        other.setCallClientListener((client, call) -> reachedOther.add(call));
        other.start();
        // The default ringtone is a playable file to the media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : screens) {
            // Screens a test already destroyed are skipped, so only live ones go through pause,
            // stop and destroy.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // The other client stops after the screens close, then idle runs whatever that posted.
        other.stop();
        idle();
    }

    // --- helpers ---

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs tasks falling due in that span, unlike
        // idle, which runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MainActivity mainWithDartCall(String method, String callerId) {
        // setup takes the activity through create, start and resume, so its engine is ready for
        // the channel call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart(main, method, callerId);
        return main;
    }

    private static void dart(MainActivity main, String method, String callerId) {
        // Map.of rejects null values, so a null caller id sends no arguments at all, as
        // initialize_key is called.
        main.getFlutterEngine().getDartExecutor().invokeMethod("samples.flutter.io/platform_view",
                method, callerId == null ? null : Map.of("caller_id", callerId), new TestSupport.Reply());
        idle();
    }

    private void cacheOther(String video, String ratio) {
        // A cached contact with a status text and the given ratio; with a null video the caller
        // has no video tone and the phone rings instead.
        ContactItem item = TestSupport.contact(OTHER, OTHER_MSISDN, "Budi", video);
        item.status_caller = "Lagi sibuk";
        item.ratio = ratio;
        ContactDBManager.getInstance(app).insertContact(item);
    }

    private Intent nextScreen(Class<?> screen) {
        // Takes the next intent from the started-activity queue, failing unless it is for that
        // screen; the intent is consumed.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // Recorded before returning, so tearDown closes it even when a later assertion fails.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        idle();
        return c.get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Notification callNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The call notification is posted with id 10; null once it is cancelled.
        return shadowOf(nm).getNotification(10);
    }

    /** Presses a notification action as the system would: its broadcast reaches the receiver. */
    private void press(Notification.Action action) throws Exception {
        // send can throw PendingIntent.CanceledException, hence the throws clause.
        action.actionIntent.send();
        idle();
    }

    private List<View> floatingWindows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> found = new ArrayList<>();
        // Only VideoToneView windows count; other views in the WindowManager are ignored.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof VideoToneView) {
                found.add(v);
            }
        }
        return found;
    }

    /** The ringtone the screen's player holds (the app's AudioPlayer keeps it private). */
    private static Ringtone ringtone(IncomingScreenActivity screen) throws Exception {
        // Reads the private fields by reflection: the screen's mAudioPlayer, then that player's
        // ringtone, which is null once the player no longer holds one.
        Field player = IncomingScreenActivity.class.getDeclaredField("mAudioPlayer");
        Field tone = AudioPlayer.class.getDeclaredField("ringtone");
        player.setAccessible(true);
        tone.setAccessible(true);
        return (Ringtone) tone.get(player.get(screen));
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Video players not yet released: each holds a volume-change receiver until its release. */
    private int livePlayers() {
        int n = 0;
        // Counts receivers whose filter has the volume-changed action; 0 means every player was
        // released.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("android.media.VOLUME_CHANGED_ACTION")) n++;
        }
        return n;
    }

    // --- tests ---

    /** On a fresh install, before any sync, both screens open and show an unknown number. */
    @Test
    public void callScreensOpenOnAFreshInstall() {
        // No contact is cached, so both directions fall back to the unknown-number text.
        MainActivity main = mainWithDartCall("sinch_key", OWN);
        dart(main, "call_key", OTHER);
        assertEquals("Unknown Number", text(open(OutgoingScreenActivity.class, nextScreen(OutgoingScreenActivity.class)), R.id.remoteUser));
        other.callUser(OWN, null);
        idle();
        assertEquals("Unknown Number", text(open(IncomingScreenActivity.class, nextScreen(IncomingScreenActivity.class)), R.id.remoteUser));
    }

    /** sinch_key and initialize_key start this user's client; an empty id starts none. */
    @Test
    public void sinchKeyAndInitializeKeyStartTheClientThatReceivesCalls() {
        // An empty id starts no client, so the call placed next reaches nobody and no screen
        // starts.
        MainActivity main = mainWithDartCall("sinch_key", "");
        other.callUser(OWN, null);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        dart(main, "sinch_key", OWN);
        Call call = other.callUser(OWN, null);
        idle();
        Intent incoming = nextScreen(IncomingScreenActivity.class);
        // The incoming intent carries the call's id as CALL_ID and the caller's id as id.
        assertEquals(call.getCallId(), incoming.getStringExtra("CALL_ID"));
        assertEquals(OTHER, incoming.getStringExtra("id"));

        // initialize_key takes the own caller id from the Flutter preferences file, under the
        // "flutter." key prefix; using a third id shows the stored value is used, not OWN.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.ownCallerId", "6281100003").commit();
        dart(main, "initialize_key", null);
        call = other.callUser("6281100003", null);
        idle();
        assertEquals(call.getCallId(), nextScreen(IncomingScreenActivity.class).getStringExtra("CALL_ID"));
    }

    /** call_key places the call; the screen follows Ringing, Connected, hang-up. */
    @Test
    public void callKeyOpensOutgoingScreenThatFollowsTheCall() throws Exception {
        // With the contact cached, the screen shows its name and number instead of the unknown
        // text.
        cacheOther(null, null);
        MainActivity main = mainWithDartCall("sinch_key", OWN);
        dart(main, "call_key", OTHER);
        Intent intent = nextScreen(OutgoingScreenActivity.class);
        assertEquals(OTHER, intent.getStringExtra("id"));
        // The call reached the other client exactly once, and its id is the one passed to the
        // screen.
        assertEquals(1, reachedOther.size());
        Call theirs = reachedOther.get(0);
        assertEquals(theirs.getCallId(), intent.getStringExtra("CALL_ID"));

        OutgoingScreenActivity screen = open(OutgoingScreenActivity.class, intent);
        assertEquals("Budi", text(screen, R.id.remoteUser));
        assertEquals(OTHER_MSISDN, text(screen, R.id.tvMsisdnUser));
        assertEquals("Ringing", text(screen, R.id.callState));
        Notification n = callNotification();
        // Ongoing while ringing, with a single action, the one that hangs up when pressed.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, n.actions.length);

        theirs.answer();
        idle();
        assertEquals("Connected", text(screen, R.id.callState));
        // Each pass sleeps 200 ms and advances the looper 500 ms; up to 50 passes, 10 s real and
        // 25 s looper time, for the timer to read 00:01 to 00:09.
        for (int i = 0; i < 50 && !text(screen, R.id.callDuration).matches("00:0[1-9]"); i++) {
            Thread.sleep(200);
            idleFor(500);
        }
        assertTrue(text(screen, R.id.callDuration), text(screen, R.id.callDuration).matches("00:0[1-9]"));

        // Each button toggles: the first clicks turn the speaker on and the microphone mute on,
        // the second clicks turn both off.
        screen.findViewById(R.id.btn_speaker).performClick();
        screen.findViewById(R.id.btn_mic).performClick();
        assertTrue(audio().isSpeakerphoneOn());
        assertTrue(audio().isMicrophoneMute());
        screen.findViewById(R.id.btn_speaker).performClick();
        screen.findViewById(R.id.btn_mic).performClick();
        assertFalse(audio().isSpeakerphoneOn());
        assertFalse(audio().isMicrophoneMute());

        // The far side hangs up: the screen finishes and the notification is cancelled.
        theirs.hangup();
        idle();
        assertTrue(screen.isFinishing());
        assertNull(callNotification());
    }

    /** Outgoing branches: unknown callee, end-call button, notification hang-up, lost call id. */
    @Test
    public void outgoingScreenEndsByButtonOrNotificationAndShowsUnknownCallee() throws Exception {
        MainActivity main = mainWithDartCall("sinch_key", OWN);
        dart(main, "call_key", OTHER);
        OutgoingScreenActivity screen = open(OutgoingScreenActivity.class, nextScreen(OutgoingScreenActivity.class));
        assertEquals("Unknown Number", text(screen, R.id.remoteUser));
        assertEquals("Ringing", text(screen, R.id.callState));
        // Ending before the callee answers leaves the far side's call ENDED with cause CANCELED.
        screen.findViewById(R.id.floating_end_call_action_button).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(CallState.ENDED, reachedOther.get(0).getState());
        assertEquals(CallEndCause.CANCELED, reachedOther.get(0).getDetails().getEndCause());
        assertNull(callNotification());

        // Caching the contact now affects only the next call's screen.
        cacheOther(null, null);
        dart(main, "call_key", OTHER);
        screen = open(OutgoingScreenActivity.class, nextScreen(OutgoingScreenActivity.class));
        // The notification's single action ends the second call, reachedOther index 1.
        press(callNotification().actions[0]);
        assertTrue(screen.isFinishing());
        assertEquals(CallState.ENDED, reachedOther.get(1).getState());

        // A CALL_ID the client does not know makes the screen finish right after setup.
        Intent lost = new Intent(app, OutgoingScreenActivity.class)
                .putExtra("CALL_ID", "no-such-call").putExtra("id", OTHER);
        assertTrue(open(OutgoingScreenActivity.class, lost).isFinishing());
    }

    /** An incoming call opens the screen; the notification's answer connects it. */
    @Test
    public void incomingCallIsAnsweredFromTheNotificationAndEnded() throws Exception {
        // Ring volume above zero keeps the ringer on, so the ringtone must play.
        audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        cacheOther(null, null);
        mainWithDartCall("sinch_key", OWN);
        Call mine = other.callUser(OWN, null);
        idle();
        Intent intent = nextScreen(IncomingScreenActivity.class);
        IncomingScreenActivity screen = open(IncomingScreenActivity.class, intent);
        assertEquals("Budi", text(screen, R.id.remoteUser));
        assertEquals(OTHER_MSISDN, text(screen, R.id.tvUserNumber));
        assertTrue(ringtone(screen).isPlaying()); // a cached caller without a video rings
        Notification n = callNotification();
        // Two actions: index 0 answers, index 1 declines.
        assertEquals(2, n.actions.length);

        press(n.actions[0]);
        assertEquals(CallState.ESTABLISHED, mine.getState());
        assertEquals("Connected", text(screen, R.id.callState));
        // Stopping and restarting the screen after the answer must not bring the ringtone back.
        screens.get(0).pause().stop().start().resume(); // screen off and on during the call
        assertNull(ringtone(screen));
        // After answering, only the hang-up control shows; answer, decline and like are gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.floating_out_call_container).getVisibility());
        for (int id : new int[]{R.id.floating_answer_call_container, R.id.floating_decline_call_container,
                R.id.floating_like_call_container}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }

        screen.findViewById(R.id.floating_out_call).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // Ending the call from the answering side gives the caller HUNG_UP.
        assertEquals(CallEndCause.HUNG_UP, mine.getDetails().getEndCause());
    }

    /** Incoming branches: unknown caller rings, decline before answer, no call id, caller hangs up. */
    @Test
    public void incomingScreenRingsForUnknownCallerAndClosesOnDeclineOrHangUp() throws Exception {
        audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0); // the phone's ringer is on
        // Distinct ring and music volumes, checked unchanged once the screen is destroyed.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        mainWithDartCall("sinch_key", OWN);
        Call mine = other.callUser(OWN, null);
        idle();
        IncomingScreenActivity screen = open(IncomingScreenActivity.class, nextScreen(IncomingScreenActivity.class));
        assertEquals("Unknown Number", text(screen, R.id.remoteUser));
        Ringtone first = ringtone(screen);
        assertTrue(first.isPlaying());
        // The restart may give the screen a new ringtone; the decline must stop both the first and
        // the second.
        screens.get(0).pause().stop().start().resume(); // screen off and on while it rings
        Ringtone second = ringtone(screen);
        press(callNotification().actions[1]);
        assertTrue(screen.isFinishing());
        // Declining from the notification gives the caller DENIED.
        assertEquals(CallEndCause.DENIED, mine.getDetails().getEndCause());
        assertNull(callNotification());
        assertFalse(first.isPlaying() || second.isPlaying());
        // Destroyed here, so tearDown skips it.
        screens.get(0).pause().stop().destroy();
        assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_RING));

        mine = other.callUser(OWN, null);
        idle();
        screen = open(IncomingScreenActivity.class, nextScreen(IncomingScreenActivity.class));
        // The caller hangs up while it still rings, and the screen finishes on its own.
        mine.hangup();
        idle();
        assertTrue(screen.isFinishing());

        mine = other.callUser(OWN, null);
        idle();
        Intent noId = nextScreen(IncomingScreenActivity.class);
        // Without CALL_ID the answer button has no call to answer: the call stays PROGRESSING and
        // the screen stays open until the end button closes it.
        noId.removeExtra("CALL_ID");
        screen = open(IncomingScreenActivity.class, noId);
        screen.findViewById(R.id.floating_answer_call).performClick();
        assertEquals(CallState.PROGRESSING, mine.getState());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.floating_end_call).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * A synced caller's downloaded video tone plays, not its URL: full screen for 9:16, else in the
     * ratio frame.
     */
    @Test
    public void cachedCallersVideoTonePlaysInTheFrameItsRatioChooses() throws Exception {
        // A local file of 64 zero bytes; the video entry points here, so the contact's URL is
        // never played.
        File video = new File(app.getFilesDir(), "tone.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        mainWithDartCall("sinch_key", OWN);
        for (String ratio : new String[]{"9:16", "3:4"}) {
            // Each pass caches the contact with that pass's ratio and maps OTHER to the local file
            // in the video table.
            cacheOther("https://videos.example/budi.mp4", ratio);
            VideoDBManager.getInstance(app).insertOrUpdateVideo(OTHER, video.getPath());
            other.callUser(OWN, null);
            idle();
            IncomingScreenActivity screen = open(IncomingScreenActivity.class, nextScreen(IncomingScreenActivity.class));
            // One second of looper time covers the screen's 1 s video lookup.
            idleFor(1000);
            ViewGroup full = screen.findViewById(R.id.frameFullDialerApp2App);
            ViewGroup framed = screen.findViewById(R.id.videoViewWrapperApp2App);
            boolean fullScreen = ratio.equals("9:16");
            // Exactly one frame holds a single PlayerView: the full-screen frame for 9:16, the
            // ratio frame otherwise.
            assertEquals(fullScreen, full.getChildCount() == 1 && full.getChildAt(0) instanceof PlayerView);
            assertEquals(!fullScreen, framed.getChildCount() == 1 && framed.getChildAt(0) instanceof PlayerView);
            PlayerView player = (PlayerView) (fullScreen ? full : framed).getChildAt(0);
            assertEquals(Uri.fromFile(video), player.getPlayer().getCurrentMediaItem().playbackProperties.uri);
            assertEquals(fullScreen ? View.VISIBLE : View.GONE,
                    screen.findViewById(R.id.constraintFullscreenApp2App).getVisibility());
            assertEquals(fullScreen ? View.GONE : View.VISIBLE,
                    screen.findViewById(R.id.constraintRatioApp2App).getVisibility());
            if (!fullScreen) {
                // The ratio frame takes the contact's ratio string as its dimension ratio.
                assertEquals("3:4", ((ConstraintLayout.LayoutParams) framed.getLayoutParams()).dimensionRatio);
            }
            // Ending each call closes the screen, so the next pass opens a fresh one.
            screen.findViewById(R.id.floating_end_call).performClick();
            idle();
        }
    }

    /**
     * A video tone does not start after an early answer; a declined one is released and its timed
     * restart dropped.
     */
    @Test
    public void videoToneStopsForGoodOnAnswerOrDecline() throws Exception {
        // A 44-byte header plus 16000 data bytes: mono 16-bit samples at 8000 Hz take 16000 bytes
        // per second, so the data lasts 1 s.
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN); // 1 s of silence
        // Header fields in order: RIFF size 36 + 16000, fmt chunk of 16 bytes, PCM format 1, one
        // channel, 8000 Hz, 16000 bytes per second, block size 2, 16 bits, then the data chunk
        // size.
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        File video = new File(app.getFilesDir(), "tone.wav");
        Files.write(video.toPath(), wav.array());
        // Here video_caller is the local path itself, with ratio 9:16 and duration "1".
        ContactItem item = TestSupport.contact(OTHER, OTHER_MSISDN, "Budi", video.getPath());
        item.ratio = "9:16";
        item.duration = "1";
        ContactDBManager.getInstance(app).insertContact(item);
        mainWithDartCall("sinch_key", OWN);
        other.callUser(OWN, null);
        idle();
        IncomingScreenActivity screen = open(IncomingScreenActivity.class, nextScreen(IncomingScreenActivity.class));
        screen.findViewById(R.id.floating_answer_call).performClick(); // before the tone's 1 s lookup
        // 1500 ms of looper time passes the moment the tone would start; since the call was
        // answered first, no live player may remain.
        idleFor(1500);
        assertEquals(0, livePlayers());
        // Ends the first call before the second one is placed.
        screen.findViewById(R.id.floating_out_call).performClick();

        other.callUser(OWN, null);
        idle();
        screen = open(IncomingScreenActivity.class, nextScreen(IncomingScreenActivity.class));
        idleFor(1000);
        Player player = ((PlayerView) ((ViewGroup) screen.findViewById(R.id.frameFullDialerApp2App)).getChildAt(0)).getPlayer();
        // Up to 100 passes of 100 ms, in both real and looper time, for the player to reach READY.
        for (int i = 0; i < 100 && player.getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(100);
            idleFor(100);
        }
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        screen.findViewById(R.id.floating_end_call).performClick();
        // Two seconds of real and looper time for any timed restart to fall due; the player must
        // stay IDLE with its receiver gone.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            idleFor(100);
        }
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(0, livePlayers());
    }

    /** The floating caller window shows during an outgoing call and goes on connect or end. */
    @Test
    public void floatingCallerWindowFollowsOutgoingCallToCachedNumber() throws Exception {
        cacheOther(null, null);
        MainActivity main = mainWithDartCall("sinch_key", OWN);
        dart(main, "call_key", OTHER);
        open(OutgoingScreenActivity.class, nextScreen(OutgoingScreenActivity.class));
        idleFor(500);
        // Half a second of looper time lets the window appear; exactly one shows the cached name,
        // number and status.
        List<View> windows = floatingWindows();
        assertEquals(1, windows.size());
        View window = windows.get(0);
        assertEquals("Budi", ((TextView) window.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(OTHER_MSISDN, ((TextView) window.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals("Lagi sibuk", ((TextView) window.findViewById(R.id.tv_status)).getText().toString());
        // The far side answering removes the window; the second call checks the same for a
        // hang-up.
        reachedOther.get(0).answer();
        idle();
        assertEquals(Collections.emptyList(), floatingWindows());

        dart(main, "call_key", OTHER);
        open(OutgoingScreenActivity.class, nextScreen(OutgoingScreenActivity.class));
        idleFor(500);
        assertEquals(1, floatingWindows().size());
        reachedOther.get(1).hangup();
        idle();
        assertEquals(Collections.emptyList(), floatingWindows());
    }
}
