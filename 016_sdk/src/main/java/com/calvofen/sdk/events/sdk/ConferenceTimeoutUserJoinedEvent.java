/*
 * Event holding one timeout value, fixed at construction and read through getCurrentTimeout, since
 * the field has no setter.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

@Annotate
@FromSDK
public class ConferenceTimeoutUserJoinedEvent {

    private long mTimeout;

    public ConferenceTimeoutUserJoinedEvent(long timeout) {
        mTimeout = timeout;
    }

    public long getCurrentTimeout() {
        return mTimeout;
    }

}
