/*
 * Opens the app's SQLite file at the fixed path from Constant and creates its two tables: the
 * caller table and one holding a last path per caller. Any version change drops and recreates both
 * tables, then sets a first-sync preference flag to false. One shared instance is kept, and
 * whichever getInstance overload runs first decides which context it holds. Private helpers can
 * also wipe preferences, a messaging topic subscription and the cache directory.
 */
package com.alvatia.library.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.alvatia.library.util.ConfigPref;
import com.alvatia.library.util.PreferenceUtil;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number triggers onUpgrade, which discards all stored rows.
     */
    public static final int DATABASE_VERSION = 9;
    public static final String DATABASE_NAME = Constant.PATH_DATABASE;

    private static DBHelper mInstance;
    private Context mContext;
    private Activity mActivity;

    public static DBHelper getInstance(Context ctx) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new DBHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public DBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = ctx;
    }

    /**
     * Keeps the activity itself rather than its application context, and leaves mContext null, so
     * onUpgrade then skips the flag reset.
     */
    public static DBHelper getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new DBHelper(activity);
        }
        return mInstance;
    }

    public DBHelper(Activity activity) {
        super(activity, DATABASE_NAME, null, DATABASE_VERSION);
        mActivity = activity;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // caller_id and msisdn are each UNIQUE, so inserting a repeated value into tbl_caller
        // fails.
        db.execSQL("CREATE TABLE tbl_caller (_id INTEGER PRIMARY KEY,caller_id TEXT UNIQUE,name TEXT,msisdn TEXT UNIQUE,caller_pic TEXT,status_caller TEXT,device TEXT,video_path TEXT,profiles TEXT,ratio TEXT,video_caller TEXT,like_status TEXT,total_video_likes TEXT,duration TEXT)");
        db.execSQL("CREATE TABLE tbl_video_caller (_id INTEGER PRIMARY KEY,caller_id TEXT UNIQUE,last_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, from any old version, drops both tables, so stored callers are lost
        // rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS tbl_caller");
        db.execSQL("DROP TABLE IF EXISTS tbl_video_caller");

        onCreate(db);


        if(newVersion > oldVersion){
            // The flag is set only when the helper was built with a Context.
            if(mContext != null )
                try {
                    SharedPreferences.Editor editor = PreferenceUtil.getEditor(mContext);
                    editor.putBoolean(PreferenceUtil.FIRST_SYNC_VIDEO_CONTENT, false).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }


    /**
     * Steps run in order: activities close first, then both preference files are cleared, the
     * caller_id topic is unsubscribed and the cache is deleted. Any exception stops the later
     * steps and is passed to the caller.
     */
    private void clearData() throws Exception{
        // close all activities of this task
        if(mActivity != null)
            mActivity.finishAffinity();

        // clear all preferences
        PreferenceUtil.getPref(mContext).edit().clear().apply();

        // clear the url content preferences
        getPreferenceUrlContent().edit().clear().apply();

        final SharedPreferences prefs = PreferenceUtil.getPref(mActivity);
        String caller_id = prefs.getString("caller_id", "");

        FirebaseMessaging.getInstance().unsubscribeFromTopic(caller_id);

        deleteCache();
    }

    private void deleteCache() {
        try {
            File dir = mContext.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first; the first entry that cannot be deleted stops the walk and returns
     * false, leaving the rest in place. Null, or a path that is neither a file nor a directory,
     * gives false.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    protected void deleteAppData() {
        try {
            // clearing app data
            String packageName = mContext.getPackageName();
            Runtime runtime = Runtime.getRuntime();
            // Runs the package manager clear command for this app, which erases all its data;
            // failures are only printed.
            runtime.exec("pm clear "+packageName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //prefcontenturl
    private SharedPreferences getPreferenceUrlContent(){
        return mContext.getSharedPreferences(ConfigPref.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }
}
