// Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x (see Session).
package com.facebook;

/**
 * The states a stand-in Session goes through.
 */
public enum SessionState {
    /**
     * The SDK has further states, such as CREATED and OPENING; here these two are all.
     */
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
