package com.calvofen.sdk.services.conference;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.v3.UnrecoverableHardwareVideoEncoderEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.handlers.Handlers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.MediaCodecVideoHelperFactory;

/**
 * Watches for hardware video encoder start-up failures reported by the WebRTC helper factory. On a
 * failure it stores the throwable, then on the main handler posts an
 * UnrecoverableHardwareVideoEncoderEvent and stops the conference video. A JOINED status clears
 * the stored failure. register must run first, both for the factory listener and for the status
 * subscription.
 */
public class ConferenceWarnVideoIssue {

    /**
     * Created eagerly; the private constructor leaves this as the only instance.
     */
    public static ConferenceWarnVideoIssue instance = new ConferenceWarnVideoIssue();

    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    private Events events = new Events();

    private Handler handler = Handlers.main();

    /**
     * Last reported failure; null before any failure and after each JOINED.
     */
    public Throwable exception;

    private ConferenceWarnVideoIssue() {

    }

    public void register() {
        // The factory holds a single static listener, so this replaces any other; unregister sets
        // it back to null.
        MediaCodecVideoHelperFactory.hardwareEncoderFailedInitListener = events;
        if (!EventBus.getDefault().isRegistered(events)) {
            EventBus.getDefault().register(events);
        }
    }

    public void unregister() {
        MediaCodecVideoHelperFactory.hardwareEncoderFailedInitListener = null;
        if (EventBus.getDefault().isRegistered(events)) {
            EventBus.getDefault().unregister(events);
        }
    }

    /**
     * Stores the failure, posts it and automatically stops the video
     *
     * @param throwable
     */
    private void onHardwareEncoderInitFailed(@NonNull Throwable throwable) {
        // Stored before posting, so postException inside the handler task sends this throwable.
        exception = throwable;

        // The work runs on the main handler instead of the reporting thread; the event is posted
        // before video is stopped.
        handler.post(() -> {
            logger.d("automatically stop video...");
            postException();
            CalvofenSDK.conference().stopVideo()
                    .then((ThenVoid) result -> {
                        logger.d("automatically stop video... result " + result);
                    })
                    .error(error -> logger.e("automatically stop video... error ", error));
        });
    }

    /**
     * Posts the stored exception, which is null when :
     * <p>
     * - the exception was not received
     * - a new conference was joined since the first warning
     */
    public void postException() {
        // Sends whatever is stored, which may be null.
        EventBus.getDefault().post(new UnrecoverableHardwareVideoEncoderEvent(this.exception));
    }

    public class Events implements MediaCodecVideoHelperFactory.IOnHardwareEncoderFailedInitListener {
        @Override
        public void onHardwareEncoderInitFailed(@NonNull Throwable throwable) {
            ConferenceWarnVideoIssue.this.onHardwareEncoderInitFailed(throwable);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull ConferenceStatusUpdatedEvent event) {
            // Compared by reference to the JOINED constant.
            if (event.state == ConferenceStatus.JOINED) {
                //reset the exception, as a new conference was joined
                exception = null;
            }
        }
    }
}
