/*
 * Resets the app's static state by reflection between Robolectric tests and deletes its database
 * files. It also gives the tests a ContactItem builder, a content-provider base that answers only
 * queries, and a MethodChannel.Result that records replies.
 */
package com.alvatia.library;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

import com.alvatia.library.apprtc.SinchConnection;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.db.DBHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

/**
 * Shared by the tests: the app's singletons outlive a Robolectric test (they keep the context of
 * the first one), so each test starts from a fresh database file and fresh singletons.
 */
public final class TestSupport {
    /**
     * Directory holding the app's database file under Robolectric; reset creates it and deletes
     * the database files in it.
     */
    public static final File DATA_DIR = new File("/data/user/0/com.melsarex.mvicalls");

    /**
     * Pairs of class name and static field name; reset sets each field to null, so no object built
     * in an earlier test is reused. A class or field missing from the app makes reset throw.
     */
    private static final String[][] SINGLETONS = {
            {"com.alvatia.library.AlvaTiaUtils", "instance"},
            {"com.alvatia.library.db.DBHelper", "mInstance"},
            {"com.alvatia.library.db.ContactDBManager", "instance"},
            {"com.alvatia.library.db.VideoDBManager", "instance"},
            {"com.alvatia.library.db.Database", "sqliteDatabase"},
            {"com.alvatia.library.sync.SyncContactManager", "instance"},
            {"com.alvatia.library.sync.SyncVideoManager", "instance"},
            {"com.alvatia.library.sync.DownloadVideoProfile", "instance"},
            {"com.alvatia.library.apprtc.SinchConnection", "instance"},
            {"com.alvatia.library.apprtc.AppStatusBarNotifier", "instance"},
            {"com.alvatia.library.notiflistener.core.VideoToneUtils", "util"},
            {"com.alvatia.library.notiflistener.core.VodeoToneWidget", "view"},
            {"com.alvatia.library.notiflistener.SyncContactHandler", "instance"},
            {"com.alvatia.library.alarm.VideoAlarmView", "view"},
            {"com.alvatia.library.alarm.VideoAlarmViewLandscape", "view"},
            {"com.alvatia.library.view.CallerViewUtil", "util"},
            {"com.alvatia.library.util.PreferenceUtil", "instance"},
            {"com.alvatia.library.alarm.PreferenceUtil", "instance"},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
    };

    private TestSupport() {
    }

    /** Call first in every @Before: ends calls, closes the database, forgets every singleton. */
    public static void reset() throws Exception {
        // The calling connection is ended and the database helper closed before the fields are
        // cleared, since afterwards no reference to them remains.
        Field sinch = SinchConnection.class.getDeclaredField("instance");
        sinch.setAccessible(true);
        if (sinch.get(null) != null) {
            ((SinchConnection) sinch.get(null)).onKill();
        }
        Field helper = DBHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DBHelper) helper.get(null)).close();
        }
        // Class.forName and getDeclaredField throw on a missing entry, which fails setUp rather
        // than leaving a stale singleton.
        for (String[] s : SINGLETONS) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // mkdirs does nothing when the folder exists; the loop then deletes the database file and
        // its journal, write-ahead log and shared-memory files, and delete simply returns false
        // for any that are absent.
        DATA_DIR.mkdirs();
        for (String name : new String[]{"", "-journal", "-wal", "-shm"}) {
            new File(DATA_DIR, "app_fluttermvicall.db" + name).delete();
        }
    }

    /** A contact as the backend sends it. */
    public static ContactItem contact(String id, String msisdn, String name, String video) {
        // Fields other than id, msisdn, name and video keep their defaults; callers set ratio,
        // status_caller or duration themselves.
        ContactItem c = new ContactItem();
        c.caller_id = id;
        c.msisdn = msisdn;
        c.name = name;
        c.video_caller = video;
        return c;
    }

    /** The device's part of a contacts provider that a test registers: it only answers queries. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        /**
         * Returning true lets the provider load; query is left to each subclass.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A MethodChannel.Result that records what the Dart side is answered. */
    public static class Reply implements MethodChannel.Result {
        /**
         * Replies in arrival order; tests read them after dart() has idled the looper.
         */
        public final List<Object> replies = new ArrayList<>();

        @Override
        public void success(Object result) {
            replies.add(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            // Formatted as "error <code>: <message>", which tests match by prefix.
            replies.add("error " + code + ": " + message);
        }

        @Override
        public void notImplemented() {
            replies.add("notImplemented");
        }
    }
}
