// Small replacement for the Sinch calling SDK that routes calls between clients in this process.
package com.sinch.android.rtc.calling;

/**
 * Told on the main looper about each call placed to a started client's user.
 */
public interface CallClientListener {

    /**
     * The call is the callee's side: its remote user id is the caller.
     */
    void onIncomingCall(CallClient callClient, Call call);
}
