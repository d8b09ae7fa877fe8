/*
 * Exposes audio control as two facets: a local side that wraps a sound manager, a device selection
 * policy and the media engine held by the media device service, and a remote side that starts or
 * stops audio for other participants. Start and stop requests on both sides become promise objects
 * queued on the environment's shared media promise queue, so they run in turn with other media
 * operations. The local side reacts to conference status events: it enables WebRTC echo
 * cancellation and noise suppression while joining, reapplies the cached capture mode once joined,
 * and moves output back to internal and media devices after leaving. Device list changes reported
 * by the sound manager trigger an automatic connection only while a conference is live.
 */
package com.calvofen.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.capture.audio.AudioCaptureMode;
import com.calvofen.android.media.capture.audio.noise.StandardNoiseReduction;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.LocalInputAudioCallback;
import com.calvofen.android.media.utils.ComfortNoiseLevel;
import com.calvofen.audio.focus.AudioFocusManagerAsync;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.audio.DefaultDeviceSelectionPolicy;
import com.calvofen.sdk.services.audio.DeviceSelectionPolicy;
import com.calvofen.sdk.services.audio.LocalAudio;
import com.calvofen.sdk.services.audio.RemoteAudio;
import com.calvofen.sdk.services.conference.promises.StartAudioPromise;
import com.calvofen.sdk.services.conference.promises.StartRemoteAudioPromise;
import com.calvofen.sdk.services.conference.promises.StopAudioPromise;
import com.calvofen.sdk.services.conference.promises.StopRemoteAudioPromise;
import com.calvofen.sdk.utils.AudioType;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class AudioService extends AbstractCalvofenService {

    /**
     * Created once in the constructor; every deprecated forwarding method on this service goes
     * through it.
     */
    @NonNull
    private final LocalAudio local;

    @NonNull
    private final RemoteAudio remote;

    /**
     * Building the local side subscribes it to the environment's event bus and to the sound
     * manager's device updates, so it reacts from the moment the service exists.
     */
    public AudioService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
        local = new LocalAudioImplementation(instance.getApplicationContext(), instance.getEventBus());
        remote = new RemoteAudioImplementation();
    }

    @NonNull
    public LocalAudio getLocal() {
        return local;
    }

    @NonNull
    public RemoteAudio getRemote() {
        return remote;
    }

    /**
     * Inner, non-static class so it can reach the enclosing service's lookups such as
     * getSDKService, getEventBus and setAudioFocusSetModeEnabled.
     */
    private class LocalAudioImplementation implements LocalAudio {
        @NonNull
        private final CalvofenLogger logger = new CalvofenLogger(LocalAudioImplementation.class.getSimpleName());

        @NonNull
        private final SoundManager soundManager;

        /**
         * Assigned only in the constructor; it keeps the manually selected device and default
         * speaker mode that the connect, disconnect and reset paths read and change.
         */
        @NonNull
        private DeviceSelectionPolicy deviceSelectionPolicy;

        /**
         * Last capture mode either set by the caller or read back from the engine; it starts as
         * standard mode with high noise reduction and is reapplied when a conference reaches
         * JOINED.
         */
        @NonNull
        private AudioCaptureMode cachedAudioCaptureMode = AudioCaptureMode.standard(StandardNoiseReduction.HIGH);

        /**
         * The sound manager's device callback is registered here, so every later device list
         * change passes through mediaDevicesChanged.
         */
        public LocalAudioImplementation(@NonNull Context context, @NonNull EventBus eventBus) {
            this.soundManager = new SoundManager(context);
            this.soundManager.registerUpdateDevices(this::mediaDevicesChanged);

            eventBus.register(this);

            deviceSelectionPolicy = new DefaultDeviceSelectionPolicy(soundManager);
        }

        @Override
        public boolean registerLocalInputAudioCallback(LocalInputAudioCallback callback) {
            return getSDKService(MediaDeviceService.class).registerLocalInputAudioCallback(callback);
        }

        @Override
        public boolean unregisterLocalInputAudioCallback(LocalInputAudioCallback callback) {
            return getSDKService(MediaDeviceService.class).unregisterLocalInputAudioCallback(callback);
        }

        /**
         * Failures are logged, not thrown, and the finally block caches the mode whether the
         * engine is missing, the call throws or it succeeds, so the JOINED handler can apply it
         * later.
         */
        @Override
        public void setCaptureMode(@NonNull AudioCaptureMode audioCaptureMode) {
            try {
                MediaEngine mediaEngine = getSDKService(MediaDeviceService.class).getMedia();
                if (null != mediaEngine)
                    mediaEngine.audioCapture.set(audioCaptureMode);
            } catch (Exception e) {
                logger.e("setCaptureMode failed", e);
            } finally {
                //even if not started, keep in cache and attempt to reapply later
                cachedAudioCaptureMode = audioCaptureMode;
            }
        }

        /**
         * Refreshes the cache from the engine when one exists; otherwise returns the last cached
         * value, e.g. a mode set before joining is returned unchanged until an engine is
         * available.
         */
        @Override
        @NonNull
        public AudioCaptureMode getCaptureMode() {
            try {
                MediaEngine mediaEngine = getSDKService(MediaDeviceService.class).getMedia();
                if (null != mediaEngine)
                    cachedAudioCaptureMode = mediaEngine.audioCapture.get();
            } catch (Exception e) {
                logger.e("getCaptureMode failed", e);
            }
            return cachedAudioCaptureMode;
        }

        /**
         * Unlike the capture mode, comfort noise is not cached: without a media engine both setter
         * and getter throw MediaEngineException.
         */
        @Override
        public void setComfortNoiseLevel(@NonNull ComfortNoiseLevel level) throws MediaEngineException {
            MediaEngine mediaEngine = getSDKService(MediaDeviceService.class).getMedia();
            if (null == mediaEngine)
                throw new MediaEngineException("Null media engine");
            mediaEngine.setComfortNoiseLevel(level);
        }

        @Override
        @NonNull
        public ComfortNoiseLevel getComfortNoiseLevel() throws MediaEngineException {
            MediaEngine mediaEngine = getSDKService(MediaDeviceService.class).getMedia();
            if (null == mediaEngine)
                throw new MediaEngineException("Null media engine");
            return mediaEngine.getComfortNoiseLevel();
        }

        /**
         * The StartAudioPromise and its arguments, including the current conference, are built
         * inside the queued solver, so they are read when the queue runs the task rather than when
         * start is called.
         */
        @Override
        @NonNull
        public Promise<Boolean> start() {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            return getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> solver.resolve(new StartAudioPromise(
                    conferenceService,
                    getSDKService(SessionService.class),
                    getSDKService(MediaDeviceService.class),
                    getWebService(IRestApiAudioVideo.class),
                    conferenceService.getCurrentConference(),
                    getEventBus(),
                    getConferenceInformationHolder()
                    , conferenceService.mediaStreamListener

            ).createPromise()));
        }

        /**
         * Mirrors start with a StopAudioPromise on the same shared queue, so a stop queued after a
         * start runs after it.
         */
        @Override
        @NonNull
        public Promise<Boolean> stop() {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            return getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> solver.resolve(new StopAudioPromise(
                    conferenceService,
                    getSDKService(SessionService.class),
                    getSDKService(MediaDeviceService.class),
                    getWebService(IRestApiAudioVideo.class),
                    conferenceService.getCurrentConference(),
                    getEventBus(),
                    getConferenceInformationHolder(),
                    conferenceService.mediaStreamListener

            ).createPromise()));
        }

        @Override
        @NonNull
        public SoundManager getSoundManager() {
            return soundManager;
        }

        /**
         * Delivered on the main thread; states other than JOINING, JOINED and LEFT are ignored.
         * The WebRTC echo canceller and noise suppressor flags are switched on before joining
         * completes.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(ConferenceStatusUpdatedEvent event) {
            switch (event.state) {
                case JOINING:
                    WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
                    WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
                    break;
                case JOINED:
                    setCaptureMode(cachedAudioCaptureMode);
                    break;
                case LEFT:
                    resetToMedia();
                    break;
            }
        }

        @Override
        public boolean registerUpdateDevices(SoundManager.Call<List<MediaDevice>> callback) {
            return soundManager.registerUpdateDevices(callback);
        }

        @Override
        public void unregisterUpdateDevices(SoundManager.Call<List<MediaDevice>> callback) {
            soundManager.unregisterUpdateDevices(callback);
        }

        @Override
        public boolean isIncompatible(@NonNull MediaDevice mediaDevice) {
            return soundManager.isIncompatible(mediaDevice);
        }

        @Override
        @NonNull
        public Promise<List<MediaDevice>> enumerateDevices() {
            return soundManager.enumerateDevices();
        }

        /**
         * Records the device as manually selected before asking the sound manager to connect; the
         * record is not undone if the connection fails. The returned promise settles with the
         * sound manager's result.
         */
        @Override
        @NonNull
        public Promise<Boolean> connect(@NonNull MediaDevice mediaDevice) {
            logger.i("manually connecting to a device ... " + mediaDevice);
            return new Promise((PromiseSolver<Boolean>) solver -> {

                deviceSelectionPolicy.setManuallySelectedDevice(mediaDevice);
                solver.resolve(soundManager.connect(mediaDevice));
            });
        }

        /**
         * Clears the manual selection only when the disconnected device has the same id as the
         * manually selected one; any other device is disconnected without touching the selection.
         */
        @Override
        @NonNull
        public Promise<Boolean> disconnect(@NonNull MediaDevice mediaDevice) {
            logger.i("manually disconnecting to a device ... " + mediaDevice);
            return new Promise((PromiseSolver<Boolean>) solver -> {
                String id = Opt.of(deviceSelectionPolicy.getManuallySelectedDevice())
                        .then(MediaDevice::id)
                        .or("");

                if (id.equals(mediaDevice.id())) {
                    deviceSelectionPolicy.setManuallySelectedDevice(null);
                }

                solver.resolve(soundManager.disconnect(mediaDevice));
            });
        }

        @Override
        public void setDefaultSpeakerMode(boolean defaultSpeakerMode) {
            deviceSelectionPolicy.setDefaultSpeakerMode(defaultSpeakerMode);
        }

        @Override
        public boolean isDefaultSpeakerMode() {
            return deviceSelectionPolicy.isDefaultSpeakerMode();
        }

        @Override
        public Promise<MediaDevice> currentMediaDevice() {
            return soundManager.current();
        }

        /**
         * Does nothing outside a live conference; otherwise the policy picks an initial device
         * from the conference service and this local audio, and errors are only printed.
         */
        @Override
        public void connectInitialMediaDevice() {
            if (!CalvofenSDK.conference().isLive()) {
                logger.i("update of devices without a conference... returning...");
                return;
            }

            deviceSelectionPolicy.getInitialMediaDevice(getSDKService(ConferenceService.class), this)
                    .then(this::connectToDevice)
                    .error(Throwable::printStackTrace)
            ;
        }

        /**
         * A null device from the policy means there is nothing to connect and is only logged.
         */
        private void connectToDevice(MediaDevice deviceToConnect) {
            logger.i("connecting to a device ... " + deviceToConnect);

            if (null != deviceToConnect) {
                soundManager.connect(deviceToConnect)
                        .then(result -> logger.d("finished connecting to the device... "))
                        .error(Throwable::printStackTrace)
                ;
            } else logger.d("nothing done");
        }

        /**
         * The policy is given the new list before the live-conference check, so its view of
         * devices stays current even outside a conference; it returns false when nothing changed,
         * which stops here.
         */
        private void mediaDevicesChanged(List<MediaDevice> mediaDevices) {
            if (!deviceSelectionPolicy.updateMediaDevices(mediaDevices)) {
                logger.d("devices not changed... returning...");
                return;
            }

            if (!CalvofenSDK.conference().isLive()) {
                logger.d("update of devices without a conference... returning...");
                return;
            }

            // The false flag is passed to the policy's choice for automatic changes; a null answer
            // means the current routing is kept.
            MediaDevice deviceToConnect = deviceSelectionPolicy.whichDeviceToConnect(mediaDevices, false);

            if (null != deviceToConnect) {
                logger.i("connecting to a device ... " + deviceToConnect);

                soundManager.connect(deviceToConnect)
                        .then(result -> logger.i("finished connecting automatically to the device... "))
                        .error(Throwable::printStackTrace)
                ;
            }
        }

        /**
         * Runs after leaving a conference: re-enables the audio focus set-mode flag, drops the
         * manual selection, then picks a wired headset or internal speaker device and a normal
         * media device from the enumerated list and connects them in that order.
         */
        private void resetToMedia() {
            setAudioFocusSetModeEnabled(true);
            deviceSelectionPolicy.setManuallySelectedDevice(null);

            enumerateDevices().then(result -> {
                List<MediaDevice> devices = (List<MediaDevice>) result;

                List<MediaDevice> resultDevices = new ArrayList<>();
                MediaDevice internal = Map.find(devices, mediaDevice -> {
                    if (DeviceType.WIRED_HEADSET.equals(mediaDevice.deviceType()))
                        return true;
                    if (DeviceType.INTERNAL_SPEAKER.equals(mediaDevice.deviceType()))
                        return true;
                    return false;
                });

                MediaDevice media = Map.find(devices, mediaDevice -> DeviceType.NORMAL_MEDIA.equals(mediaDevice.deviceType()));

                if (null != internal) resultDevices.add(internal);
                if (null != media) resultDevices.add(media);

                connectToList(resultDevices);
            }).error(Throwable::printStackTrace);
        }

        /**
         * Connects the devices one by one, removing the head of the given list each time, and
         * moves on after both success and failure so one failed device does not stop the rest.
         * Because it uses connect, each device becomes the manual selection in turn: for [internal
         * speaker, media] the selection ends as the media device.
         */
        private void connectToList(@NonNull List<MediaDevice> list) {
            if (list.isEmpty()) return;

            MediaDevice device = list.remove(0);

            connect(device)
                    .then(result -> {
                        connectToList(list);
                    })
                    .error(throwable -> {
                        connectToList(list);
                    });

        }
    }

    /**
     * Routes start and stop for other participants through the shared media queue, and hands the
     * local participant to the local side.
     */
    private class RemoteAudioImplementation implements RemoteAudio {

        /**
         * When the participant's id equals the session's own participant id, the request becomes
         * local.start(); any other participant gets a queued StartRemoteAudioPromise.
         */
        @Override
        @NonNull
        public Promise<Boolean> start(@NonNull Participant participant) {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            SessionService sessionService = getSDKService(SessionService.class);
            MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);

            String participantId = Opt.of(sessionService.getParticipantId()).or("");

            if (participantId.equals(participant.getId()))
                return local.start();

            return getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> solver.resolve(new StartRemoteAudioPromise(
                    conferenceService,
                    mediaDeviceService,
                    getWebService(IRestApiAudioVideo.class),
                    conferenceService.getCurrentConference(),
                    getEventBus(),
                    getConferenceInformationHolder(),
                    participant,
                    conferenceService.mediaStreamListener

            ).createPromise()));
        }

        /**
         * Same split as start: the session's own participant is stopped through local.stop(),
         * everyone else through a queued StopRemoteAudioPromise.
         */
        @Override
        @NonNull
        public Promise<Boolean> stop(@NonNull Participant participant) {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            SessionService sessionService = getSDKService(SessionService.class);
            MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);

            String participantId = Opt.of(sessionService.getParticipantId()).or("");

            if (participantId.equals(participant.getId()))
                return local.stop();

            return getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> solver.resolve(new StopRemoteAudioPromise(
                    conferenceService,
                    mediaDeviceService,
                    getWebService(IRestApiAudioVideo.class),
                    conferenceService.getCurrentConference(),
                    getEventBus(),
                    getConferenceInformationHolder(),
                    participant,
                    conferenceService.mediaStreamListener

            ).createPromise()));
        }
    }

    /**
     * @Deprecated @deprecated in 3.7
     */
    @DeprecatedSince("3.7")
    @Deprecated
    @Nullable
    public static SoundManager getSoundManager() {
        // Static, so it reaches the service through the SDK's audio accessor instead of this
        // instance.
        return CalvofenSDK.audio().local.getSoundManager();
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public boolean registerUpdateDevices(SoundManager.Call<List<MediaDevice>> callback) {
        return local.registerUpdateDevices(callback);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public void unregisterUpdateDevices(SoundManager.Call<List<MediaDevice>> callback) {
        local.unregisterUpdateDevices(callback);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<List<MediaDevice>> enumerateDevices() {
        return local.enumerateDevices();
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> connect(@NonNull MediaDevice mediaDevice) {
        return local.connect(mediaDevice);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> disconnect(@NonNull MediaDevice mediaDevice) {
        return local.disconnect(mediaDevice);
    }


    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService abandonAudioFocusRequest() {
        local.getSoundManager().abandonAudioFocusRequest();
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService requestAudioFocus() {
        local.getSoundManager().requestAudioFocus();
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public Promise<MediaDevice> currentMediaDevice() {
        return local.currentMediaDevice();
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService checkOutputRoute() {
        local.getSoundManager().checkOutputRoute();
        return this;
    }

    @DeprecatedSince("3.6")
    @Deprecated
    @NonNull
    public AudioRoute currentRoute() {
        return local.getSoundManager().currentRoute();
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public boolean setSound(@NonNull AudioType audioType, @NonNull String fileName) {
        return local.getSoundManager().setSound(audioType, fileName);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public boolean setSound(@NonNull AudioType audioType, @NonNull String fileName, int format) {
        return local.getSoundManager().setSound(audioType, fileName, format);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService playSoundType(@NonNull AudioType audioType) {
        local.getSoundManager().playSoundType(audioType);
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService playSoundType(@NonNull AudioType audioType, int format) {
        local.getSoundManager().playSoundType(audioType, format);
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService stopSoundType(@NonNull AudioType audioType) {
        local.getSoundManager().stopSoundType(audioType);
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService stopSoundType(@NonNull AudioType audioType, int format) {
        local.getSoundManager().stopSoundType(audioType, format);
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService stop() {
        local.getSoundManager().stop();
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService enable() {
        local.getSoundManager().enable();
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService disable() {
        // Disables the sound manager, then also stops its playback through this service's stop,
        // which returns this.
        local.getSoundManager().disable();
        return stop();
    }

    /**
     * Sets the default speaker mode before asking for the initial device, so the policy holds the
     * new mode when that device is chosen; nothing connects outside a live conference.
     */
    @DeprecatedSince("3.6")
    @Deprecated
    public void checkDevicesToConnectOnConference(boolean withInternalSpeaker) {
        this.local.setDefaultSpeakerMode(withInternalSpeaker);
        this.local.connectInitialMediaDevice();
    }

    /**
     * Writes a static flag on AudioFocusManagerAsync, so the setting is shared process-wide rather
     * than held per service; resetToMedia sets it to true after a conference is left.
     */
    void setAudioFocusSetModeEnabled(boolean enabled) {
        AudioFocusManagerAsync.enableSetMode = enabled;
    }
}
