/*
 * Downloads the video named by the saved profile into app storage through one shared instance
 * bound to the first context given. firstsync and sync both write a preference flag, show a
 * progress notification, set isProcessing, load the saved profile and then block on the download.
 * A finished download writes the body to disk, clears the flag, hides the notification and sends a
 * local broadcast. firstsync falls back to a fixed default URL when the profile or its video URL
 * is missing and reports whether the file was written; sync downloads only when the profile has a
 * URL and returns nothing.
 */
package com.alvatia.library.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvatia.library.db.ContactItem;
import com.alvatia.library.http.ServicesFactory;
import com.alvatia.library.util.CallerVideoManager;
import com.alvatia.library.util.FileUtil;
import com.alvatia.library.util.PreferenceUtil;
import com.alvatia.library.util.SessionManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class DownloadVideoProfile {
    private final boolean uploadCont;
    static final String TAG = "DownloadVideoProfile";
    /**
     * Guard checked at the start of both sync methods; the download methods clear it after a write
     * or an IOException.
     */
    boolean isProcessing;
    Set<String> contactsSet = new HashSet<>();
    /**
     * Written only by sync and read by the no-argument download method; firstsync keeps its
     * profile in a local of the same name instead.
     */
    ContactItem own;
    Context applicationContext;
    static DownloadVideoProfile instance;
    private SharedPreferences sharedPreferences;

    private DownloadVideoProfile(Context applicationContext) {
        uploadCont = false;
        this.applicationContext = applicationContext;
    }

    /**
     * Creates the instance lazily on the first call; later calls return it and ignore their
     * argument, so the first context passed is the one kept for every later download.
     */
    public static DownloadVideoProfile getInstance(Context applicationContext) {
        if (instance == null)
            instance = new DownloadVideoProfile(applicationContext);

        return instance;
    }

    /**
     * True from the moment a sync sets the guard until its download path clears it.
     */
    public boolean isSynchronizing() {
        return isProcessing;
    }

    /**
     * Returns true only when the video was downloaded.
     */
    public boolean firstsync() {
        //prevent running two syncs at the same time
        if (isProcessing) {
            // A skipped run returns false, the same result as a failed download.
            return false;
        }

        // commit writes synchronously, so the flag is stored before the blocking download begins.
        PreferenceUtil.getEditor(applicationContext).putBoolean(PreferenceUtil.ACTION_SAVE_PROFILE, true).commit();

        SyncUtils.showNotificationProgress(applicationContext, "Downloading Video Profile...");

        // Set only after the notification is shown. It is cleared in downloadProfileVideo once the
        // download has ended, written or failed.
        isProcessing = true;

        ContactItem own = SessionManager.getProfile(applicationContext);

        // A missing profile and a profile without a video URL both fall back to the fixed default
        // URL, so this method never passes an empty URL on.
        if (own != null) {
            String videoUrl = own.video_caller;
            if (!TextUtils.isEmpty(videoUrl)) {
                // Spaces become %20 here, e.g. "my clip.mp4" becomes "my%20clip.mp4"; the second
                // replacement inside the download then finds no spaces and changes nothing.
                return downloadProfileVideo(videoUrl.replaceAll(" ", "%20"));
            } else {
                return downloadProfileVideo("https://api.videocaller.example/video_caller/default_video.mp4");
            }
        } else {
            return downloadProfileVideo("https://api.videocaller.example/video_caller/default_video.mp4");
        }
    }

    /**
     * Same setup as firstsync, but it stores the profile in the own field and returns nothing;
     * callers learn of success only through the broadcast.
     */
    public void sync() {
        //prevent running two syncs at the same time
        if (isProcessing) {
            return;
        }

        PreferenceUtil.getEditor(applicationContext).putBoolean(PreferenceUtil.ACTION_SAVE_PROFILE, true).commit();

        SyncUtils.showNotificationProgress(applicationContext, "Downloading Video Profile...");

        isProcessing = true;

        own = SessionManager.getProfile(applicationContext);

        // Runs on the calling thread, because execute inside blocks until the server responds.
        downloadProfileVideo();

    }

    /**
     * An empty URL downloads nothing. Returns true once the file is written.
     */
    private boolean downloadProfileVideo(String videoUrl) {
        if (!TextUtils.isEmpty(videoUrl)) {
            videoUrl = videoUrl.replaceAll(" ", "%20");
            Call<ResponseBody> callResponse = ServicesFactory.getService(applicationContext).downloadVideo(videoUrl);
            try {
                // execute blocks until the response arrives; its body is handed straight to the
                // disk writer.
                ResponseBody response = callResponse.execute().body();
                // Both download methods build the directory and file name from the same calls and
                // argument, so each download targets the same file as the last.
                FileUtil.writeResponseBodyToDisk(response, CallerVideoManager.getDisPath(applicationContext), CallerVideoManager.generateUniversalName("current_video.mp4"));
                // The guard and notification are cleared before the broadcast, so receivers
                // already see the sync as finished.
                isProcessing = false;
                SyncUtils.hideNotificationProgress(applicationContext);
                // A local broadcast reaches only receivers registered for this action inside the
                // same process.
                Intent intent = new Intent("com.melsarex.mvicalls.DEMO_UPLOAD_VIDEO");
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                isProcessing = false;
                SyncUtils.hideNotificationProgress(applicationContext);
            }
        }
        return false;
    }

    /**
     * Passes own.video_caller as stored, without the space replacement the String overload
     * applies.
     */
    private void downloadProfileVideo() {


        if (own != null && !TextUtils.isEmpty(own.video_caller)) {
            Log.i("download_video", own.video_caller);
            Call<ResponseBody> callResponse = ServicesFactory.getService(applicationContext).downloadVideo(own.video_caller);
            try {
                ResponseBody response = callResponse.execute().body();
                FileUtil.writeResponseBodyToDisk(response, CallerVideoManager.getDisPath(applicationContext), CallerVideoManager.generateUniversalName("current_video.mp4"));
                isProcessing = false;
                SyncUtils.hideNotificationProgress(applicationContext);
                Intent intent = new Intent("com.melsarex.mvicalls.DEMO_UPLOAD_VIDEO");
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                isProcessing = false;
                SyncUtils.hideNotificationProgress(applicationContext);
            }
        } else {
            // With no profile or no video URL nothing is downloaded, but the guard and
            // notification are still reset so the next sync can run.
            isProcessing = false;
            SyncUtils.hideNotificationProgress(applicationContext);
        }
    }

}
