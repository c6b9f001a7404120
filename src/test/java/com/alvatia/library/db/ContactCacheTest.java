/*
 * Robolectric tests of the caller cache in tbl_caller, reached through ContactDBManager and, in
 * two tests, through Database. Each test starts from TestSupport.reset() and then takes the
 * ContactDBManager singleton for the application. Rows are written through either insert path and
 * read back with raw SQL on the DBHelper database or through the cursors the managers return.
 * Number lookups show the two prefix sources: Database reads "flutter.prefixCode" from
 * FlutterSharedPreferences, while ContactDBManager reads AppPreference.PREFIX.
 */
package com.alvatia.library.db;

import static com.alvatia.library.TestSupport.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.alvatia.library.AppPreference;
import com.alvatia.library.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The tbl_caller rules the sync jobs rest on: insert-or-update, lookups with number formatting,
 * the sorted lists and the name search.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCacheTest {
    private Application app;
    private ContactDBManager cache;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        cache = ContactDBManager.getInstance(app);
    }

    /** A known msisdn updates its row; a known caller_id with a new msisdn updates its row too. */
    @Test
    public void insertOfAKnownMsisdnOrCallerIdUpdatesThatRow() {
        Database database = new Database(Constant.PATH_DATABASE, 2, true, 0);
        cache.clearData(); // DBHelper makes the tables before Database opens the file
        database.open();
        // Both insert methods are wrapped as consumers, so the same steps and expected rows are
        // checked once through each path.
        List<Consumer<ContactItem>> inserts = List.of(cache::insertContact, database::insertContact);
        try {
            for (Consumer<ContactItem> insert : inserts) {
                // This empties the table so the second pass does not begin with the row left by
                // the first.
                cache.clearData();
                insert.accept(contact("1001", "628111", "Ani", "v1"));
                // Here the msisdn matches but the caller_id is new. The existing row is updated:
                // caller_id stays 1001, the video becomes v2 and the empty name is stored as
                // "Unknown", with still only one row.
                insert.accept(contact("1009", "628111", "", "v2"));
                assertEquals(List.of("1001 628111 Unknown v2"),
                        rows("SELECT caller_id, msisdn, name, video_caller FROM tbl_caller"));
                // Here the caller_id matches but the msisdn is new. The single row takes the new
                // msisdn, name, video and like fields.
                ContactItem eve = contact("1001", "628999", "Eve", "v3");
                eve.total_video_likes = "12";
                eve.like_status = "1";
                insert.accept(eve);
                assertEquals(List.of("1001 628999 Eve v3 12 1"), rows("SELECT caller_id, msisdn, name,"
                        + " video_caller, total_video_likes, like_status FROM tbl_caller"));
            }
        } finally {
            database.close();
        }
    }

    @Test
    public void lookupsFormatTheNumberWithThePrefix() throws Exception {
        ContactItem ani = contact("1001", "628111", "Ani", "http://x/a.mp4");
        ani.ratio = "9:16";
        cache.insertContact(ani);
        Database database = new Database(Constant.PATH_DATABASE, 2, true, 0);
        database.open();
        try {
            // Database: the Dart side's prefix, "62" when it has none.
            assertEquals("1001", Database.getCallerByMSISDN("0811-1", app).caller_id);
            assertEquals("http://x/a.mp4", Database.getCallerById("1001", app).video_caller);
            app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                    .putString("flutter.prefixCode", "1").commit();
            // With prefix "1" the same input no longer becomes 628111, so nothing matches.
            assertNull(Database.getCallerByMSISDN("0811-1", app));
            // This number already carries 62, so it matches whatever the stored prefix is.
            assertEquals("9:16", Database.getCallerByMSISDN("+62 811 1", app).ratio);
            assertNull(Database.getCallerById("1002", app));
            assertNull(Database.getCallerByMSISDN("-", app));
        } finally {
            database.close();
        }

        // ContactDBManager: the app's own "prefix" preference.
        assertNull(cache.getCallerByMSISDN("0811 1"));
        AppPreference.setPreference(app, AppPreference.PREFIX, "62");
        assertEquals("Ani", cache.getCallerByMSISDN("0811 1").name);
        // "(62) 8111" reduces to 628111, the same as the stored number.
        assertEquals("9:16", cache.getCallerByMSISDN("(62) 8111").ratio);
        assertEquals("628111", cache.getCallerByID("1001").msisdn);
        assertNull(cache.getCallerByID("1002"));
        assertNull(cache.getCallerByMSISDN(""));
    }

    @Test
    public void searchAndSortedListsLeaveOutThePrefixAndPlusZeroRows() {
        AppPreference.setPreference(app, AppPreference.PREFIX, "62");
        cache.insertContact(contact("1", "628222", "Budi", null));
        cache.insertContact(contact("2", "628111", "ani", null));
        // The msisdn "62" is the bare prefix, and "+0" is the other kind of row the lists and the
        // search leave out.
        cache.insertContact(contact("3", "62", "Siti", null));
        cache.insertContact(contact("4", "+0", "Iin", null));
        cache.insertContact(contact("5", "628333", "Cahyo", null));

        // The list is sorted by name without regard to case, so "ani" comes before "Budi". Siti
        // and Iin are left out.
        assertEquals(List.of("ani", "Budi", "Cahyo"), names(cache.getMVContactAll()));
        assertEquals(List.of("Cahyo", "Budi", "ani"), names(cache.getMVContactAllDesc()));
        // This finds names containing "i" in either case. Siti and Iin are excluded rows, which
        // leaves Budi and ani, and the " desc " order puts them in reverse.
        assertEquals(List.of("Budi", "ani"), names(cache.getCriteriaContact("i", " desc ")));
        // The match ignores case, and a null order gives ascending names.
        assertEquals(List.of("ani", "Budi"), names(cache.getCriteriaContact("I", null)));
    }

    /**
     * Each row's columns are joined with single spaces. A null column shows as "null", through
     * StringBuilder.
     */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : " ").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        if (cursor != null) {
            // The lists come on their first row, the search before it.
            if (cursor.getPosition() < 0) cursor.moveToNext();
            for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                // Names are read by column name, so it does not matter where the name column sits
                // in each query.
                names.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        }
        return names;
    }
}
