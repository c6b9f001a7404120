// Small replacement for the Sinch calling SDK that routes calls between clients in this process.
package com.sinch.android.rtc.calling;

/**
 * Why a call ended.
 */
public enum CallEndCause {
    /**
     * Either side hung up an answered call.
     */
    HUNG_UP,
    /**
     * The caller hung up before the call was answered.
     */
    CANCELED,
    /**
     * The callee hung up without answering.
     */
    DENIED
}
