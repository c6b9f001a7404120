// Small replacement for the Sinch calling SDK that routes calls between clients in this process.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The calling client of one user. While started it places calls to other users and receives the
 * calls they place to it; the clients started in this process find each other by user id. Nothing
 * answers or ends a call by itself.
 */
public class CallClient {
    /**
     * Guards every client's and call's state.
     */
    static final Object LOCK = new Object();
    /**
     * The started client of each user id.
     */
    private static final Map<String, CallClient> STARTED = new HashMap<>();

    private final String userId;
    /**
     * This user's side of every call placed or received since start, ended ones included.
     */
    private final Map<String, Call> calls = new HashMap<>();
    private CallClientListener callClientListener;
    private boolean started;

    public CallClient(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setCallClientListener(CallClientListener callClientListener) {
        synchronized (LOCK) {
            this.callClientListener = callClientListener;
        }
    }

    /**
     * Makes this client the one that receives the user's calls; a client started earlier for the
     * same user is stopped.
     */
    public void start() {
        synchronized (LOCK) {
            CallClient previous = STARTED.get(userId);
            if (previous != null && previous != this) {
                previous.stop();
            }
            STARTED.put(userId, this);
            started = true;
        }
    }

    /**
     * Hangs up this user's calls that have not ended and stops receiving calls.
     */
    public void stop() {
        synchronized (LOCK) {
            for (Call call : calls.values()) {
                call.hangup();
            }
            calls.clear();
            if (STARTED.get(userId) == this) {
                STARTED.remove(userId);
            }
            started = false;
        }
    }

    public boolean isStarted() {
        synchronized (LOCK) {
            return started;
        }
    }

    /**
     * Places a call, which progresses until the callee answers or a side hangs up. When the
     * callee has a started client, that client's listener gets the incoming call; otherwise the
     * call keeps progressing until the caller hangs up.
     *
     * @throws IllegalStateException when this client is not started
     */
    public Call callUser(String calleeId, Map<String, String> headers) {
        synchronized (LOCK) {
            if (!started) {
                throw new IllegalStateException("CallClient of " + userId + " is not started");
            }
            String callId = UUID.randomUUID().toString();
            Map<String, String> callHeaders = headers == null ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(headers));
            Call call = new Call(callId, calleeId, callHeaders, true);
            calls.put(callId, call);
            CallClient callee = STARTED.get(calleeId);
            if (callee != null) {
                Call incoming = new Call(callId, userId, callHeaders, false);
                call.peer = incoming;
                incoming.peer = call;
                callee.calls.put(callId, incoming);
                CallClientListener listener = callee.callClientListener;
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.onIncomingCall(callee, incoming));
                }
            }
            return call;
        }
    }

    /**
     * This user's side of the call with that id, or null when there is none since start.
     */
    public Call getCall(String callId) {
        synchronized (LOCK) {
            return calls.get(callId);
        }
    }
}
