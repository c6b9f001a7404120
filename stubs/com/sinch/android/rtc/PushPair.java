// Small replacement for the Sinch calling SDK that routes calls between clients in this process.
package com.sinch.android.rtc;

/**
 * What a call listener would send as a push notification to a callee that is not reachable. This
 * replacement has no push service, so it never hands one out; the type exists for the signature
 * of CallListener.onShouldSendPushNotification.
 */
public interface PushPair {
}
