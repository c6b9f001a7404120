// Small replacement for the Sinch calling SDK that routes calls between clients in this process.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One side of a call. CallClient.callUser makes the caller's side; the callee's side, when the
 * callee has a started client, goes to that client's CallClientListener. Both sides share the call
 * id, the state and the end cause; each side has its own listeners, which are told on the main
 * looper.
 */
public class Call {
    private final String callId;
    private final String remoteUserId;
    private final Map<String, String> headers;
    private final boolean outgoing;
    private final List<CallListener> listeners = new ArrayList<>();
    private final CallDetails details = new CallDetails(this);
    /**
     * The other side of the call; null on the caller's side when the callee had no started client.
     */
    Call peer;
    CallState state = CallState.PROGRESSING;
    CallEndCause endCause;

    Call(String callId, String remoteUserId, Map<String, String> headers, boolean outgoing) {
        this.callId = callId;
        this.remoteUserId = remoteUserId;
        this.headers = headers;
        this.outgoing = outgoing;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * The callee's user id on the caller's side, the caller's on the callee's side.
     */
    public String getRemoteUserId() {
        return remoteUserId;
    }

    /**
     * The headers the caller passed to callUser.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public CallState getState() {
        synchronized (CallClient.LOCK) {
            return state;
        }
    }

    public CallDetails getDetails() {
        return details;
    }

    /**
     * The listener is first told the state the call is in now, so one added after the call
     * progressed, was answered or ended still hears of it.
     */
    public void addCallListener(CallListener listener) {
        synchronized (CallClient.LOCK) {
            listeners.add(listener);
            tell(listener, state);
        }
    }

    /**
     * Answers an incoming call that is still progressing; both sides are told it is established.
     * Does nothing on the caller's side or once the call was answered or ended.
     */
    public void answer() {
        synchronized (CallClient.LOCK) {
            if (outgoing || state != CallState.PROGRESSING) {
                return;
            }
            moveTo(CallState.ESTABLISHED, null);
            peer.moveTo(CallState.ESTABLISHED, null);
        }
    }

    /**
     * Ends the call on both sides: HUNG_UP once answered, else CANCELED from the caller or DENIED
     * from the callee. Does nothing once the call has ended.
     */
    public void hangup() {
        synchronized (CallClient.LOCK) {
            if (state == CallState.ENDED) {
                return;
            }
            CallEndCause cause = state == CallState.ESTABLISHED ? CallEndCause.HUNG_UP
                    : outgoing ? CallEndCause.CANCELED : CallEndCause.DENIED;
            moveTo(CallState.ENDED, cause);
            if (peer != null) {
                peer.moveTo(CallState.ENDED, cause);
            }
        }
    }

    private void moveTo(CallState newState, CallEndCause cause) {
        state = newState;
        endCause = cause;
        for (CallListener listener : listeners) {
            tell(listener, newState);
        }
    }

    private void tell(CallListener listener, CallState callState) {
        new Handler(Looper.getMainLooper()).post(() -> {
            switch (callState) {
                case PROGRESSING:
                    listener.onCallProgressing(this);
                    break;
                case ESTABLISHED:
                    listener.onCallEstablished(this);
                    break;
                case ENDED:
                    listener.onCallEnded(this);
                    break;
            }
        });
    }
}
