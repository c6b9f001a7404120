package com.alvatia.library.apprtc;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import com.melsarex.mvicalls.MainActivity;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;

import java.util.Map;

/**
 * One per process: holds the calling client of this app's user and opens IncomingScreenActivity
 * for each call that reaches it.
 */
public class SinchConnection {
    private static SinchConnection instance;
    private final Context applicationContext;
    private CallClient callClient;
    private SinchServiceInterface sinchServiceInterface;

    private SinchConnection(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Keeps the application context of the first caller.
     */
    public static synchronized SinchConnection getInstance(Context context) {
        if (instance == null) {
            instance = new SinchConnection(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Starts the client for the user id the Dart side stored; does nothing when there is none.
     */
    public void initialize() {
        String callerId = MainActivity.getCallerId(applicationContext);
        if (!TextUtils.isEmpty(callerId)) {
            generateSinchService(callerId);
        }
    }

    /**
     * Starts the calling client for callerId, stopping one started for another user. Does nothing
     * when the client for callerId is already started.
     */
    public synchronized void generateSinchService(String callerId) {
        if (callClient != null && callClient.isStarted() && callerId.equals(callClient.getUserId())) {
            return;
        }
        onKill();
        CallClient client = new CallClient(callerId);
        client.setCallClientListener((c, call) -> {
            Intent incoming = new Intent(applicationContext, IncomingScreenActivity.class);
            incoming.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            incoming.putExtra("CALL_ID", call.getCallId());
            incoming.putExtra("id", call.getRemoteUserId());
            applicationContext.startActivity(incoming);
        });
        client.start();
        callClient = client;
        sinchServiceInterface = new SinchServiceInterface(client,
                (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Stops the client, which hangs up its calls; getSinchServiceInterface is null afterwards.
     */
    public synchronized void onKill() {
        if (callClient != null) {
            callClient.stop();
            callClient = null;
            sinchServiceInterface = null;
        }
    }

    /**
     * null until a client is started.
     */
    public synchronized SinchServiceInterface getSinchServiceInterface() {
        return sinchServiceInterface;
    }

    /**
     * What the call screens use of the started client.
     */
    public static class SinchServiceInterface {
        private final CallClient callClient;
        private final AudioManager audioManager;

        SinchServiceInterface(CallClient callClient, AudioManager audioManager) {
            this.callClient = callClient;
            this.audioManager = audioManager;
        }

        public Call callUser(String id, Map<String, String> headers) {
            return callClient.callUser(id, headers);
        }

        public Call getCall(String callId) {
            return callClient.getCall(callId);
        }

        /**
         * true routes the call audio to the loudspeaker.
         */
        public void settSpeaker(boolean on) {
            audioManager.setSpeakerphoneOn(on);
        }

        /**
         * false mutes the microphone, true unmutes it.
         */
        public void settMicrophone(boolean on) {
            audioManager.setMicrophoneMute(!on);
        }
    }
}
