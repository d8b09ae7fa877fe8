/*
 * Keeps the proximity and screen sensor locks and a conference power lock in step with the
 * conference state and the current audio route. Conference status events, video state events and
 * device-list callbacks from the sound manager all end in updateSensors, which reads the route of
 * a connected device (or uses ROUTE_MEDIA) and then acquires or releases the locks. Locks are
 * acquired only while the conference service reports a live conference; otherwise everything is
 * released. During local video, or when the route does not use proximity, a proximity lock is
 * released instead of acquired. Conference end, destroy, error and leave events release every
 * lock.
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
    @NonNull
    private final ConferencePowerLock powerLock;
    @NonNull
    private final List<ConferenceLock> locks = new ArrayList<>();

    @NonNull
    private List<MediaDevice> cachedMediaDevices = new ArrayList<>();

    public SensorsService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);

        registerEventBus();
        locks.add(new ProximitySensor(instance.getApplicationContext()));
        locks.add(new ScreenSensor(instance.getApplicationContext()));

        powerLock = new ConferencePowerLock(instance.getApplicationContext());

        // From here on, every device change reported by the sound manager re-runs updateSensors
        // with the new list.
        getSDKService(AudioService.class).getLocal()
                .getSoundManager().registerUpdateDevices(this::updateSensors);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStatusUpdatedEvent event) {
        // JOINING and JOINED only request an acquire; updateSensors still checks isLive, so the
        // locks are taken only once the conference service reports a live conference.
        switch (event.state) {
            case JOINING:
            case JOINED:
                //lock while in a conferencce
                tryAcquire();
                return;

            case ERROR:
            case LEAVING:
            case LEFT:
            case DESTROYED:
                release();
                return;
            default:
                //any other state, refresh the current sensor
                updateSensors(cachedMediaDevices);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceEnded ended) {
        release();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceDestroyedPush destroyedPush) {
        release();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoStateEvent videoState) {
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
        // Opt.of(...).or(...) supplies an empty list as the fallback, so the cached value used by
        // later events is never null.
        cachedMediaDevices = Opt.of(mediaDevices).or(new ArrayList<>());

        MediaDevice device = Map.find(mediaDevices, mediaDevice -> ConnectionState.CONNECTED.equals(mediaDevice.connectionState()));

        // With no connected device, the sensors are set up for the media route.
        AudioRoute routeFrom = null != device ? AudioRoute.from(device) : AudioRoute.ROUTE_MEDIA;

        updateSensors(routeFrom);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public void updateSensors(@NonNull AudioRoute audioRoute) {
        if (Opt.of(getSDKService(ConferenceService.class))
                .then(ConferenceService::isLive).or(false)) {
            log("updateSensors for " + audioRoute + " : conference is live, acquiring");

            boolean isVideo = hasLocalVideo();

            powerLock.acquire(isVideo);

            for (ConferenceLock lock : locks) {
                // Example: with a route that uses proximity and no local video, both locks are
                // acquired; with local video started, is_proximity becomes false, the proximity
                // lock is released and the screen lock is acquired with true.
                boolean is_proximity = audioRoute.useProximitySensor();

                if (isVideo) {
                    is_proximity = false;
                }

                if (!is_proximity && lock.isProximity()) {
                    log(lock.getClass().getSimpleName() + " releasing");
                    lock.release();
                    continue;
                }

                log(lock.getClass().getSimpleName() + " acquiring");
                lock.acquire(hasLocalVideo());
            }
        } else {
            log("updateSensors for " + audioRoute + " : call to release");
            release();
        }
    }

    @NonNull
    public SensorsService release() {
        log("releasing sensors...");
        powerLock.release();

        for (ConferenceLock lock : locks) {
            lock.release();
        }

        return this;
    }

    /**
     * Static, so log(boolean) turns logging on or off for every instance at once.
     */
    private static boolean _log = false;
    private static final CalvofenLogger Logger = new CalvofenLogger(SensorsService.class.getSimpleName());

    public void log(boolean enable) {
        _log = enable;
    }

    private static void log(@NonNull String text) {
        if (_log) {
            Logger.d("log: " + text);
        }
    }

    /**
     * Reads the video state of the current conference through CalvofenSDK.conference(); a missing
     * conference, missing information or missing state counts as STOPPED. Only STARTING and
     * STARTED return true.
     */
    public static boolean hasLocalVideo() {
        MediaState video_state = Opt.of(CalvofenSDK.conference())
                .then(ConferenceService::getCurrentConferenceInformation)
                .then(ConferenceInformation::getVideoState)
                .or(MediaState.STOPPED);

        switch (video_state) {
            case STARTING:
            case STARTED:
                log("local video is started, disable proximity if any");
                return true;
            default: {
                log("local video is not enabled, don't override proximity");
                return false;
            }
        }
    }
}
