/*
 * Runs a video sync on IntentService's background worker thread each time the service is started.
 */
package com.alvatia.library.sync;

import android.app.IntentService;
import android.content.Intent;

public class SyncVideoServices extends IntentService {

    public SyncVideoServices() {
        super("SyncVideoServices");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SyncVideoManager.getInstance(getApplicationContext()).sync();
    }
}
