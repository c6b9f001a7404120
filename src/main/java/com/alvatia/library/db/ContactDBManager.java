/*
 * Reads and writes caller rows in the caller table named by UserEntry, through the shared
 * DBHelper. insertContact adds a row and falls back to an update when a unique column collides.
 * The lookups by number or id rebuild a ContactItem from one row, and the list queries hand back
 * open cursors that the caller must close. Several lookups format the number with the prefix
 * stored in AppPreference, and getMVContactAll or getMVContactAllDesc keep that prefix in a field
 * that getCriteriaContact later reuses.
 */
package com.alvatia.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvatia.library.AppPreference;
import com.alvatia.library.db.UserTable.UserEntry;
import com.alvatia.library.util.Util;

public class ContactDBManager {

    final static String TAG = ContactDBManager.class.getSimpleName();

    private final Context applicationContext;
    private final DBHelper dbHelper;
    /**
     * Converts profiles to JSON text for the profiles column, and back again when a row is read.
     */
    private final Gson gson = new GsonBuilder().create();
    private SQLiteDatabase database;
    private Cursor cursor;
    /**
     * Number prefix last loaded by getMVContactAll or getMVContactAllDesc; it stays null until one
     * of them has run, and getCriteriaContact binds whatever it holds.
     */
    private String prefix;

    static ContactDBManager instance;

    /**
     * Lazily creates one shared manager; later calls return that first manager unchanged, whatever
     * context they pass.
     */
    public static ContactDBManager getInstance(Context context) {
        if (instance == null)
            instance = new ContactDBManager(context);

        return instance;
    }

    /**
     * Public, so separate managers can also be built; all of them share the single DBHelper.
     */
    public ContactDBManager(Context context) {
        this.applicationContext = context;
        this.dbHelper = DBHelper.getInstance(context);
    }

    public void clearData() {
        try {

            // Deletes every row of the caller table; a failure is only printed, so callers cannot
            // tell whether it worked.
            dbHelper.getWritableDatabase().delete(UserEntry.TABLE_NAME,null,null);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one caller. When a UNIQUE column (caller_id or msisdn) already exists, it falls back
     * to updating the row that has the same msisdn, else the row that has the same caller_id.
     */
    public void insertContact(ContactItem value) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(UserEntry.COLUMN_NAME_CALLER_ID, value.caller_id);
        values.put(UserEntry.COLUMN_NAME_MSISDN, value.msisdn);
        // name must not be null; an empty name is stored as Unknown.
        values.put(UserEntry.COLUMN_NAME_NAME, value.name.isEmpty() ? "Unknown" : value.name);
        values.put(UserEntry.COLUMN_NAME_PIC, value.caller_pic);
        values.put(UserEntry.COLUMN_NAME_VIDEO, value.video_caller);
        // The path column is filled with the same value as the video column.
        values.put(UserEntry.COLUMN_NAME_PATH,value.video_caller);
        values.put(UserEntry.COLUMN_NAME_STATUS, value.status_caller);
        values.put(UserEntry.COLUMN_TOTAL_VIDEO_LIKES, value.total_video_likes);
        values.put(UserEntry.COLUMN_LIKE_STATUS, value.like_status);
        values.put(UserEntry.COLUMN_NAME_DEVICE, value.device);
        values.put(UserEntry.COLUMN_NAME_RATIO, value.ratio);
        // profiles is stored as JSON text, which the lookup methods parse back with the same Gson.
        values.put(UserEntry.COLUMN_PROFILES, gson.toJson(value.profiles, ProfileItem.class));
        // getDuration supplies 5 when duration is null or empty, so this column never receives an
        // empty value from here.
        values.put(UserEntry.COLUMN_NAME_DURATION, value.getDuration());

        try {
            // insertOrThrow raises SQLException on a UNIQUE conflict, which leads into the update
            // path below; plain insert would return -1 instead.
            db.insertOrThrow(UserEntry.TABLE_NAME, null, values);
        } catch (SQLException e) {
            // The unique keys are removed so the update does not rewrite them; the row is found by
            // msisdn instead. If the conflict was on caller_id and the msisdn is new, that row
            // takes the new number.
            values.remove(UserEntry.COLUMN_NAME_CALLER_ID);
            values.remove(UserEntry.COLUMN_NAME_MSISDN);
            // Returns the number of rows changed; 0 means no row holds this msisdn.
            long updateResult = updateIfExist(value.msisdn, values, db);
            if (updateResult == 0) {
                values.put(UserEntry.COLUMN_NAME_MSISDN, value.msisdn);
                // Example: caller_id A is stored with msisdn 111, and a new item arrives as A with
                // 222. The msisdn update finds no 222 row, so the row with caller_id A takes 222
                // and the new fields.
                updateResult = db.update(UserEntry.TABLE_NAME, values, UserEntry.COLUMN_NAME_CALLER_ID + "=?", new String[] {value.caller_id});
            }
            // Only the count is logged; a result of 0 leaves the table unchanged and raises no
            // error.
            Log.d(TAG, "CONFLICT, update result : " + updateResult);
        }
    }

    private long updateIfExist(String msisdn, ContentValues values, SQLiteDatabase db) {
        return db.update(UserEntry.TABLE_NAME, values, UserEntry.COLUMN_NAME_MSISDN + "=?", new String[] {msisdn});
    }

    /**
     * Matches the raw msisdn, without the prefix formatting that the lookups apply.
     */
    public void updateContact(String msisdn, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(UserEntry.TABLE_NAME, values, UserEntry.COLUMN_NAME_MSISDN + "=?", new String[] {msisdn});
    }


    public ContactItem getCallerByMSISDN(String msisdn) {
        // The prefix is read through the shared instance field, so getInstance must have run
        // before this call.
        msisdn = Util.formatMSISDNREG(msisdn,AppPreference.getPreference(instance.applicationContext,AppPreference.PREFIX));
        // An empty formatted number returns null without touching the database.
        if (!TextUtils.isEmpty(msisdn)) {
            DBHelper helper = DBHelper.getInstance(applicationContext);

            ContactItem datas = null;
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query(UserEntry.TABLE_NAME, UserTable.ALL_COLUMNS, UserEntry.COLUMN_NAME_MSISDN + "=?", new String[] {msisdn}, null, null, null);

            // Only the first matching row is read.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                datas = new ContactItem();
                datas.caller_id = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_CALLER_ID));
                datas.name = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_NAME));
                datas.msisdn = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_MSISDN));
                datas.caller_pic = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_PIC));
                datas.video_caller = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_VIDEO));
                datas.status_caller = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_STATUS));
                datas.ratio = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_RATIO));
                // ratio and duration are filled here but not in getCallerByID; likes, like status,
                // device and video path are not read back by either lookup.
                datas.duration = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_DURATION));
                String profilesStr = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_PROFILES));
                // Gson turns the stored JSON back into a ProfileItem; a null column yields null,
                // replacing the default empty object.
                ProfileItem profiles = gson.fromJson(profilesStr, ProfileItem.class);
                datas.profiles = profiles;
            }

            // The cursor is closed before returning, so the item holds plain values only.
            if (cursor != null) {
                cursor.close();
            }

            return datas;
        }

        return null;
    }

    public ContactItem getCallerByID(String id) {
        // The id goes through the same prefix formatter as a phone number before it is matched
        // against caller_id.
        id = Util.formatMSISDNREG(id,AppPreference.getPreference(instance.applicationContext,AppPreference.PREFIX));
        if (!TextUtils.isEmpty(id)) {
            DBHelper helper = DBHelper.getInstance(applicationContext);

            ContactItem datas = null;
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query(UserEntry.TABLE_NAME, UserTable.ALL_COLUMNS, UserEntry.COLUMN_NAME_CALLER_ID + "=?", new String[] {id}, null, null, null);

            // ratio and duration are left unset here, so their getters fall back to 4:5 and 5.
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                datas = new ContactItem();
                datas.caller_id = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_CALLER_ID));
                datas.name = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_NAME));
                datas.msisdn = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_MSISDN));
                datas.caller_pic = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_PIC));
                datas.video_caller = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_VIDEO));
                datas.status_caller = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_STATUS));
                String profilesStr = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_PROFILES));
                ProfileItem profiles = gson.fromJson(profilesStr, ProfileItem.class);
                datas.profiles = profiles;
            }

            if (cursor != null)
                cursor.close();

            return datas;
        }

        return null;
    }

    public String[] getRegisteredMSISDN(String[] msisdn) {
        // Only arrays of four or more numbers are queried; null or shorter arrays return null.
        if (msisdn != null && msisdn.length > 3 && msisdn.length != 0) {
            DBHelper helper = DBHelper.getInstance(applicationContext);

            String[] datas = null;
            String where = "";
            String q = "";
            // builds the placeholder list "(?,?,...,?)" with one "?" per number
            for (int i = 0; i < msisdn.length; i++) {
                where += ",";
                if (i == 0) {
                    where += "(?";
                } else if (i == msisdn.length - 1) {
                    where += "?)";
                } else {
                    where += "?";
                }
            }
            // Example for 4 numbers: the loop builds ",(?,?,?,?)", and substring(1) drops the
            // leading comma, giving msisdn IN (?,?,?,?) bound to the array.
            q = UserEntry.COLUMN_NAME_MSISDN + " IN " + where.substring(1);
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query(UserEntry.TABLE_NAME, UserTable.ALL_COLUMNS, q, msisdn, null, null, null);

            // Returns only the numbers found in the table, in cursor order; if none match, the
            // result is null rather than an empty array.
            if (cursor.getCount() > 0) {
                datas = new String[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    datas[i++] = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_MSISDN));
                }
            }

            cursor.close();
            return datas;
        }

        return null;
    }

    /**
     * Returns a cursor already moved to the first matching row, or null when none match; the
     * caller must close any cursor returned.
     */
    public Cursor getCallerMSISDN(String msisdn) {

        String query = "SELECT * FROM " + UserEntry.TABLE_NAME + " WHERE " + UserEntry.COLUMN_NAME_MSISDN + " = ?";
        // String.valueOf turns a null msisdn into the text "null" instead of failing.
        Cursor cursor = DBHelper.getInstance(applicationContext).getReadableDatabase().rawQuery(query, new String[] {String.valueOf(msisdn)});
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();

            return null;
        }
        return cursor;
    }

    /**
     * Same contract as getCallerMSISDN, but the cursor carries only the msisdn column.
     */
    public Cursor getUserMV(String msisdn) {
        String query = "SELECT " + UserEntry.COLUMN_NAME_MSISDN + " FROM " + UserEntry.TABLE_NAME + " WHERE " + UserEntry.COLUMN_NAME_MSISDN + " = ?";
        Cursor cursor = DBHelper.getInstance(applicationContext).getReadableDatabase().rawQuery(query, new String[] {msisdn});
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();

            return null;
        }
        return cursor;
    }

    public Cursor getMVContactAll() {
        try {
            // The prefix is kept in the field, where getCriteriaContact also reads it.
            prefix = AppPreference.getPreference(applicationContext, AppPreference.PREFIX);
        } catch (Exception e) {
            // Only a NullPointerException is logged; any other exception is swallowed silently,
            // and prefix keeps its previous value.
            if (e instanceof NullPointerException) {
                Log.e(TAG, "prefix null");
            }
        }
        // Rows whose msisdn equals the bare prefix or '+0' are excluded, and names sort A to Z
        // ignoring case.
        String query = "SELECT * FROM " + UserEntry.TABLE_NAME + " WHERE " + UserEntry.COLUMN_NAME_MSISDN + " NOT IN (?,'+0') ORDER BY "+ UserEntry.COLUMN_NAME_NAME + " COLLATE NOCASE ASC ";
        // If prefix is still null, String.valueOf binds the four-letter text null.
        Cursor cursor = DBHelper.getInstance(applicationContext).getReadableDatabase().rawQuery(query, new String[] {String.valueOf(prefix)});
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();

            return null;
        }
        return cursor;
    }

    /**
     * Same as getMVContactAll, except that names sort Z to A.
     */
    public Cursor getMVContactAllDesc() {
        try {
            prefix = AppPreference.getPreference(applicationContext, AppPreference.PREFIX);
        } catch (Exception e) {
            if (e instanceof NullPointerException) {
                Log.e(TAG, "prefix null");
            }
        }
        String query = "SELECT * FROM " + UserEntry.TABLE_NAME + " WHERE " + UserEntry.COLUMN_NAME_MSISDN + " NOT IN (?,'+0') ORDER BY "+ UserEntry.COLUMN_NAME_NAME + " COLLATE NOCASE DESC ";
        Cursor cursor = DBHelper.getInstance(applicationContext).getReadableDatabase().rawQuery(query, new String[] {String.valueOf(prefix)});
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();

            return null;
        }
        return cursor;
    }

    public String[] selectAllDataNameUsers(){
        try {
            String selectQuery = "SELECT "+ UserEntry.COLUMN_NAME_NAME +","+ UserEntry.COLUMN_NAME_MSISDN +" FROM " + UserEntry.TABLE_NAME;

            // Reads the name and msisdn of every row, in table order.
            Cursor cursor = DBHelper.getInstance(applicationContext).getReadableDatabase().rawQuery(selectQuery, null);

            String namesUsers[] = null;

            int i = 0;
            // An empty table leaves namesUsers null, and that null is returned.
            if (cursor != null && cursor.moveToFirst()) {
                namesUsers = new String[cursor.getCount()];
                do {
                    String names = cursor.getString(0);
                    String msisdn = cursor.getString(1);

                    // A single row with both values empty makes the whole result null, even if
                    // earlier rows were fine.
                    if (TextUtils.isEmpty(names) && TextUtils.isEmpty(msisdn)){
                        cursor.close();
                        return null;
                    }else{
                        // Each entry reads "name, msisdn", for example "Ana, 62812".
                        names = names + ", " +msisdn;
                    }

                    namesUsers[i] = names;
                    i++;
                }while (cursor.moveToNext());
            }

            cursor.close();
            return namesUsers;
        }catch (Exception e){
            return null;
        }
    }

    public Cursor getCriteriaContact(String criteria,String asc) {
        // Only "DESC", in any case and after trimming, sorts descending; null or any other text
        // sorts ascending, so user text never reaches the ORDER BY clause.
        String order = "DESC".equalsIgnoreCase(asc == null ? null : asc.trim()) ? "DESC" : "ASC";
        String query = "SELECT * FROM " + UserEntry.TABLE_NAME + " WHERE " + UserEntry.COLUMN_NAME_NAME + " LIKE ? " + " AND "+ UserEntry.COLUMN_NAME_MSISDN + " NOT IN (?,'+0') ORDER BY "+ UserEntry.COLUMN_NAME_NAME + " COLLATE NOCASE "+order;
        // criteria is wrapped in % signs for a contains match, and any LIKE wildcards inside it
        // still apply. The prefix field is bound as the last getMVContactAll or
        // getMVContactAllDesc call left it.
        Cursor cursor = DBHelper.getInstance(applicationContext).getReadableDatabase().rawQuery(query, new String[] {"%" + criteria + "%", String.valueOf(prefix)});
        // Unlike the other cursor methods, this returns the cursor unmoved, even when it is empty.
        return cursor;
    }

    // returns an empty string when the value contains a single quote
    private String isSparator(String ...args) {
        // Only the first argument is examined; any others are ignored.
        if (!args[0].contains("'"))
            return args[0];
        return "";
    }
}
