/*
 * Keeps a power lock and two sensor locks (proximity and screen) in step with the conference
 * state, the local video state and the current audio device. Sound manager device updates and
 * conference or video events run on the main thread, and each one ends in either a full release or
 * a re-evaluation. A re-evaluation uses the device list cached from the last device update, so
 * video and status events can re-run it without a fresh list. While a conference is live, the
 * power lock is acquired, and the proximity lock is kept only when the audio route wants it and no
 * local video is starting or started.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;

import com.calvofen.CalvofenSDK;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.json.ConferenceDestroyedPush;
import com.calvofen.sdk.json.ConferenceEnded;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.ConferencePowerLock;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.sensors.ConferenceLock;
import com.calvofen.sdk.media.sensors.ProximitySensor;
import com.calvofen.sdk.media.sensors.ScreenSensor;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SensorsService extends AbstractCalvofenService {

    /**
     * Holds the proximity lock first and the screen lock second, and both are walked in that order
     * by updateSensors and release.
     */
    @NonNull
    private final List<ConferenceLock> locks = new ArrayList<>();

    @NonNull
    private final ConferencePowerLock powerLock;

    @NonNull
    private List<MediaDevice> cachedMediaDevices = new ArrayList<>();

    public SensorsService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
        registerEventBus();

        locks.add(new ProximitySensor(instance.getApplicationContext()));
        locks.add(new ScreenSensor(instance.getApplicationContext()));

        powerLock = new ConferencePowerLock(instance.getApplicationContext());
        // Device updates land in updateSensors(List), which refreshes cachedMediaDevices before
        // deciding which locks to hold.
        getSDKService(AudioService.class).getLocal().getSoundManager().registerUpdateDevices(this::updateSensors);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStatusUpdatedEvent event) {
        // Terminal or failing statuses release every lock, and joining or joined statuses
        // re-evaluate them. Any other status also re-evaluates, because the video state may have
        // changed since the locks were taken.
        switch (event.state) {
            case ERROR:
            case LEAVING:
            case LEFT:
            case DESTROYED:
                release();
                break;
            case JOINED:
            case JOINING:
                tryAcquire();
                break;
            default:
                //our locks were already acquired, however, video should have happened in the meantime - update the sensors.
                updateSensors(cachedMediaDevices);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceEnded conferenceDestroyed) {
        release();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceDestroyedPush conferenceDestroyed) {
        release();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoStateEvent videoStateEvent) {
        log("video state update");

        updateSensors(cachedMediaDevices);
    }

    @NonNull
    public SensorsService tryAcquire() {
        log("tryAcquire");
        updateSensors(cachedMediaDevices);
        return this;
    }

    public void updateSensors(@NonNull List<MediaDevice> mediaDevices) {
        // A null list is stored as an empty list, so later re-evaluations from events never
        // receive null.
        this.cachedMediaDevices = null != mediaDevices ? mediaDevices : new ArrayList<>();

        // The first device whose state is CONNECTED picks the route; with none connected,
        // ROUTE_MEDIA is used instead.
        MediaDevice current = Map.find(mediaDevices, mediaDevice -> ConnectionState.CONNECTED.equals(mediaDevice.connectionState()));

        //if no device connected, we can put default
        AudioRoute audioRoute =  null != current ? AudioRoute.from(current) : AudioRoute.ROUTE_MEDIA;

        this.updateSensors(audioRoute);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public void updateSensors(@NonNull AudioRoute route) {
        // A missing ConferenceService counts as not live, which sends control to the release
        // branch.
        if (Opt.of(getSDKService(ConferenceService.class)).then(ConferenceService::isLive).or(false)) {
            log("updateSensors for " + route + " : conference is live, acquiring");
            // user sharing a video or not, handle proximity here. acquiring or release

            boolean has_video = hasLocalVideo();
            // The power lock is told whether local video is active, and it is re-acquired on every
            // re-evaluation.
            powerLock.acquire(has_video);
            for (final ConferenceLock acquire : this.locks) {
                boolean is_proximity = route.useProximitySensor();

                //if user shares video, don't acquire proximity
                if (has_video) is_proximity = false;

                // Only a lock that reports isProximity can be released here; every other lock
                // always takes the acquire branch. For example, a proximity route with video
                // STARTED releases the proximity lock and acquires the screen lock with true. The
                // same route with no video acquires both locks.
                if (!(is_proximity) && acquire.isProximity()) {
                    log(acquire.getClass().getSimpleName() + " releasing");
                    acquire.release();
                } else {
                    log(acquire.getClass().getSimpleName() + " acquiring");
                    acquire.acquire(hasLocalVideo());
                }
            }

        } else {
            log("updateSensors for " + route + " : call to release");
            release();
        }
    }

    @NonNull
    public SensorsService release() {
        log("releasing sensors...");
        // Releases the power lock and every sensor lock unconditionally, whether or not they were
        // acquired.
        powerLock.release();
        for (final ConferenceLock aquire : this.locks)
            aquire.release();
        return this;
    }

    /*
     * PART logger
     */
    private static boolean _log = false;
    private static final CalvofenLogger Logger = new CalvofenLogger(SensorsService.class.getSimpleName());

    public void log(boolean log) {
        _log = log;
    }

    private static void log(@NonNull String message) {
        if (_log) Logger.d("log: " + message);
    }

    /**
     * Resolves the video state through the SDK's current conference. If the service, the
     * conference or its state is absent, it falls back to STOPPED and returns false. Only STARTING
     * and STARTED return true.
     */
    public static boolean hasLocalVideo() {
        MediaState media_state = Opt.of(CalvofenSDK.conference())
                .then(ConferenceService::getCurrentConference)
                .then(ConferenceInformation::getVideoState)
                .or(MediaState.STOPPED);

        switch (media_state) {
            case STARTING:
            case STARTED:
                // disabling proximity when video is being shared here
                log("local video is started, disable proximity if any");
                return true;
            default:
                log("local video is not enabled, don't override proximity");
                return false;
        }
    }

}
