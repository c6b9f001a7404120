package com.alvatia.library.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvatia.library.db.ContactDBManager;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.http.ServicesFactory;
import com.alvatia.library.pojo.APIResponse;
import com.alvatia.library.pojo.RawModel;
import com.alvatia.library.util.EncryptedManager;
import com.alvatia.library.util.SessionManager;
import com.alvatia.library.util.Util;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Response;

/**
 * Process-wide singleton that sends the phone numbers of the device's contacts to the backend,
 * caches the registered ones in tbl_caller, tells the UI it has finished and then starts the video
 * sync. Its sync blocks, so call it off the main thread.
 */
public class SyncContactManager {

    static SyncContactManager instance;
    Context applicationContext;
    volatile boolean isProcessing;

    private SyncContactManager(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Not synchronized. The first caller's context is kept for the life of the process, so pass
     * the application context.
     */
    public static SyncContactManager getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new SyncContactManager(applicationContext);
        }
        return instance;
    }

    public boolean isSynchronizing() {
        return isProcessing;
    }

    /**
     * Returns at once while a sync is running. The numbers go out comma-joined in the RawModel's
     * msisdn_sync; the last-sync time is set only when the backend answered. "loadingHide" is
     * broadcast and the video sync started either way.
     */
    public void sync() {
        if (isProcessing) return;
        isProcessing = true;

        RawModel rawModel = SessionManager.getRawModel(applicationContext);
        if (rawModel == null) {
            rawModel = new RawModel();
        }
        rawModel.setMsisdn_sync(TextUtils.join(",", readPhoneNumbers()));
        SessionManager.saveRawModel(applicationContext, rawModel);

        new EncryptedManager(applicationContext, new EncryptedManager.ParsingCallback() {
            @Override
            public void onSuccess(String chiper) {
                getRegisteredContacts(chiper);
            }

            @Override
            public void onFailure() {
                Log.e("SyncContactManager", "raw model could not be encoded");
            }
        });

        isProcessing = false;
        Intent intent = new Intent("com.melsarex.mvicalls.CALLBACK_FLUTTER");
        intent.putExtra("action", "loadingHide");
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
        applicationContext.startService(new Intent(applicationContext, SyncVideoServices.class));
    }

    /**
     * The numbers of the device's contacts in registered form, each once; empty results are left
     * out.
     */
    private Set<String> readPhoneNumbers() {
        Set<String> numbers = new LinkedHashSet<>();
        String prefix = Util.getFlutterPrefixCode(applicationContext);
        Cursor cursor = applicationContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String msisdn = Util.formatMSISDNREG(cursor.getString(0), prefix);
                if (!TextUtils.isEmpty(msisdn)) {
                    numbers.add(msisdn);
                }
            }
            cursor.close();
        }
        return numbers;
    }

    /**
     * Blocks until the backend answers, then caches every returned contact.
     */
    private void getRegisteredContacts(String chiper) {
        try {
            Response<APIResponse<List<ContactItem>>> response = ServicesFactory.getService(applicationContext).getContact(chiper).execute();
            if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                if (response.body().data != null) {
                    for (ContactItem contact : response.body().data) {
                        ContactDBManager.getInstance(applicationContext).insertContact(contact);
                    }
                }
                SyncUtils.setLastSync(applicationContext);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
