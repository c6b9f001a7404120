package com.alvatia.library.services;

import android.app.IntentService;
import android.content.Intent;

import com.alvatia.library.sync.DownloadVideoProfile;
import com.alvatia.library.util.PreferenceUtil;

/**
 * Each intent is handled on the IntentService worker thread. That is why the blocking download
 * inside can run here.
 */
public class DownloadVideoService extends IntentService {

    public DownloadVideoService() {
        super("DownloadVideoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The flag is written only after firstsync has downloaded the video. commit writes it
        // synchronously, so the next intent sees it. Until then every run repeats the first sync.
        if (!PreferenceUtil.getPref(this).getBoolean(PreferenceUtil.FIRST_SYNC_DEFAULT_VIDEO, false)) {
            if (DownloadVideoProfile.getInstance(getApplicationContext()).firstsync()) {
                //first time sync done, remember it in shared preferences
                PreferenceUtil.getEditor(getApplicationContext())
                        .putBoolean(PreferenceUtil.FIRST_SYNC_DEFAULT_VIDEO, true)
                        .commit();
            }
        } else {
            //later runs download the current profile video
            DownloadVideoProfile.getInstance(getApplicationContext()).sync();
        }

    }
}
