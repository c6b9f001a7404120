/*
 * Turns the stored RawModel into JSON and encodes it, reporting the result through the callback.
 * The callback runs synchronously inside the constructor, so the listener must be ready before the
 * object is created. A missing model or any exception during encoding leads to onFailure instead
 * of onSuccess.
 */
package com.alvatia.library.util;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.alvatia.library.pojo.RawModel;

public class EncryptedManager {
    private final ParsingCallback mListener;

    public EncryptedManager(Context context, ParsingCallback listener) {
        mListener = listener;
        RawModel raw = SessionManager.getRawModel(context);
        if (raw == null) {
            mListener.onFailure();
            return;
        }
        String json = new Gson().toJson(raw, RawModel.class);
        encryptParams(json);
    }

    public interface ParsingCallback {
        void onSuccess(String data);

        void onFailure();
    }

    // Base64 twice, then reverse the resulting string
    private void encryptParams(String params) {
        try {
            byte[] encoded = Base64.encode(params.getBytes(), Base64.NO_WRAP);
            String doubleEncoded = Base64.encodeToString(encoded, Base64.NO_WRAP);
            // Reversal moves Base64 padding to the front. Example: "abc=" becomes "=cba".
            String result = new StringBuilder(doubleEncoded).reverse().toString();
            mListener.onSuccess(result);
        } catch (Exception e) {
            e.printStackTrace();
            mListener.onFailure();
        }
    }
}
