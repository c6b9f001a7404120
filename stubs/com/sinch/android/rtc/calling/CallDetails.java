// Small replacement for the Sinch calling SDK that routes calls between clients in this process.
package com.sinch.android.rtc.calling;

/**
 * Facts about a call that are known once it has ended.
 */
public class CallDetails {
    private final Call call;

    CallDetails(Call call) {
        this.call = call;
    }

    /**
     * null while the call has not ended.
     */
    public CallEndCause getEndCause() {
        synchronized (CallClient.LOCK) {
            return call.endCause;
        }
    }
}
