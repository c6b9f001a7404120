// Small replacement for the Sinch calling SDK that routes calls between clients in this process.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.PushPair;

import java.util.List;

/**
 * Told about the progress of one call, on the main looper.
 */
public interface CallListener {

    /**
     * The call waits to be answered.
     */
    void onCallProgressing(Call call);

    /**
     * The callee answered.
     */
    void onCallEstablished(Call call);

    /**
     * Either side hung up; call.getDetails().getEndCause() says how.
     */
    void onCallEnded(Call call);

    /**
     * Never called by this replacement, which has no push service.
     */
    void onShouldSendPushNotification(Call call, List<PushPair> pushPairs);
}
