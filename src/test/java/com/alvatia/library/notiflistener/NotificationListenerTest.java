/*
 * Robolectric tests of NotificationListenerExampleService, driven by feeding it posted and removed
 * StatusBarNotifications. After each call the main looper is idled, and the test then checks the
 * windows recorded by the shadow WindowManager, the activity the application started, or the audio
 * volumes. Caller data comes from the ContactDBManager cache, while the number prefix and the
 * adzan video paths come from FlutterSharedPreferences. A name in a call's title is resolved
 * through the Contacts provider stub, which can be made to refuse queries. Each test stores its
 * cache rows and preferences before it creates the service.
 */
package com.alvatia.library.notiflistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.StaleDataException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;


import com.alvatia.library.R;
import com.alvatia.library.TestSupport;
import com.alvatia.library.alarm.AlarmLockscreenActivity;
import com.alvatia.library.alarm.VideoAlarmView;
import com.alvatia.library.alarm.VideoAlarmViewLandscape;
import com.alvatia.library.db.ContactDBManager;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.notiflistener.core.VodeoToneWidget;
import com.alvatia.library.view.CallerViewUtil;
import com.google.android.exoplayer2.ui.PlayerView;

import net.protyposis.android.mediaplayer.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The notification listener receives WhatsApp call notifications (floating caller window)
 * and this app's adzan notifications (floating adzan window or the lock screen activity).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    private Application app;
    private NotificationListenerExampleService service;

    /**
     * The phone's contacts: one contact, "Siti Aminah", whose number is 0812 9999 000. Once denied
     * (the contacts permission withdrawn) a query throws; like a provider's cursor, a closed one
     * can't be read.
     */
    public static class Contacts extends TestSupport.QueryOnlyProvider {
        /**
         * Tests set this flag once the provider is registered, to make later queries fail.
         */
        boolean denied;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (denied) {
                throw new SecurityException("READ_CONTACTS");
            }
            // Reading the count of a closed cursor throws, so any code that closes the cursor and
            // then reads it fails, as it would with a provider's cursor.
            MatrixCursor c = new MatrixCursor(projection) {
                @Override
                public int getCount() {
                    if (isClosed()) {
                        throw new StaleDataException("closed");
                    }
                    return super.getCount();
                }
            };
            // The first selection argument arrives as a LIKE pattern, so its % wildcards are
            // removed. A row is returned when "Siti Aminah" contains what is left, so a part of
            // the name also matches.
            String name = args[0].replace("%", "");
            // Only the phone-number URI returns a row, and any other URI gets an empty cursor.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "Siti Aminah".contains(name)) {
                c.newRow().add(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Siti Aminah")
                        .add(ContactsContract.CommonDataKinds.Phone.NUMBER, "0812 9999 000");
            }
            return c;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private void startService() {
        // create() runs the service's onCreate, so data meant to be there at start must be stored
        // before this call.
        service = Robolectric.buildService(NotificationListenerExampleService.class).create().get();
    }

    private void cache(String msisdn, String name, String video) {
        // The msisdn also serves as the caller_id. Every cached caller gets the ratio 9:16.
        ContactItem c = TestSupport.contact(msisdn, msisdn, name, video);
        c.ratio = "9:16";
        ContactDBManager.getInstance(app).insertContact(c);
    }

    private void flutterPref(String key, String value) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * The channel becomes the notification's channel id, and each action carries only a title,
     * with no icon or intent. The id 7, uid 10123 and null tag are the same for every
     * notification, so a repost and a removal both refer to the same posted item.
     */
    private StatusBarNotification sbn(String pkg, String channel, String category, boolean ongoing,
                                      String title, String text, String... actions) {
        Notification.Builder b = new Notification.Builder(app, channel)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title).setContentText(text).setCategory(category).setOngoing(ongoing);
        for (String a : actions) {
            // Only the action titles and how many there are matter to the service in these tests.
            b.addAction(new Notification.Action.Builder(null, a, null).build());
        }
        return new StatusBarNotification(pkg, pkg, 7, null, 10123, 0, b.build(),
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private StatusBarNotification call(String pkg, boolean ongoing, String title, String... actions) {
        // Every call notification uses the voip_notification channel, the "call" category and the
        // same text. Only the package, the ongoing flag, the title and the actions vary.
        return sbn(pkg, "voip_notification", "call", ongoing, title, "Incoming voice call", actions);
    }

    private void post(StatusBarNotification n) {
        service.onNotificationPosted(n, null);
        // Idling runs the work the service posts to the main looper, so windows are added or
        // removed before the next assertion.
        idle();
    }

    private void remove(StatusBarNotification n) {
        service.onNotificationRemoved(n, null, NotificationListenerExampleService.REASON_CANCEL);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // These are the views that have been added to the window manager and not yet removed, that
        // is, the floating windows currently shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private View onlyWindow(Class<?> type) {
        List<View> w = windows();
        assertEquals(1, w.size());
        assertEquals(type, w.get(0).getClass());
        return w.get(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * This polls up to 200 times at 50 ms intervals, about 10 s in all, idling the main looper
     * each time. Work done off the main thread, such as loading the video URI, can then finish,
     * and the final assertTrue fails the test if it never does.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void back(View window) {
        // A complete press needs both the down and the up event to reach the window.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void setLocked(boolean deviceLocked, boolean keyguardLocked) {
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // A device lock means a secured lock screen, while a keyguard lock alone can be a swipe
        // screen. The adzan test checks both.
        shadowOf(km).setIsDeviceLocked(deviceLocked);
        shadowOf(km).setKeyguardLocked(keyguardLocked);
    }

    /**
     * From its start: a ringing WhatsApp call from a cached number with a video shows the
     * caller's window with the video playing; a repost adds none; the removal takes it away.
     */
    @Test
    public void whatsappCallShowsCallerVideoWindowUntilRemoved() throws Exception {
        String video = "http://127.0.0.1/video/budi.mp4";
        // The cached number is 628123456789, and its video URL is also the URI the player is
        // expected to receive.
        cache("628123456789", "Budi", video);
        startService();

        // The title "+62 812-3456-789" reduces to 628123456789, the cached number. The ongoing
        // flag and the Decline and Answer actions make it a ringing call.
        StatusBarNotification ringing = call("com.whatsapp", true, "+62 812-3456-789", "Decline", "Answer");
        post(ringing);
        View w = onlyWindow(VodeoToneWidget.class);
        assertEquals("Budi", text(w, R.id.tv_video_name));
        assertEquals("628123456789", text(w, R.id.tv_video_phone));
        // A caller with a video gets the video layout, and the photo layout is hidden.
        assertEquals(View.VISIBLE, w.findViewById(R.id.layout_video_status).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.layout_photo_status).getVisibility());
        ShadowVideoView player = shadowOf((VideoView) w.findViewById(R.id.video_view));
        waitFor(() -> video.equals(player.getVideoURIString()));
        // The test advances one second of looper time before expecting the player to be in START.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // Posting the same ringing notification again does not add a second window.
        post(ringing);
        assertEquals(1, windows().size());

        // Other apps' notifications, and WhatsApp's other ones, going away leave it.
        remove(call("org.telegram.messenger", true, "+62 812-3456-789", "Decline", "Answer"));
        remove(sbn("com.whatsapp", "messages", "msg", false, "Ani", "Hi"));
        assertEquals(1, windows().size());

        remove(ringing);
        assertEquals(0, windows().size());
    }

    /**
     * The caller's number: a contact's name resolved through the phone's contacts, the prefix the
     * Dart side stores, photo layout without a video; WhatsApp Business; other action counts hide
     * the window; missed calls, unknown numbers and names, unreadable contacts, other categories
     * and apps show nothing.
     */
    @Test
    public void callerResolutionAndWhatHidesOrShowsNothing() throws Exception {
        // Registering the stub under the contacts authority sends the service's contact queries to
        // it.
        Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
        // With prefix 60, Siti Aminah's number 0812 9999 000 becomes 608129999000, the number
        // cached here without a video.
        flutterPref("flutter.prefixCode", "60");
        cache("608129999000", "Siti", null);
        startService();

        // This call comes from the WhatsApp Business package, and its title is a contact name
        // rather than a number.
        StatusBarNotification byName = call("com.whatsapp.w4b", true, "Siti Aminah", "Decline", "Answer");
        post(byName);
        View w = onlyWindow(VodeoToneWidget.class);
        // Without a video, the name and number appear in the photo layout's views (tv_name and
        // tv_phone), not the video ones.
        assertEquals("Siti", text(w, R.id.tv_name));
        assertEquals("608129999000", text(w, R.id.tv_phone));
        assertEquals(View.VISIBLE, w.findViewById(R.id.layout_photo_status).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.layout_video_status).getVisibility());

        // Answered: the call notification now has one action (hang up).
        post(call("com.whatsapp.w4b", true, "Siti Aminah", "Hang up"));
        assertEquals(0, windows().size());

        // A missed call after the ringing one went away shows nothing, in either language.
        for (String callBack : new String[]{"Call back", "Panggil lagi"}) {
            // The ringing call is removed first, so the missed-call notification that follows is
            // not a repost of it.
            remove(byName);
            post(call("com.whatsapp", false, "0812 9999 000", callBack, "Message"));
            assertEquals(callBack, 0, windows().size());
        }

        // In order these are a number not in the cache, a name not in the contacts, a non-call
        // WhatsApp notification, and a call from another app. None of them may show a window.
        for (StatusBarNotification n : new StatusBarNotification[]{
                call("com.whatsapp", true, "0899 1111 222", "Decline", "Answer"),
                call("com.whatsapp", true, "Nobody Known", "Decline", "Answer"),
                sbn("com.whatsapp", "messages", "msg", true, "0812 9999 000", "Hi", "Reply", "Read"),
                call("org.telegram.messenger", true, "0812 9999 000", "Decline", "Answer")}) {
            // Each one is removed before it is posted, so any window left from the previous case
            // is cleared first.
            remove(n);
            post(n);
            assertEquals(n.getPackageName() + " " + n.getNotification().extras.get(Notification.EXTRA_TITLE),
                    0, windows().size());
        }

        // From here, contact queries throw SecurityException. Posting the name-titled call must
        // then show nothing and must not stop the test.
        contacts.denied = true;
        remove(byName);
        post(byName);
        assertEquals(0, windows().size());

        // A non-ongoing ringing call also shows the window.
        remove(byName);
        // Here ongoing is false, but the Decline and Answer actions still make it a ringing call,
        // and a window is shown.
        post(call("com.whatsapp", false, "0812 9999 000", "Decline", "Answer"));
        onlyWindow(VodeoToneWidget.class);
    }

    /**
     * The caller windows lower or raise the media volume while shown and put the user's ringer and
     * media volumes back when dismissed: a caller without a video, a video caller dismissed in the
     * second after its player is ready (the ringer muted), and the outgoing call's window.
     */
    @Test
    public void callerWindowsPutTheUsersVolumesBack() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The user's volumes are set to 3 for media and 4 for the ringer, the values every
        // dismissal has to restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        String video = "http://127.0.0.1/video/budi.mp4";
        cache("628123456789", "Budi", null);
        cache("628111222333", "Ani", video);
        startService();

        StatusBarNotification photo = call("com.whatsapp", true, "08123456789", "Decline", "Answer");
        StatusBarNotification withVideo = call("com.whatsapp", true, "08111222333", "Decline", "Answer");
        for (StatusBarNotification n : new StatusBarNotification[]{photo, withVideo}) {
            post(n);
            // While the window is shown, the media volume is changed from the user's value.
            assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 3);
            VideoView player = onlyWindow(VodeoToneWidget.class).findViewById(R.id.video_view);
            if (n == withVideo) {
                waitFor(() -> video.equals(shadowOf(player).getVideoURIString()));
                // The test calls the prepared callback by hand with a new MediaPlayer, since the
                // shadow player never prepares on its own. Once it runs, the ringer is muted.
                shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
                assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
            }
            remove(n);
            // Restoring the volumes is checked one second of looper time after the removal.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        }

        // The window is opened directly, bypassing any notification, and the test only checks that
        // it appears and that dismissing it restores the media volume.
        CallerViewUtil.getInstance(app).showView("628123456789", true, false);
        assertEquals(1, windows().size());
        CallerViewUtil.getInstance(app).dismissView();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * The adzan side from its start: this app's adzan notification on an unlocked portrait
     * device shows the floating adzan window with "Sholat yuk" and the stored adzan video.
     */
    @Test
    public void adzanNotificationShowsFloatingAdzanWindow() {
        // Only the paths are stored in the preferences. The check compares the player's media URI
        // with the path and does not read the file.
        String adzan = new File(app.getFilesDir(), "adzan/adzan.mp4").getPath();
        flutterPref("flutter.adzan", adzan);
        flutterPref("flutter.adzanSubuh", new File(app.getFilesDir(), "adzan/subuh.mp4").getPath());
        startService();

        // This app's own package, on the "adzan" channel, with a "Saatnya Sholat:" text, brings up
        // the portrait adzan window.
        post(sbn("com.melsarex.mvicalls", "adzan", null, false, "Adzan", "Saatnya Sholat: Dzuhur"));
        View w = onlyWindow(VideoAlarmView.class);
        assertEquals("Sholat yuk", ((Button) w.findViewById(R.id.btnLblAlarm)).getText().toString());
        assertVideo(w, adzan);
    }

    private static void assertVideo(View window, String path) {
        FrameLayout frame = window.findViewById(R.id.framevideo);
        // The adzan window's video frame holds a PlayerView as its first child, and its player's
        // current item carries the file URI.
        PlayerView playerView = (PlayerView) frame.getChildAt(0);
        assertEquals(Uri.fromFile(new File(path)),
                playerView.getPlayer().getCurrentMediaItem().playbackProperties.uri);
    }

    /**
     * Adzan branches: landscape uses the landscape window, a Subuh text the Subuh video; a locked
     * device (secured, or keyguard only) gets AlarmLockscreenActivity instead; other channels or
     * texts show nothing.
     */
    @Test
    public void adzanByOrientationLockAndText() {
        String adzan = new File(app.getFilesDir(), "adzan/adzan.mp4").getPath();
        String subuh = new File(app.getFilesDir(), "adzan/subuh.mp4").getPath();
        flutterPref("flutter.adzan", adzan);
        flutterPref("flutter.adzanSubuh", subuh);
        // The landscape qualifier makes the service pick the landscape window class.
        RuntimeEnvironment.setQualifiers("+land");
        startService();

        // A Subuh text selects the flutter.adzanSubuh video instead of the general adzan one.
        post(sbn("com.melsarex.mvicalls", "adzan", null, false, "Adzan", "Saatnya Sholat: Subuh"));
        View w = onlyWindow(VideoAlarmViewLandscape.class);
        assertEquals("Sholat yuk", ((Button) w.findViewById(R.id.btnLblAlarm)).getText().toString());
        assertVideo(w, subuh);
        w.findViewById(R.id.ivClose).performClick();
        assertEquals(0, windows().size());

        // Neither a different channel nor an adzan-channel text without the prayer-time wording
        // may show a window or start an activity.
        post(sbn("com.melsarex.mvicalls", "alarm", null, false, "Alarm", "Saatnya Sholat: Ashar"));
        post(sbn("com.melsarex.mvicalls", "adzan", null, false, "Adzan", "Jadwal sholat hari ini"));
        assertEquals(0, windows().size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A secured lock starts AlarmLockscreenActivity and adds no window. A keyguard-only lock
        // does the same.
        setLocked(true, true);
        post(sbn("com.melsarex.mvicalls", "adzan", null, false, "Adzan", "Saatnya Sholat: Maghrib"));
        assertLockscreenAdzan(adzan, false);
        setLocked(false, true);
        post(sbn("com.melsarex.mvicalls", "adzan", null, false, "Adzan", "Saatnya Sholat: Subuh"));
        assertLockscreenAdzan(subuh, true);
        assertEquals(0, windows().size());
    }

    private void assertLockscreenAdzan(String video, boolean subuh) {
        // Reading the next started activity also consumes it, so each call checks exactly one
        // launch.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmLockscreenActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isAdzan", false));
        assertEquals("Sholat yuk", started.getStringExtra("label"));
        assertEquals(video, started.getStringExtra("video"));
        // The default is the opposite of the expected value, so a missing isSubuh extra fails in
        // both cases.
        assertEquals(subuh, started.getBooleanExtra("isSubuh", !subuh));
    }

    /** The floating windows close from their close buttons and from the back key. */
    @Test
    public void floatingWindowsCloseFromCloseButtonsAndBackKey() {
        cache("628123456789", "Budi", null);
        flutterPref("flutter.adzan", new File(app.getFilesDir(), "adzan/adzan.mp4").getPath());
        startService();
        StatusBarNotification ringing = call("com.whatsapp", true, "08123456789", "Decline", "Answer");
        StatusBarNotification adzan = sbn("com.melsarex.mvicalls", "adzan", null, false, "Adzan", "Saatnya Sholat: Isya");

        post(ringing);
        // The caller window's close button has the id iv_close, while the adzan window's is
        // ivClose.
        onlyWindow(VodeoToneWidget.class).findViewById(R.id.iv_close).performClick();
        assertEquals(0, windows().size());
        // The ringing call is removed and posted again, so the same notification is treated as a
        // new ringing and opens a fresh window.
        remove(ringing);
        post(ringing);
        back(onlyWindow(VodeoToneWidget.class));
        assertEquals(0, windows().size());

        post(adzan);
        onlyWindow(VideoAlarmView.class).findViewById(R.id.ivClose).performClick();
        assertEquals(0, windows().size());
        post(adzan);
        // The like button also closes the adzan window.
        onlyWindow(VideoAlarmView.class).findViewById(R.id.btnLikeVideo).performClick();
        assertEquals(0, windows().size());
        post(adzan);
        // The back key closes the adzan window as well. Each of these repeat posts shows a fresh
        // window after the previous one closed.
        back(onlyWindow(VideoAlarmView.class));
        assertEquals(0, windows().size());
    }
}
