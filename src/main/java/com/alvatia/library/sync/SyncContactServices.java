package com.alvatia.library.sync;

import android.app.IntentService;
import android.content.Intent;

/**
 * Runs the contact sync on the IntentService worker thread, handling one intent at a time.
 */
public class SyncContactServices extends IntentService {

    public SyncContactServices() {
        super("SyncContactServices");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SyncContactManager.getInstance(getApplicationContext()).sync();
    }
}
