/*
 * Robolectric tests of contact sync as it runs from method calls on the Flutter channel into
 * MainActivity, through SyncContactServices and then SyncVideoServices, against a local
 * BackendServer and the Contacts provider declared here. setUp starts the server, stores its base
 * URL and the dial prefix "62" in preferences, and registers Contacts under the contacts
 * authority; tearDown releases any held query and stops the server. Started services are not run
 * by the framework, so runService picks up the last started intent and runs it by hand. Work that
 * finishes off the main thread is waited on with await, which polls a condition while idling the
 * main looper so replies and broadcasts get delivered.
 */
package com.alvatia.library;

import static com.alvatia.library.TestSupport.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvatia.backend.BackendServer;
import com.alvatia.library.db.ContactDBManager;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.db.DBHelper;
import com.alvatia.library.db.VideoDBManager;
import com.alvatia.library.sync.SyncContactManager;
import com.alvatia.library.sync.SyncContactServices;
import com.alvatia.library.sync.SyncVideoServices;
import com.alvatia.library.util.PreferenceUtil;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.EventChannel;

/**
 * sync_contact and update_contact from the Dart side, the contact sync service, and the caller
 * video sync that follows it, against the backend stand-in and a contacts provider of the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    /**
     * Every Dart-side call in these tests goes to MainActivity on this channel name.
     */
    private static final String CHANNEL = "samples.flutter.io/platform_view";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private BackendServer server;
    private File videoDir;

    /** The device's contacts: phone numbers in the Phone table; a query may be held on a latch. */
    public static class Contacts extends TestSupport.QueryOnlyProvider {
        /**
         * Filled by the test before the sync runs; the query returns one row per entry, in list
         * order.
         */
        static final List<String> numbers = new ArrayList<>();
        /**
         * Volatile because the test thread sets or releases it while the sync's query waits on it
         * on another thread; null means queries never wait.
         */
        static volatile CountDownLatch gate;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            try {
                // The wait has a 10 second limit, so a test that never counts down still lets the
                // query finish; the result of the wait and any interrupt are both ignored and the
                // query proceeds either way.
                if (gate != null) gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Only the Phone.NUMBER column exists in the cursor, holding the numbers exactly as
            // listed, separators included.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String n : numbers) cursor.addRow(new Object[]{n});
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        videoDir = tmp.newFolder("videos");
        // The test's video folder is handed to the server, and write() places served files there
        // by name.
        server = new BackendServer(0, videoDir, "default.mp4");
        server.start();
        // commit() writes synchronously, so the base URL is in place before any request is built.
        PreferenceUtil.getEditor(app).putString(PreferenceUtil.BASE_URL, server.getBaseUrl()).commit();
        // With prefix "62", the contact numbers of the first test become 628... msisdns, for
        // example "0811-1111" cached as 628111111.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.prefixCode", "62").commit();
        // The static provider data outlives each test instance, so it is cleared here to keep
        // tests apart.
        Contacts.numbers.clear();
        Contacts.gate = null;
        // Registering under ContactsContract.AUTHORITY makes the app's contact queries reach the
        // Contacts class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Releases a query still held by a failed test, so its thread does not sit out the 10
        // second wait after the server has stopped.
        if (Contacts.gate != null) Contacts.gate.countDown();
        server.stop();
    }

    @Test
    public void syncContactCachesTheRegisteredContactsAndAnswersDart() throws Exception {
        server.register("628111111", "Ani", "ani.mp4");
        // Registered with an empty name, which the cache stores as "Unknown".
        server.register("628222222", "", "budi.mp4");
        // Registered on the server but absent from the device contacts, so it is never cached.
        server.register("628999999", "Cici", null);
        Contacts.numbers.add("0811-1111");
        Contacts.numbers.add("+62 822 2222");
        // A contact that is not registered on the server, so it is never cached either.
        Contacts.numbers.add("0833 3333");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> events = new ArrayList<>();
        // Events on this channel are recorded in order through sink(), so the whole stream can be
        // compared at once.
        activity.getFlutterEngine().getDartExecutor().listen("samples.flutter.io/syncFriends", sink(events));
        TestSupport.Reply reply = new TestSupport.Reply();

        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, "sync_contact", null, reply);
        // The sync_contact call only starts the service; this runs it so the sync actually
        // happens.
        runService(SyncContactServices.class);
        await(() -> !reply.replies.isEmpty());

        assertEquals(List.of("hide"), reply.replies);
        assertEquals(List.of("hide", "com.melsarex.mvicalls.CALLBACK_FLUTTER"), events);
        // Rows come sorted by msisdn: "0811-1111" and "+62 822 2222" both normalise to 628...
        // numbers, the empty name becomes "Unknown", and neither 628333333 nor 628999999 appears.
        assertEquals(List.of("628111111 Ani 1001", "628222222 Unknown 1002"), cachedRows());
        assertTrue(PreferenceUtil.getPref(app).getLong("last_sync", 0) > 0);
        // peek leaves the intent queued, so getNextStartedService below still returns it.
        await(() -> shadowOf(app).peekNextStartedService() != null); // started after the broadcast
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(SyncVideoServices.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void syncVideoServicesDownloadsEachCachedContactsVideoOnce() throws Exception {
        write("ani.mp4", "ANI");
        write("budi.mp4", "BUDI");
        ContactDBManager cache = ContactDBManager.getInstance(app);
        // gone.mp4 is never written to the server folder, so this contact's download yields no
        // file and no stored path.
        cache.insertContact(contact("1000", "628000000", "Aaa", server.getVideoUrl("gone.mp4")));
        cache.insertContact(contact("1001", "628111111", "Ani", server.getVideoUrl("ani.mp4")));
        cache.insertContact(contact("1002", "628222222", "Budi", server.getVideoUrl("budi.mp4")));
        // A contact with no video URL; nothing is downloaded for it.
        cache.insertContact(contact("1003", "628333333", "Dodi", null));
        int[] hides = {0};
        // Each run of the video service ends with one HIDE broadcast, so the counter tells when a
        // run has finished.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hides[0]++;
            }
        }, new IntentFilter("com.melsarex.mvicalls.HIDE"));

        // Nothing was started yet, so runService builds its own intent for this class.
        runService(SyncVideoServices.class);
        await(() -> hides[0] == 1);

        File dir = new File(app.getFilesDir(), "alvatia_video");
        // Downloads are named after their full URL with every "/" replaced by "^", inside
        // files/alvatia_video.
        File ani = new File(dir, server.getVideoUrl("ani.mp4").replace("/", "^"));
        File budi = new File(dir, server.getVideoUrl("budi.mp4").replace("/", "^"));
        assertEquals("ANI", read(ani));
        assertEquals("BUDI", read(budi));
        // Only two files: the missing gone.mp4 and the contact without a URL leave nothing behind.
        assertEquals(2, dir.list().length);
        VideoDBManager videos = VideoDBManager.getInstance(app);
        assertEquals(ani.getPath(), videos.getLastPath("1001"));
        assertEquals(budi.getPath(), videos.getLastPath("1002"));
        assertNull(videos.getLastPath("1000"));

        // The served content changes, but the second run keeps "ANI", showing that a file already
        // present is not downloaded again.
        write("ani.mp4", "NEW");
        runService(SyncVideoServices.class);
        await(() -> hides[0] == 2);
        assertEquals("ANI", read(ani));
    }

    @Test
    public void offlineWithoutPermissionOrWhileSyncingNothingStarts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.Reply first = new TestSupport.Reply();
        TestSupport.Reply second = new TestSupport.Reply();

        // No READ_CONTACTS: nothing starts, nothing is said.
        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, "sync_contact", null, first);
        // Runs what the call posted, so the absence of a service and of a toast is checked after
        // the request was handled.
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Offline: the toast, no sync.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are reported disconnected, so no network counts as up.
        setNetwork(cm, NetworkInfo.State.DISCONNECTED);
        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, "sync_contact", null, first);
        idle();
        assertEquals("No Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Online, a sync running (held in the contacts query): a second request starts nothing.
        setNetwork(cm, NetworkInfo.State.CONNECTED);
        // Set before the service runs, so its contacts query blocks and the sync stays in progress
        // until released.
        Contacts.gate = new CountDownLatch(1);
        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, "sync_contact", null, first);
        runService(SyncContactServices.class);
        await(() -> SyncContactManager.getInstance(app).isSynchronizing());
        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, "sync_contact", null, second);
        idle();
        // runService took the first request's intent off the queue, so null here means the second
        // request started nothing new.
        assertNull(shadowOf(app).getNextStartedService());

        Contacts.gate.countDown();
        // The second request is answered too, once the held sync ends, even though it started no
        // service of its own.
        await(() -> !second.replies.isEmpty());
        assertFalse(SyncContactManager.getInstance(app).isSynchronizing());
        assertEquals(List.of("hide"), second.replies);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(SyncVideoServices.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Only one video sync is started for both requests.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A Wi-Fi-only device (no mobile network info) online on Wi-Fi: the sync starts. */
    @Test
    public void syncContactStartsOnAWifiOnlyDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        setNetwork(cm, NetworkInfo.State.CONNECTED);
        // Cleared after setNetwork, so only the connected Wi-Fi entry remains, as on a device
        // without mobile data.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, "sync_contact", null,
                new TestSupport.Reply());
        idle();
        assertEquals(SyncContactServices.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void updateContactChangesThatContactsStatus() throws Exception {
        ContactDBManager cache = ContactDBManager.getInstance(app);
        ContactItem ani = contact("1001", "628111111", "Ani", null);
        ani.status_caller = "old";
        cache.insertContact(ani);
        ContactItem budi = contact("1002", "628222222", "Budi", null);
        budi.status_caller = "old";
        cache.insertContact(budi);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The map reaches the method call as its arguments; only the contact whose msisdn matches
        // should change.
        Map<String, Object> args = new HashMap<>();
        args.put("msisdn", "628111111");
        args.put("status_caller", "Sibuk");

        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, "update_contact", args,
                new TestSupport.Reply());
        idle();

        // The other contact's "old" status confirms that the update is limited to the msisdn that
        // was given.
        assertEquals("Sibuk", cache.getCallerByMSISDN("628111111").status_caller);
        assertEquals("old", cache.getCallerByMSISDN("628222222").status_caller);
    }

    /**
     * Both network types get the same state, so a connected or a disconnected device is shown
     * whichever type the app checks.
     */
    private void setNetwork(ConnectivityManager cm, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
        }
    }

    /** Runs the service last started (it must be a cls) as the system would. */
    private void runService(Class<? extends android.app.Service> cls) {
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) intent = new Intent(app, cls);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each round so posted replies
     * and broadcasts arrive; a last idle and check fail the test with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private List<String> cachedRows() {
        List<String> rows = new ArrayList<>();
        // Reads tbl_caller straight from the database, sorted by msisdn so the list does not
        // depend on insert order; try-with-resources closes the cursor.
        try (Cursor c = DBHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT msisdn, name, caller_id FROM tbl_caller ORDER BY msisdn", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }
        return rows;
    }

    private void write(String name, String content) throws Exception {
        // Files written here are what the server returns for the video URL with the same name.
        Files.write(new File(videoDir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        // Fails with the path when the download never created the file.
        assertTrue(file.getPath(), file.isFile());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Records successes as they are, errors as "error " plus the code, and the end of stream as
     * "end", so one list holds the whole event stream.
     */
    private static EventChannel.EventSink sink(List<Object> events) {
        return new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                events.add("error " + code);
            }

            @Override
            public void endOfStream() {
                events.add("end");
            }
        };
    }
}
