/*
 * Drives the app's get_profile and set_alarm channel methods through a started MainActivity
 * against a local BackendServer that serves files from a temporary videos folder. It then checks
 * what the app saved in SessionManager and preferences, which services and activities it started,
 * and what the shadowed AlarmManager, NotificationManager and WindowManager hold. Each setUp
 * resets the app's static state, starts the server, stores its base URL and builds MainActivity,
 * in that order. Asynchronous work is awaited by polling: await for a condition, awaitAnswers for
 * a count of finished HTTP calls seen in OkHttp's log.
 */
package com.alvatia.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvatia.backend.BackendServer;
import com.alvatia.library.alarm.AlarmListModel;
import com.alvatia.library.alarm.AlarmLockscreenActivity;
import com.alvatia.library.alarm.AlarmPreviewActivity;
import com.alvatia.library.alarm.AlarmService;
import com.alvatia.library.alarm.VideoAlarmView;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.pojo.RawModel;
import com.alvatia.library.services.DownloadVideoService;
import com.alvatia.library.util.PreferenceUtil;
import com.alvatia.library.util.SessionManager;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;
import com.melsarex.mvicalls.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * get_profile and set_alarm from the Dart side against the backend stand-in: the registered
 * profile and its downloaded video; the alarm list in the session, the scheduled alarm, and what
 * its firing brings (notification and the preview it opens, AlarmService, lock screen or floating
 * window).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndAlarmTest {
    /**
     * Channel name on MainActivity's Flutter engine; dart() sends every method here.
     */
    private static final String CHANNEL = "samples.flutter.io/platform_view";
    /**
     * Bytes of default.mp4 as written in setUp; a successful profile download must reproduce them
     * exactly in current_video.mp4.
     */
    private static final byte[] DEFAULT_VIDEO = "default video".getBytes(StandardCharsets.UTF_8);
    /**
     * Alarm time in epoch milliseconds for the set_alarm tests: the scheduled trigger must equal
     * it, and the alarm seeded at AT + 60_000 ms must not be the one that fires.
     */
    private static final long AT = 1893456000000L;
    /** The app's HTTP log (OkHttp's logging interceptor): counts the answered and failed calls. */
    private static final Logger HTTP_LOG = Logger.getLogger(OkHttpClient.class.getName());

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Finished HTTP calls, raised by httpEnds and read by awaitAnswers; it belongs to the test
     * instance, so each test starts from zero.
     */
    private final AtomicInteger answered = new AtomicInteger();
    /**
     * Adds one per finished call: the logging interceptor closes an answered call with a line
     * starting "<-- END HTTP" and a failed one with "<-- HTTP FAILED", so request lines, headers
     * and null messages are ignored.
     */
    private final java.util.logging.Handler httpEnds = new java.util.logging.Handler() {
        @Override
        public void publish(LogRecord r) {
            String m = r.getMessage();
            if (m != null && (m.startsWith("<-- END HTTP") || m.startsWith("<-- HTTP FAILED"))) {
                answered.incrementAndGet();
            }
        }

        // flush and close have nothing to do, since the handler keeps only the counter.
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private Application app;
    private BackendServer server;
    /**
     * True while this test has not stopped the server itself, so tearDown never stops it a second
     * time.
     */
    private boolean serverUp;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must come first, so the previous test's singletons and database are gone before anything
        // here touches the app.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Only default.mp4 and alarm.mp4 are written; gone.mp4 is never created, so a URL for it
        // cannot be downloaded.
        File videos = tmp.newFolder("videos");
        Files.write(new File(videos, "default.mp4").toPath(), DEFAULT_VIDEO);
        Files.write(new File(videos, "alarm.mp4").toPath(), "alarm video".getBytes(StandardCharsets.UTF_8));
        // The last argument names the file the server treats as default; the profile test expects
        // a new registration's video_caller to be that file's URL.
        server = new BackendServer(0, videos, "default.mp4");
        server.start();
        serverUp = true;
        // Stored with commit before MainActivity is built, so the value is on disk before the app
        // starts; the tests expect every app call to reach this server.
        PreferenceUtil.getEditor(app).putString(PreferenceUtil.BASE_URL, server.getBaseUrl()).commit();
        // Attached before the activity exists so no call the app starts escapes the counter.
        HTTP_LOG.addHandler(httpEnds);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // HTTP_LOG is static, so without removal each test's handler would stay attached and keep
        // counting for later tests.
        HTTP_LOG.removeHandler(httpEnds);
        if (serverUp) server.stop();
    }

    @Test
    public void getProfileRegistersAndDownloadsTheProfileVideo() throws Exception {
        // user_data is read by position: msisdn, OS, SIM serial and device id, in the order the
        // next assertion checks.
        dart("get_profile", Collections.singletonMap("user_data",
                Arrays.asList("08123456789", "android", "8962-sim", "device-1")));
        RawModel raw = SessionManager.getRawModel(app);
        assertEquals(Arrays.asList("08123456789", "android", "8962-sim", "device-1"),
                Arrays.asList(raw.getMsisdn(), raw.getOs(), raw.getSerial_sim(), raw.getDevice_id()));

        // The profile arrives through an asynchronous register call, so the test polls for it
        // rather than reading at once.
        await(() -> SessionManager.getProfile(app) != null);
        ContactItem profile = SessionManager.getProfile(app);
        // Registering the same msisdn on the server again yields the caller_id the stored profile
        // is expected to carry.
        ContactItem registered = server.register("08123456789", null, null);
        assertEquals("08123456789", profile.msisdn);
        assertEquals(registered.caller_id, profile.caller_id);
        assertEquals(server.getVideoUrl("default.mp4"), profile.video_caller);

        // Robolectric does not run started services by itself, so the intent is taken from the
        // shadow's queue and run by hand.
        Intent download = nextStartedService(DownloadVideoService.class);
        assertNotNull(download);
        List<String> broadcasts = new ArrayList<>();
        // Registered before the service runs so the completion broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.melsarex.mvicalls.DEMO_UPLOAD_VIDEO"));
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(DownloadVideoService.class, download).create().startCommand(0, 1);
        // The broadcast marks the end of the download, after which the saved file is compared byte
        // for byte.
        await(() -> !broadcasts.isEmpty());
        assertArrayEquals(DEFAULT_VIDEO, Files.readAllBytes(
                new File(app.getFilesDir(), "video_profile/current_video.mp4").toPath()));
    }

    /**
     * A failed first download is tried again at the next start; a later sync without a profile
     * or with a failed download leaves the next one free, and no progress notification stays.
     */
    @Test
    public void failedOrEmptyProfileDownloadsLeaveTheNextOneFree() throws Exception {
        // Same path the first test checks; each successful run below overwrites it.
        File video = new File(app.getFilesDir(), "video_profile/current_video.mp4");
        // gone.mp4 is absent from the served folder, so this download fails and the first-sync
        // flag must stay false, leaving the default video to be fetched at the next start.
        downloadProfileVideo("gone.mp4");
        assertFalse(PreferenceUtil.getPref(app).getBoolean(PreferenceUtil.FIRST_SYNC_DEFAULT_VIDEO, false));
        // The retry with an existing file succeeds and writes the default video.
        downloadProfileVideo("default.mp4");
        assertArrayEquals(DEFAULT_VIDEO, Files.readAllBytes(video.toPath()));

        // Clears the "own" entry in the alarm package's preferences; the null run after it is the
        // sync without a profile that the method comment names.
        com.alvatia.library.alarm.PreferenceUtil.getEditor(app).remove("own").commit();
        // Order matters: a run with no profile and a failed run come before alarm.mp4, whose
        // success shows neither of them blocked the next download.
        downloadProfileVideo(null);
        downloadProfileVideo("gone.mp4");
        downloadProfileVideo("alarm.mp4");
        assertEquals("alarm video", new String(Files.readAllBytes(video.toPath()), StandardCharsets.UTF_8));
        // No run above, failed ones included, may leave a notification behind.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    /** Stores a profile with that video of the server (none: no profile), then runs one download. */
    private void downloadProfileVideo(String name) throws Exception {
        // With null the saved profile stays as it is and only the service runs.
        if (name != null) {
            SessionManager.saveProfile(app, TestSupport.contact("1", "628", "Ann", server.getVideoUrl(name)));
        }
        // Built without an intent, so the service works from the saved profile; waiting until it
        // stops itself keeps runs from overlapping.
        DownloadVideoService service = Robolectric.buildService(DownloadVideoService.class).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void registerAnswerThatIsNot200StoresNoProfile() throws Exception {
        // An empty msisdn is stored as none, and the backend answers code "400" without data.
        dart("get_profile", Collections.singletonMap("user_data", Arrays.asList("", "android", "sim", "dev")));
        // Only the register call is made; waiting for its end and its callback makes the null
        // profile a settled result rather than a race.
        awaitAnswers(1);
        assertNull(SessionManager.getProfile(app));
        // The raw user data is saved even though registration failed.
        assertEquals("android", SessionManager.getRawModel(app).getOs());
        // No profile, so no download: the started-service queue holds no DownloadVideoService and
        // the helper returns null.
        assertNull(nextStartedService(DownloadVideoService.class));
    }

    @Test
    public void setAlarmFiresIntoNotificationAndAlarmScreens() throws Exception {
        String msisdn = "628111";
        // Two alarms for one msisdn, seeded in this order: first the one a minute after AT, then
        // the one due at AT.
        seedAlarm(msisdn, "Other", AT + 60_000);
        seedAlarm(msisdn, "Wake up", AT);
        // A registered profile for the msisdn is in place before set_alarm runs.
        SessionManager.saveProfile(app, server.register(msisdn, "Ann", null));

        // timeInMs goes as a string, as the Dart side sends it; the alarm list is fetched from the
        // backend asynchronously.
        dart("set_alarm", args(msisdn, String.valueOf(AT)));
        await(() -> SessionManager.getAlarmArrayList(app) != null);
        List<AlarmListModel> alarms = SessionManager.getAlarmArrayList(app);
        // The stored list keeps the backend's order, which is seed order rather than time order,
        // so the alarm due at AT is the second entry.
        assertEquals(Arrays.asList("Other", "Wake up"), Arrays.asList(alarms.get(0).getLabel(), alarms.get(1).getLabel()));
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // The next scheduled alarm must be for exactly AT, as a wake-up alarm on wall-clock time.
        ScheduledAlarm scheduled = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(AT, scheduled.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);

        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // A locked device makes AlarmService choose the lock-screen activity further down, not the
        // floating window.
        shadowOf(keyguard).setIsDeviceLocked(true);
        // Firing delivers the alarm's PendingIntent; idle lets its main-looper work run before the
        // checks.
        shadowOf(alarmManager).fireAlarm(scheduled);
        idle();

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification, on the channel AppDelegate names, and that channel must also
        // exist in NotificationManager.
        assertEquals(1, posted.size());
        assertEquals(AppDelegate.CHANNEL_ID, posted.get(0).getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(AppDelegate.CHANNEL_ID));
        assertEquals("Alarm Notification", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is the label of the alarm whose time equals the fired trigger: "Wake up" at AT,
        // not "Other" at AT + 60_000.
        assertEquals("Wake up", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Its tap opens the preview of the alarm that fired.
        posted.get(0).contentIntent.send();
        // The notification's intent is read from the started-activity queue and built into a real
        // preview screen.
        Activity preview = Robolectric.buildActivity(AlarmPreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Wake up", ((Button) preview.findViewById(R.id.btnLblAlarm)).getText().toString());
        // The preview's player is the first child of the video frame; its current item must be the
        // server URL of the seeded videostock file.
        PlayerView player = (PlayerView) ((FrameLayout) preview.findViewById(R.id.iv_video_big)).getChildAt(0);
        assertEquals(server.getVideoUrl("alarm.mp4"), player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());

        // The firing also started AlarmService, whose intent carries the msisdn given to
        // set_alarm.
        Intent service = nextStartedService(AlarmService.class);
        assertEquals(msisdn, service.getStringExtra("msisdn"));
        // Run by hand while the device is still locked.
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmLockscreenActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Wake up", screen.getStringExtra("label"));
        assertEquals(server.getVideoUrl("alarm.mp4"), screen.getStringExtra("video"));
        // id_alarm must be the backend id of the second list entry; the default 0 applies only
        // when the extra is missing.
        assertEquals(alarms.get(1).getId_alarm(), screen.getIntExtra("id_alarm", 0));
        // The lock screen is closed, then stopped, without a throw.
        ActivityController<AlarmLockscreenActivity> lock = Robolectric.buildActivity(AlarmLockscreenActivity.class, screen).setup();
        // Closing by the button, then pausing and stopping, must run through without an exception.
        lock.get().findViewById(R.id.ivClose).performClick();
        lock.pause().stop();

        // Unlocked: the floating alarm window instead of the screen.
        shadowOf(keyguard).setIsDeviceLocked(false);
        // The same service intent runs again, now unlocked.
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        idle();
        // No activity starts this time; the alarm shows as a view added to the WindowManager.
        assertNull(shadowOf(app).getNextStartedActivity());
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The newest window is the last view the shadow recorded.
        VideoAlarmView window = (VideoAlarmView) windows.get(windows.size() - 1);
        assertEquals("Wake up", ((Button) window.findViewById(R.id.btnLblAlarm)).getText().toString());
        assertTrue(((FrameLayout) window.findViewById(R.id.framevideo)).getChildAt(0) instanceof PlayerView);
        window.dismiss();
    }

    @Test
    public void setAlarmKeepsTheSavedListWhenTheFetchIsEmptyOrFailsAndRejectsABadTime() throws Exception {
        String msisdn = "628222";
        // A saved list with one alarm, id 7 and label "Saved"; each later step checks it is still
        // there.
        SessionManager.saveAlarmArrayList(app, Collections.singletonList(
                new AlarmListModel(7, msisdn, "Saved", null, null, null, null, "1", null, null, AT, null)));
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);

        // Not a number: the Dart side gets an error and nothing is scheduled; the list fetch,
        // sent first, brings an empty list.
        TestSupport.Reply reply = dart("set_alarm", args(msisdn, "soon"));
        // The reply is recorded before dart() returns: a single error whose code is "error", in
        // the form Reply builds.
        assertEquals(1, reply.replies.size());
        assertTrue(reply.replies.get(0).toString(), reply.replies.get(0).toString().startsWith("error error: "));
        // A time that is not a number schedules nothing.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        // The list fetch is the only HTTP call here; its empty answer must leave the saved list in
        // place.
        awaitAnswers(1);
        assertEquals("Saved", SessionManager.getAlarmArrayList(app).get(0).getLabel());

        // The backend is down: the fetch fails, the alarm is still scheduled.
        server.stop();
        // Cleared so tearDown does not stop the server a second time.
        serverUp = false;
        dart("set_alarm", args(msisdn, String.valueOf(AT)));
        // The second counted end is the failed fetch, logged as HTTP FAILED; the saved list
        // survives and the alarm is still scheduled.
        awaitAnswers(2);
        assertEquals("Saved", SessionManager.getAlarmArrayList(app).get(0).getLabel());
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    /**
     * Both values are strings, timeInMs included, as the channel receives them.
     */
    private static Map<String, Object> args(String msisdn, String timeInMs) {
        Map<String, Object> args = new HashMap<>();
        args.put("msisdn", msisdn);
        args.put("timeInMs", timeInMs);
        return args;
    }

    /**
     * Sends the method to MainActivity's engine on CHANNEL as the Dart side would, then idles the
     * main looper so the handler's main-thread work has run; work on other threads still needs
     * await.
     */
    private TestSupport.Reply dart(String method, Map<String, ?> arguments) {
        TestSupport.Reply reply = new TestSupport.Reply();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, method, arguments, reply);
        idle();
        return reply;
    }

    /** Stores an alarm on the backend through its createAlarm path, encoded as the app encodes. */
    private void seedAlarm(String msisdn, String label, long timeInMs) throws Exception {
        // videostock names a file in the served folder; the preview later expects that file's
        // server URL.
        JsonObject raw = new JsonObject();
        raw.addProperty("msisdn", msisdn);
        raw.addProperty("label", label);
        raw.addProperty("timeInMs", String.valueOf(timeInMs));
        raw.addProperty("videostock", "alarm.mp4");
        Base64.Encoder b64 = Base64.getEncoder();
        // The UTF-8 JSON is Base64-encoded, that result is Base64-encoded again into a string, and
        // the string is reversed.
        String request = new StringBuilder(b64.encodeToString(b64.encode(
                raw.toString().getBytes(StandardCharsets.UTF_8)))).reverse().toString();
        Request post = new Request.Builder().url(server.getBaseUrl() + "createAlarm")
                .post(new FormBody.Builder().add("request", request).build()).build();
        // A plain OkHttpClient has no logging interceptor, so httpEnds does not count this call.
        try (Response response = new OkHttpClient().newCall(post).execute()) {
            // The backend reports success in the body as "code":"200".
            assertTrue(response.body().string().contains("\"code\":\"200\""));
        }
    }

    private Intent nextStartedService(Class<?> service) {
        // Drains the shadow's queue of started services and drops intents of other classes, so
        // each call consumes them; null once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    /** Waits until n calls of the app have been answered (or failed) and their callbacks have run. */
    private void awaitAnswers(int n) throws InterruptedException {
        // OkHttp names a thread that is running an async call "OkHttp " followed by the URL, so
        // once none remains, the callbacks of the counted calls have finished.
        await(() -> answered.get() >= n && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("OkHttp http")));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 passes with a 50 ms sleep, about 10 s, idling the main looper each time so
        // posted callbacks run; after one last idle the final check fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Runs the tasks already due on the main looper; tasks scheduled for later stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
