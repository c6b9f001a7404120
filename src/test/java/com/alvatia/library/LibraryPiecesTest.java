/*
 * Robolectric tests of small library pieces, all built on the plain Activity made in setUp:
 * AlvaTiaUtils' intents and alarm scheduling, BackListenerLayout's key handling, ActionEditText's
 * keyboard flags, the bundled-font text views, DigitsEditText, resizing text,
 * FloatingActionButtonController, RoundRectCornerImageView's clipping and
 * SettingsUtil.updateRingtoneName. Animations and posted work are advanced by idling the main
 * looper, with idleFor moving its clock forward, so animated cases are checked at their end
 * values. Only the alarm-scheduling test talks to a BackendServer, which it starts and stops
 * itself.
 */
package com.alvatia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.alvatia.backend.BackendServer;
import com.alvatia.library.alarm.AlarmListModel;
import com.alvatia.library.http.ServicesFactory;
import com.alvatia.library.icallservices.widgetDialpad.dialpad.DigitsEditText;
import com.alvatia.library.icallservices.widgetDialpad.util.SettingsUtil;
import com.alvatia.library.icallservices.widgetDialpad.widget.FloatingActionButtonController;
import com.alvatia.library.icallservices.widgetDialpad.widget.ResizingTextTextView;
import com.alvatia.library.pojo.RawModel;
import com.alvatia.library.util.ActionEditText;
import com.alvatia.library.util.EncryptedManager;
import com.alvatia.library.util.PreferenceUtil;
import com.alvatia.library.util.RoundRectCornerImageView;
import com.alvatia.library.util.SessionManager;
import com.alvatia.library.util.TextViewLatoBold;
import com.alvatia.library.util.TextViewNunitoBold;
import com.selletec.floatingwindows.view.BackListenerLayout;
import com.tomergoldst.timekeeper.model.Alarm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The pieces other code builds on: AlvaTiaUtils' remaining calls, the dial-pad and text widgets,
 * the floating action button controller, the rounded image and the ringtone name.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // A plain Activity, so each piece is checked without any of the app's own screens around
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idleFor(long ms) {
        // Advances the main looper clock by the given time and runs everything due by then; the
        // tests pass 1000 ms before reading end values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** AlvaTiaUtils' other public calls start the screens and the alarm they name. */
    @Test
    public void alvaTiaUtilsCallsStartWhatTheySay() throws Exception {
        AlvaTiaUtils utils = AlvaTiaUtils.getInstance(activity);
        utils.setPermission(activity);
        IntentForResult role = shadowOf(activity).getNextStartedActivityForResult();
        // setPermission asks for the dialer role with request code 1.
        assertEquals(1, role.requestCode);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.intent.getAction());
        assertEquals(RoleManager.ROLE_DIALER, role.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));

        utils.notificationListener(activity);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // The intent started here carries the app's package name as extra_pkgname for the vendor
        // permission screen.
        utils.widowsRunningBackground(activity);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals("com.miui.securitycenter", editor.getComponent().getPackageName());
        assertEquals(activity.getPackageName(), editor.getStringExtra("extra_pkgname"));

        // setAlarmSchedule: the user's alarm list comes from the backend, and a persisted alarm is
        // set for the given time.
        BackendServer backend = new BackendServer(0, tmp.newFolder(), "default.mp4");
        backend.start();
        try {
            PreferenceUtil.getEditor(activity).putString(PreferenceUtil.BASE_URL, backend.getBaseUrl()).commit();
            // One hour ahead (3,600,000 ms), so the alarm lies in the future when it is scheduled.
            long due = System.currentTimeMillis() + 3_600_000;
            RawModel raw = new RawModel();
            raw.setMsisdn("628123456");
            raw.setLabel("Fajr");
            raw.setTimeInMs(String.valueOf(due));
            SessionManager.saveRawModel(activity, raw);
            String[] request = new String[1];
            // request[0] is read right after the constructor returns, so the test relies on
            // onSuccess having run by then.
            new EncryptedManager(activity, new EncryptedManager.ParsingCallback() {
                @Override
                public void onSuccess(String data) {
                    request[0] = data;
                }

                @Override
                public void onFailure() {
                }
            });
            // execute() blocks until the backend answers, so the alarm stock exists before
            // setAlarmSchedule runs.
            assertTrue(ServicesFactory.getService(activity).createAlarmStock(request[0]).execute().isSuccessful());

            utils.setAlarmSchedule(activity, "628123456", String.valueOf(due));
            ScheduledAlarm scheduled = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
            // The alarm wakes the device at exactly the due time passed in as a string.
            assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
            assertEquals(due, scheduled.triggerAtTime);
            // The alarm list travels in the "alarms" extra of the intent wrapped in the scheduled
            // PendingIntent.
            ArrayList<Alarm> alarms = shadowOf(scheduled.operation).getSavedIntent().getParcelableArrayListExtra("alarms");
            assertEquals("628123456", alarms.get(0).getUid());
            assertTrue(alarms.get(0).isPersist());

            List<AlarmListModel> list = null;
            // The list arrives later, so this polls up to 100 times at 100 ms, idling the main
            // looper each round, until SessionManager has it.
            for (int i = 0; i < 100 && list == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                list = SessionManager.getAlarmArrayList(activity);
            }
            // The label saved with the raw model, "Fajr", is the one in the list read back.
            assertEquals("Fajr", list.get(0).getLabel());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            backend.stop();
        }
    }

    /**
     * The widgets as other screens use them: a back press (down and up) reaches the wrapped window's
     * listener once and goes no further, other keys pass on; a multi-line ActionEditText keeps its keyboard action;
     * the text views draw in their bundled fonts; the dial-pad field never raises the keyboard.
     */
    @Test
    public void widgetsBehaveAsOtherScreensUseThem() {
        View content = new View(activity);
        BackListenerLayout window = BackListenerLayout.wrapView(content);
        // wrapView makes the returned layout the content's parent.
        assertSame(window, content.getParent());
        int[] backs = {0};
        window.setOnBackListener(() -> backs[0]++);
        assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Both the down and the up event of the back key are consumed, yet the listener runs only
        // once for the pair.
        assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // A key other than back is not consumed, so it passes on to other handlers.
        assertFalse(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(1, backs[0]);

        ActionEditText message = new ActionEditText(activity);
        // A multi-line input type would normally make the text view add IME_FLAG_NO_ENTER_ACTION;
        // the checks below expect it cleared and the send action kept.
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        message.setImeOptions(EditorInfo.IME_ACTION_SEND);
        EditorInfo info = new EditorInfo();
        message.onCreateInputConnection(info);
        assertEquals(0, info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions & EditorInfo.IME_MASK_ACTION);

        assertSame(ResourcesCompat.getFont(activity, R.font.lato_bold),
                new TextViewLatoBold(activity).getTypeface());
        assertSame(ResourcesCompat.getFont(activity, R.font.nunito_bold),
                new TextViewNunitoBold(activity).getTypeface());
        // The two fonts must load as different objects, so the assertSame checks cannot pass on
        // one shared typeface.
        assertNotSame(new TextViewLatoBold(activity).getTypeface(),
                new TextViewNunitoBold(activity).getTypeface());

        // Built from an empty attribute set, so the defaults checked here come from DigitsEditText
        // itself.
        DigitsEditText digits = new DigitsEditText(activity, Robolectric.buildAttributeSet().build());
        assertFalse(digits.getShowSoftInputOnFocus());
        assertTrue((digits.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
    }

    /**
     * ResizingTextTextView and the dial-pad's ResizingTextEditText keep the XML size while the
     * text fits and shrink when it does not, never below resizing_text_min_size; a size change
     * and a text change both refit, and short text grows back.
     */
    @Test
    public void resizingTextShrinksToFitButNeverBelowTheMinimum() {
        // Sizes in px, so the expected values do not depend on the screen density.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "40px")
                .addAttribute(R.attr.resizing_text_min_size, "20px")
                .build();
        // A 1000-character number, far too wide for a 300 px view at either size.
        String longNumber = "0812345678".repeat(100);
        for (TextView view : new TextView[]{new ResizingTextTextView(activity, attrs),
                new DigitsEditText(activity, attrs)}) {
            view.setText(longNumber);
            assertEquals(40f, view.getTextSize(), 0f); // no width yet
            // A width of 300 px triggers the fit for the first time.
            view.layout(0, 0, 300, 60);
            // The text does not fit even at the minimum, so the size stops at 20 instead of going
            // lower.
            assertEquals(20f, view.getTextSize(), 0f);
            view.setText(longNumber + longNumber);
            assertEquals(20f, view.getTextSize(), 0f);
            // Short text fits at full size, so the size returns to the XML 40.
            view.setText("0812");
            assertEquals(40f, view.getTextSize(), 0f);
        }
    }

    /**
     * FloatingActionButtonController: align waits for the screen width, then places the button
     * (quarter end, end with offsets, animated when shown); resize keeps it square, at once or
     * animated; scaleOut hides button and container, scaleIn brings both back full size.
     */
    @Test
    public void floatingActionButtonAlignsResizesAndScales() {
        FrameLayout container = new FrameLayout(activity);
        ImageButton button = new ImageButton(activity);
        container.addView(button);
        FrameLayout root = new FrameLayout(activity);
        // The container's 56 by 56 size is the button size used in the expected offsets below.
        root.addView(container, new FrameLayout.LayoutParams(56, 56));
        activity.setContentView(root);
        FloatingActionButtonController fab = new FloatingActionButtonController(activity, container, button);
        assertTrue(container.getClipToOutline());

        fab.align(FloatingActionButtonController.ALIGN_END, false);
        // Without a screen width, align leaves the container where it is.
        assertEquals(0f, container.getTranslationX(), 0f);
        fab.setScreenWidth(1080);
        // Quarter end: 1080 / 4 = 270, plus the x offset 10 gives 280; the y offset 5 is applied
        // as it is.
        fab.align(FloatingActionButtonController.ALIGN_QUARTER_END, 10, 5, false);
        assertEquals(280f, container.getTranslationX(), 0f);
        assertEquals(5f, container.getTranslationY(), 0f);
        fab.align(FloatingActionButtonController.ALIGN_END, true);
        idleFor(1000);
        // 1080 / 2 - 56 dp / 2 - 16 dp margin, at the default density 1
        assertEquals(496f, container.getTranslationX(), 0f);
        // The call without offsets resets the vertical translation to 0.
        assertEquals(0f, container.getTranslationY(), 0f);

        // Width and height always get the same value, applied at once when not animated.
        fab.resize(100, false);
        assertEquals(100, container.getLayoutParams().width);
        assertEquals(100, container.getLayoutParams().height);
        fab.resize(200, true);
        idleFor(1000);
        assertEquals(200, container.getLayoutParams().width);
        assertEquals(200, container.getLayoutParams().height);

        fab.scaleOut();
        idleFor(1000);
        // After the scale-out animation both the container and the button are GONE.
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(fab.isVisible());

        fab.scaleIn(50);
        // isVisible already reports true as scaleIn starts, before its animation has run.
        assertTrue(fab.isVisible());
        idleFor(1000);
        assertEquals(1f, container.getScaleX(), 0f);
        assertEquals(1f, container.getScaleY(), 0f);
        assertEquals(View.VISIBLE, button.getVisibility());
        // After the animation the container is back at full scale and the button fully opaque.
        assertEquals(1f, button.getAlpha(), 0f);
    }

    /** RoundRectCornerImageView clips to the rounded shape of its current size, also after a resize. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedImageKeepsItsCornersAfterAResize() {
        RoundRectCornerImageView image = new RoundRectCornerImageView(activity);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        image.layout(0, 0, 200, 120);
        // A first draw at the larger size, so the second draw shows whether the corners follow the
        // new size.
        image.draw(new Canvas(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)));
        image.layout(0, 0, 100, 60);
        Bitmap small = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(small));
        assertEquals(Color.RED, small.getPixel(50, 30));
        // At the new size the center is filled and the top-right corner pixel stays transparent.
        assertEquals(Color.TRANSPARENT, small.getPixel(99, 0));
    }

    /**
     * updateRingtoneName sends the name to the handler: "Silent" for an empty choice, "Unknown
     * ringtone" for a tone that can't be opened, and the default notification sound (the choice
     * left unset) wrapped in "Default (...)"; the phone ringtone reads the system's, whatever the
     * preference says.
     */
    @Test
    public void ringtoneNameIsSilentUnknownOrTheDefaultNotification() {
        Context app = activity.getApplicationContext();
        List<Object> names = new ArrayList<>();
        // Each message is recorded as its what and obj, so the order of results and the code each
        // carries can be compared.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> names.add(msg.what + " " + msg.obj));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        prefs.edit().putString("sound", "").commit();
        SettingsUtil.updateRingtoneName(app, handler, RingtoneManager.TYPE_NOTIFICATION, "sound", 7);
        prefs.edit().putString("sound", "file:///sdcard/Ringtones/gone.ogg").commit();
        SettingsUtil.updateRingtoneName(app, handler, RingtoneManager.TYPE_NOTIFICATION, "sound", 7);
        // With the preference removed, the name is the system notification sound wrapped in
        // "Default (...)": Silent while it is unset, and "Unknown ringtone" once it names a file
        // that cannot be opened.
        prefs.edit().remove("sound").commit();
        SettingsUtil.updateRingtoneName(app, handler, RingtoneManager.TYPE_NOTIFICATION, "sound", 8);
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND,
                "file:///system/media/chime.ogg");
        SettingsUtil.updateRingtoneName(app, handler, RingtoneManager.TYPE_NOTIFICATION, "sound", 8);
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE,
                "file:///system/media/ring.ogg");
        // The empty preference would mean "Silent", but the phone ringtone name comes from the
        // system setting, which names a file that cannot be opened.
        prefs.edit().putString("sound", "").commit();
        SettingsUtil.updateRingtoneName(app, handler, RingtoneManager.TYPE_RINGTONE, "sound", 9);
        // The handler gets its messages only when the main looper runs, so the names are read
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("7 Silent", "7 Unknown ringtone", "8 Default (Silent)",
                "8 Default (Unknown ringtone)", "9 Unknown ringtone"), names);
    }
}
