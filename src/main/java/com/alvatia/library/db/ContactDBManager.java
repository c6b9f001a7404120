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
import com.alvatia.library.util.Util;

/**
 * Reads and writes tbl_caller rows through the shared DBHelper, mapping them to ContactItem or
 * handing out raw cursors.
 */
public class ContactDBManager {

    final static String TAG = ContactDBManager.class.getSimpleName();

    private final Context applicationContext;
    private final DBHelper dbHelper;
    private final Gson gson = new GsonBuilder().create();
    private SQLiteDatabase database;
    private Cursor cursor;
    private String prefix;

    static ContactDBManager instance;

    /**
     * Lazy and not synchronized; the first caller's context is kept for all later calls.
     * getCallerByMSISDN and getCallerByID read the prefix through this instance, so getInstance
     * must have run before them.
     */
    public static ContactDBManager getInstance(Context context) {
        if (instance == null)
            instance = new ContactDBManager(context);

        return instance;
    }

    public ContactDBManager(Context context) {
        this.applicationContext = context;
        this.dbHelper = DBHelper.getInstance(context);
    }

    public void clearData() {
        try {

            dbHelper.getWritableDatabase().delete("tbl_caller",null,null);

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
        values.put("caller_id", value.caller_id);
        values.put("msisdn", value.msisdn);
        // value.name must be non-null; an empty name is stored as "Unknown".
        values.put("name", value.name.isEmpty() ? "Unknown" : value.name);
        values.put("caller_pic", value.caller_pic);
        values.put("video_caller", value.video_caller);
        values.put("video_path",value.video_caller);
        values.put("status_caller", value.status_caller);
        values.put("total_video_likes", value.total_video_likes);
        values.put("like_status", value.like_status);
        values.put("device", value.device);
        values.put("ratio", value.ratio);
        // Stored as JSON text and parsed back with gson.fromJson when read.
        values.put("profiles", gson.toJson(value.profiles, ProfileItem.class));
        // getDuration() stores "5" when no duration is set.
        values.put("duration", value.getDuration());

        try {
            // insertOrThrow throws SQLException on a constraint violation, which sends control to
            // the update path below.
            db.insertOrThrow("tbl_caller", null, values);
        } catch (SQLException e) {
            // The unique keys are removed so the update does not rewrite them; the row is found by
            // msisdn instead. If the conflict was on caller_id and the msisdn is new, that row
            // takes the new number.
            values.remove("caller_id");
            values.remove("msisdn");
            long updateResult = updateIfExist(value.msisdn, values, db);
            if (updateResult == 0) {
                values.put("msisdn", value.msisdn);
                updateResult = db.update("tbl_caller", values, "caller_id" + "=?", new String[] {value.caller_id});
            }
            Log.d(TAG, "CONFLICT, update result : " + updateResult);
        }
    }

    /**
     * Returns the number of rows changed, 0 when no row has this msisdn.
     */
    private long updateIfExist(String msisdn, ContentValues values, SQLiteDatabase db) {
        return db.update("tbl_caller", values, "msisdn" + "=?", new String[] {msisdn});
    }

    public void updateContact(String msisdn, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update("tbl_caller", values, "msisdn" + "=?", new String[] {msisdn});
    }


    /**
     * The number is normalized with the stored "prefix" before the lookup. Returns null when
     * normalization gives an empty value or no row matches; only the first matching row is mapped.
     */
    public ContactItem getCallerByMSISDN(String msisdn) {
        msisdn = Util.formatMSISDNREG(msisdn,AppPreference.getPreference(instance.applicationContext,"prefix"));
        if (!TextUtils.isEmpty(msisdn)) {
            DBHelper helper = DBHelper.getInstance(applicationContext);

            ContactItem datas = null;
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query("tbl_caller", UserTable.ALL_COLUMNS, "msisdn" + "=?", new String[] {msisdn}, null, null, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                datas = new ContactItem();
                datas.caller_id = cursor.getString(cursor.getColumnIndex("caller_id"));
                datas.name = cursor.getString(cursor.getColumnIndex("name"));
                datas.msisdn = cursor.getString(cursor.getColumnIndex("msisdn"));
                datas.caller_pic = cursor.getString(cursor.getColumnIndex("caller_pic"));
                datas.video_caller = cursor.getString(cursor.getColumnIndex("video_caller"));
                datas.status_caller = cursor.getString(cursor.getColumnIndex("status_caller"));
                datas.ratio = cursor.getString(cursor.getColumnIndex("ratio"));
                datas.duration = cursor.getString(cursor.getColumnIndex("duration"));
                String profilesStr = cursor.getString(cursor.getColumnIndex("profiles"));
                // Gson returns null for a null or empty column, so profiles can be null even
                // though ContactItem starts with a non-null one.
                ProfileItem profiles = gson.fromJson(profilesStr, ProfileItem.class);
                datas.profiles = profiles;
            }

            if (cursor != null) {
                cursor.close();
            }

            return datas;
        }

        return null;
    }

    /**
     * Same mapping as getCallerByMSISDN but matched on caller_id. Ratio and duration are not read,
     * so their getters fall back to "4:5" and "5".
     */
    public ContactItem getCallerByID(String id) {
        id = Util.formatMSISDNREG(id,AppPreference.getPreference(instance.applicationContext,"prefix"));
        if (!TextUtils.isEmpty(id)) {
            DBHelper helper = DBHelper.getInstance(applicationContext);

            ContactItem datas = null;
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query("tbl_caller", UserTable.ALL_COLUMNS, "caller_id" + "=?", new String[] {id}, null, null, null);

            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                datas = new ContactItem();
                datas.caller_id = cursor.getString(cursor.getColumnIndex("caller_id"));
                datas.name = cursor.getString(cursor.getColumnIndex("name"));
                datas.msisdn = cursor.getString(cursor.getColumnIndex("msisdn"));
                datas.caller_pic = cursor.getString(cursor.getColumnIndex("caller_pic"));
                datas.video_caller = cursor.getString(cursor.getColumnIndex("video_caller"));
                datas.status_caller = cursor.getString(cursor.getColumnIndex("status_caller"));
                String profilesStr = cursor.getString(cursor.getColumnIndex("profiles"));
                ProfileItem profiles = gson.fromJson(profilesStr, ProfileItem.class);
                datas.profiles = profiles;
            }

            if (cursor != null)
                cursor.close();

            return datas;
        }

        return null;
    }

    /**
     * Only arrays with more than 3 numbers are queried; shorter or null input returns null. Also
     * returns null when no number is found.
     */
    public String[] getRegisteredMSISDN(String[] msisdn) {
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
            // Example: 4 numbers build ",(?,?,?,?)", and substring(1) drops the leading comma,
            // giving msisdn IN (?,?,?,?).
            q = "msisdn" + " IN " + where.substring(1);
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query("tbl_caller", UserTable.ALL_COLUMNS, q, msisdn, null, null, null);

            if (cursor.getCount() > 0) {
                datas = new String[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    datas[i++] = cursor.getString(cursor.getColumnIndex("msisdn"));
                }
            }

            cursor.close();
            return datas;
        }

        return null;
    }

    /**
     * Returns a cursor already on its first row, or null when nothing matches. The caller must
     * close it. A null msisdn is bound as the text "null".
     */
    public Cursor getCallerMSISDN(String msisdn) {

        String query = "SELECT * FROM " + "tbl_caller" + " WHERE " + "msisdn" + " = ?";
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
     * Same contract as getCallerMSISDN, but only the msisdn column is selected.
     */
    public Cursor getUserMV(String msisdn) {
        String query = "SELECT " + "msisdn" + " FROM " + "tbl_caller" + " WHERE " + "msisdn" + " = ?";
        Cursor cursor = DBHelper.getInstance(applicationContext).getReadableDatabase().rawQuery(query, new String[] {msisdn});
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();

            return null;
        }
        return cursor;
    }

    /**
     * Leaves out rows whose msisdn is just the prefix or '+0', sorted by name with case ignored.
     * The prefix is cached in a field that getCriteriaContact also reads. If the preference read
     * fails, the previous value stays.
     */
    public Cursor getMVContactAll() {
        try {
            prefix = AppPreference.getPreference(applicationContext, "prefix");
        } catch (Exception e) {
            if (e instanceof NullPointerException) {
                Log.e("ContactDBManager", "prefix null");
            }
        }
        String query = "SELECT * FROM " + "tbl_caller" + " WHERE " + "msisdn" + " NOT IN (?,'+0') ORDER BY "+ "name" + " COLLATE NOCASE ASC ";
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
     * Same as getMVContactAll, in descending name order.
     */
    public Cursor getMVContactAllDesc() {
        try {
            prefix = AppPreference.getPreference(applicationContext, "prefix");
        } catch (Exception e) {
            if (e instanceof NullPointerException) {
                Log.e("ContactDBManager", "prefix null");
            }
        }
        String query = "SELECT * FROM " + "tbl_caller" + " WHERE " + "msisdn" + " NOT IN (?,'+0') ORDER BY "+ "name" + " COLLATE NOCASE DESC ";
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
     * Builds "name, msisdn" strings, one per row. Returns null when the table is empty or on any
     * exception.
     */
    public String[] selectAllDataNameUsers(){
        try {
            String selectQuery = "SELECT "+ "name" +","+ "msisdn" +" FROM " + "tbl_caller";

            Cursor cursor = DBHelper.getInstance(applicationContext).getReadableDatabase().rawQuery(selectQuery, null);

            String namesUsers[] = null;

            int i = 0;
            if (cursor != null && cursor.moveToFirst()) {
                namesUsers = new String[cursor.getCount()];
                do {
                    String names = cursor.getString(0);
                    String msisdn = cursor.getString(1);

                    // A single row with neither a name nor a number discards the whole result.
                    if (TextUtils.isEmpty(names) && TextUtils.isEmpty(msisdn)){
                        cursor.close();
                        return null;
                    }else{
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

    /**
     * Any value other than "DESC" (trimmed, case ignored), including null, sorts ascending. The
     * prefix field must already be set by getMVContactAll or getMVContactAllDesc, otherwise "null"
     * is bound. Percent or underscore characters in criteria act as LIKE wildcards. The returned
     * cursor is not positioned and may be empty; the caller closes it.
     */
    public Cursor getCriteriaContact(String criteria,String asc) {
        String order = "DESC".equalsIgnoreCase(asc == null ? null : asc.trim()) ? "DESC" : "ASC";
        String query = "SELECT * FROM " + "tbl_caller" + " WHERE " + "name" + " LIKE ? " + " AND "+ "msisdn" + " NOT IN (?,'+0') ORDER BY "+ "name" + " COLLATE NOCASE "+order;
        Cursor cursor = DBHelper.getInstance(applicationContext).getReadableDatabase().rawQuery(query, new String[] {"%" + criteria + "%", String.valueOf(prefix)});
        return cursor;
    }

    // returns an empty string when the value contains a single quote
    private String isSparator(String ...args) {
        if (!args[0].contains("'"))
            return args[0];
        return "";
    }
}
