package com.calvofen.sdk.services;

import androidx.annotation.NonNull;

import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceTimeoutUserJoinedEvent;
import com.calvofen.sdk.logger.CalvofenLogger;

import org.greenrobot.eventbus.EventBus;

/**
 * Posted once with the telecom waiting timeout. When it runs before being canceled (a participant
 * connected or sent a stream), nobody came: the timeout is announced and the conference is left.
 */
class TimeoutRunnable implements Runnable {

    @NonNull
    private final ConferenceService mService;
    @NonNull
    private final EventBus mEventBus;
    private final long mTimeout;

    private boolean mCanceled;
    private boolean mTriggered;

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    TimeoutRunnable(@NonNull ConferenceService service, @NonNull EventBus eventBus, long timeout) {
        mService = service;
        mEventBus = eventBus;
        mTimeout = timeout;
    }

    void setCanceled(boolean canceled) {
        mCanceled = canceled;
    }

    /**
     * True once the timeout has fired, until it is canceled.
     */
    boolean isTriggered() {
        return mTriggered && !mCanceled;
    }

    @Override
    public void run() {
        if (mCanceled) return;

        mTriggered = true;
        logger.d("No participant joined within " + mTimeout + " ms, leaving the conference");
        mEventBus.post(new ConferenceTimeoutUserJoinedEvent(mTimeout));

        mService.leave()
                .then((ThenVoid<Boolean>) result -> logger.d("onCall: conference left after the timeout"))
                .error(error -> logger.e("onError: leaving after the timeout", error));
    }
}
