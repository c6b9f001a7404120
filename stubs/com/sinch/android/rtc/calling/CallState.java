// Small replacement for the Sinch calling SDK that routes calls between clients in this process.
package com.sinch.android.rtc.calling;

/**
 * Where a call stands.
 */
public enum CallState {
    /**
     * Placed and not yet answered.
     */
    PROGRESSING,
    /**
     * Answered by the callee.
     */
    ESTABLISHED,
    /**
     * Hung up by either side.
     */
    ENDED
}
