/*
 * Robolectric tests that start the two alarm activities and the two floating alarm windows with
 * chosen extras and a small temporary video file, then read their label, player, volume and
 * scheduled alarms. setUp builds the video file once per test, and the helpers dismissCancels and
 * dismissRestores hold the checks the tests repeat. The checks rely on state kept outside each
 * screen: the alarm set through TimeKeeper, the alarms held by the shadow AlarmManager, the
 * profile saved through SessionManager and the audio stream volumes. A screen counts as working
 * when its label button shows the extra, its frame holds one PlayerView on that path, and
 * dismissal finishes it and clears the profile's alarm.
 */
package com.alvatia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.alvatia.library.alarm.AlarmLockscreenActivity;
import com.alvatia.library.alarm.AlarmPreviewActivity;
import com.alvatia.library.alarm.VideoAlarmView;
import com.alvatia.library.alarm.VideoAlarmViewLandscape;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.util.SessionManager;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.selletec.floatingwindows.service.FloatingWindowView;
import com.tomergoldst.timekeeper.core.TimeKeeper;
import com.tomergoldst.timekeeper.model.Alarm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AlarmLockscreenActivity and AlarmPreviewActivity started with their extras: label, video in
 * the frame, and dismissal cancelling the profile's alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
    /**
     * Used both as the saved profile's msisdn and as the first argument of every Alarm set here,
     * so a dismissal that cancels the profile's alarm finds the alarm these tests set.
     */
    private static final String MSISDN = "628333";
    /**
     * One trigger time, in milliseconds, shared by every Alarm these tests set.
     */
    private static final long AT = 1893456000000L;

    /**
     * A fresh folder per test, so each test's video path is new and nothing written by one test is
     * seen by the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AlarmManager alarmManager;
    private String video;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        alarmManager = app.getSystemService(AlarmManager.class);
        File file = tmp.newFile("alarm.mp4");
        // The file holds only a few bytes; the checks compare the path handed to the player and
        // never depend on the video playing.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24});
        // The path string itself is the "video" extra, and dismissCancels expects the player's
        // media item URI to equal it exactly.
        video = file.getPath();
    }

    @Test
    public void screensShowTheAlarmVideoAndDismissCancelsTheProfilesAlarm() {
        ContactItem own = new ContactItem();
        own.msisdn = MSISDN;
        // The profile is saved before either screen starts, because dismissal cancels the alarm of
        // the saved profile's msisdn.
        SessionManager.saveProfile(app, own);
        // dismissCancels sets a new alarm at each call, so the preview screen is checked against
        // an alarm that the lockscreen's dismissal did not already cancel.
        dismissCancels(AlarmLockscreenActivity.class, R.id.ivClose);
        dismissCancels(AlarmPreviewActivity.class, R.id.btnOffAlarm);
    }

    @Test
    public void incompleteExtrasShowNoVideoAndDismissWithoutProfileOnlyFinishes() {
        // The lockscreen gets no id_alarm and the preview gets no video; for both, the expected
        // result is the fallback label "Alarm" instead of "Wake up" and an empty video frame.
        Activity lock = Robolectric.buildActivity(AlarmLockscreenActivity.class,
                new Intent(app, AlarmLockscreenActivity.class).putExtra("label", "Wake up").putExtra("video", video)).setup().get();
        Activity preview = Robolectric.buildActivity(AlarmPreviewActivity.class,
                new Intent(app, AlarmPreviewActivity.class).putExtra("label", "Wake up").putExtra("id_alarm", 3)).setup().get();
        for (Activity screen : new Activity[]{lock, preview}) {
            assertEquals("Alarm", ((Button) screen.findViewById(R.id.btnLblAlarm)).getText().toString());
            assertEquals(0, ((FrameLayout) screen.findViewById(R.id.iv_video_big)).getChildCount());
        }
        // The alarm is set only after the screens are built, and no profile is saved in this test,
        // so the click below has no profile alarm to cancel and the one scheduled alarm stays.
        TimeKeeper.setAlarm(new Alarm(MSISDN, AT));
        lock.findViewById(R.id.btnOffAlarm).performClick();
        assertTrue(lock.isFinishing());
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void screensLeftAndResumedReleaseTheOldPlayerAndAreNotDestroyed() {
        List<String> destroyed = new ArrayList<>();
        // A dynamic proxy implements every callback, records the simple class name on
        // onActivityDestroyed and returns null, which fits because all of these callbacks return
        // void.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (p, m, a) -> {
                    if (m.getName().equals("onActivityDestroyed")) destroyed.add(a[0].getClass().getSimpleName());
                    return null;
                }));
        for (Class<? extends Activity> type : new Class[]{AlarmLockscreenActivity.class, AlarmPreviewActivity.class}) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(app, type)
                    .putExtra("label", "Wake up").putExtra("video", video).putExtra("id_alarm", 3)).setup();
            FrameLayout frame = screen.get().findViewById(R.id.iv_video_big);
            // Right after setup the frame's first child is the PlayerView holding the player
            // created at start.
            SimpleExoPlayer first = (SimpleExoPlayer) ((PlayerView) frame.getChildAt(0)).getPlayer();
            // Paused and resumed without a stop (the notification shade), then stopped and back.
            screen.pause().resume();
            assertEquals(0f, first.getVolume(), 0f);
            // A full stop and restart may add a new PlayerView to the frame, so the check below
            // reads the last child, which is the first again when only one exists.
            screen.pause().stop().restart().start().resume();
            SimpleExoPlayer last = (SimpleExoPlayer) ((PlayerView) frame.getChildAt(frame.getChildCount() - 1)).getPlayer();
            assertEquals(1f, last.getVolume(), 0f);
            assertTrue(last.getPlayWhenReady());
        }
        // No screen may be destroyed by any of these transitions; on failure the message lists the
        // destroyed class names.
        assertTrue(destroyed.toString(), destroyed.isEmpty());
    }

    @Test
    public void floatingAlarmWindowsRestoreTheMusicVolumeAndShowNoEarlierAlarm() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Ring volume 0 and music 5 set the starting point that dismissRestores expects: music at
        // 0 while a window is shown and back to 5 after dismissal.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The portrait and landscape windows take the same leading arguments, the portrait one
        // with one more trailing flag.
        dismissRestores(VideoAlarmView.showDummyFloatingWindow(app, MSISDN, 1L, "16:9", true, false, true, true, video, "Adzan", false, false, false));
        dismissRestores(VideoAlarmViewLandscape.showDummyFloatingWindow(app, MSISDN, 1L, "16:9", true, false, true, true, video, "Adzan", false, false));
        // Later windows of an alarm with nothing stored show neither the earlier label nor its video.
        for (View window : new View[]{
                dismissRestores(VideoAlarmView.showDummyFloatingWindow(app, MSISDN, 2L, "16:9", false, true, true, false, false, false)),
                dismissRestores(VideoAlarmViewLandscape.showDummyFloatingWindow(app, MSISDN, 2L, "16:9", false, true, true, false, false))}) {
            // With nothing stored for alarm id 2, the label is empty rather than carrying "Adzan"
            // from the earlier windows.
            assertEquals("", ((Button) window.findViewById(R.id.btnLblAlarm)).getText().toString());
            assertEquals(0, ((FrameLayout) window.findViewById(R.id.framevideo)).getChildCount());
        }
    }

    /** The window mutes music while shown (the ringer is at 0) and gives back 5 when dismissed. */
    private View dismissRestores(FloatingWindowView window) {
        // The window returned by showDummyFloatingWindow is already shown, so music must read 0
        // before dismiss.
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        window.dismiss();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The window is returned after dismissal so the caller can still read its child views,
        // which dismiss leaves attached to it.
        return window;
    }

    /**
     * Sets the profile's alarm, starts the screen with all three extras, checks the label and
     * player, then clicks the given close button and expects the screen finishing and no alarm
     * scheduled.
     */
    private void dismissCancels(Class<? extends Activity> type, int button) {
        TimeKeeper.setAlarm(new Alarm(MSISDN, AT));
        Intent intent = new Intent(app, type).putExtra("label", "Wake up").putExtra("video", video)
                .putExtra("id_alarm", 3);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the screen posted to the main looper during setup before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wake up", ((Button) screen.findViewById(R.id.btnLblAlarm)).getText().toString());
        FrameLayout frame = screen.findViewById(R.id.iv_video_big);
        assertEquals(1, frame.getChildCount());
        PlayerView player = (PlayerView) frame.getChildAt(0);
        assertNotNull(player.getPlayer());
        // The media item URI string equals the plain file path, so the screen hands the path over
        // unchanged.
        assertEquals(video, player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());

        screen.findViewById(button).performClick();
        assertTrue(screen.isFinishing());
        // An empty list means the alarm set at the start of this call was cancelled by the click.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }
}
