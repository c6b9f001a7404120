/*
 * Downloads caller videos for the contacts stored in the local contact database. A single shared
 * instance reads each contact's caller id and video reference, fetches any video not yet on disk,
 * writes it into the app's video directory and records the file path in the video database. After
 * the pass it clears the loading flag, broadcasts a hide event and stores the last-sync time. The
 * downloads run blocking on the calling thread, so sync must be called off the main thread, as
 * SyncVideoServices does.
 */
package com.alvatia.library.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvatia.library.db.ContactDBManager;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.db.UserTable.UserEntry;
import com.alvatia.library.db.VideoDBManager;
import com.alvatia.library.http.ServicesFactory;
import com.alvatia.library.util.CallerVideoManager;
import com.alvatia.library.util.FileUtil;
import com.alvatia.library.util.PreferenceUtil;
import com.alvatia.library.util.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class SyncVideoManager {

    /**
     * Lazily created singleton. getInstance has no locking, so concurrent first calls could each
     * build an instance.
     */
    static SyncVideoManager instance;
    Context applicationContext;
    /**
     * Guards against re-entry. A sync call that arrives while one is still running returns at
     * once.
     */
    boolean isProcessing;
    VideoDBManager videoDB;
    private ContactItem own;

    private SyncVideoManager(Context applicationContext) {
        this.applicationContext = applicationContext;
        this.videoDB = VideoDBManager.getInstance(applicationContext);
    }

    public static SyncVideoManager getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new SyncVideoManager(applicationContext);
        }
        return instance;
    }

    /**
     * Runs the whole pass synchronously. The flag is cleared and the last-sync time is stored only
     * after every download has been tried, including failed ones.
     */
    public void sync(String... params) {
        if (isProcessing) return;

        own = SessionManager.getProfile(applicationContext);
        isProcessing = true;

        getVideoUser();

        isProcessing = false;
        hideLoading();
        SyncUtils.setLastSync(applicationContext);

    }


    /**
     * Each flag uses its own editor and commit, so the two writes reach disk one after the other.
     * Listeners registered with LocalBroadcastManager for this action receive the hide signal
     * in-process.
     */
    private void hideLoading() {
        PreferenceUtil.getEditor(applicationContext).putBoolean(PreferenceUtil.SYNC_LOADING, false).commit();
        PreferenceUtil.getEditor(applicationContext).putBoolean(PreferenceUtil.SYNC_EXPERIENCE, true).commit();
        Intent intent = new Intent("com.melsarex.mvicalls.HIDE");
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

    /**
     * Skips contacts with no video reference and videos whose file already exists, so a repeated
     * sync fetches only what is missing. Example: reference "a/b.mp4" maps to file "a^b.mp4" in
     * the video directory. An IOException on one contact is logged and the loop moves on to the
     * next.
     */
    private void downloadAllVideo(List<ContactItem> contactItems) {
        Log.i("LoadStatus", "start...");


        for (ContactItem contact : contactItems) {
            if (!TextUtils.isEmpty(contact.video_caller)) {
                File file = new File(CallerVideoManager.getDirPath(applicationContext), CallerVideoManager.generateFileName(contact.video_caller));

                if (!file.exists()) {
                    Call<ResponseBody> call = ServicesFactory.getService(applicationContext).downloadVideo(contact.video_caller);
                    try {
                        // execute performs the HTTP request on the current thread and blocks until
                        // the response arrives.
                        ResponseBody res = call.execute().body();
                        FileUtil.writeResponseBodyToDisk(res, CallerVideoManager.getDirPath(applicationContext), CallerVideoManager.generateFileName(contact.video_caller));

                        // The path is recorded only after the body has been written, so the
                        // database entry points to a file that was just saved.
                        videoDB.insertOrUpdateVideo(contact.caller_id, file.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Log.i("LoadStatus", "done...");
    }

    private void getVideoUser() {
        List<ContactItem> contactItems = new ArrayList<>();
        // The do-while reads the current row before advancing, so it relies on the cursor already
        // being positioned on its first row.
        Cursor cursor = ContactDBManager.getInstance(applicationContext).getMVContactAll();
        if (cursor != null) {
            do {
                ContactItem contact = new ContactItem();
                contact.caller_id = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_CALLER_ID));
                contact.video_caller = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME_VIDEO));
                contactItems.add(contact);
            } while (cursor.moveToNext());
            cursor.close();
        }
        downloadAllVideo(contactItems);
    }

}
