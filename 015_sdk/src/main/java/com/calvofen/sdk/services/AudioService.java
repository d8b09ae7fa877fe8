/*
 * Gives the SDK control over local and remote conference audio. A LocalAudioImplementation owns a
 * SoundManager and a device selection policy, and handles capture mode, comfort noise, the audio
 * preview, device routing and starting or stopping the local stream. A RemoteAudioImplementation
 * starts or stops other participants' audio and sets playback volumes. Start and stop requests are
 * placed on the environment's shared media promise queue rather than run directly. Conference
 * status events arrive on the main thread and drive the local side; the deprecated public methods
 * at the end forward to the local implementation or its SoundManager.
 */
package com.calvofen.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineNativeWrapper;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.capture.audio.AudioCaptureMode;
import com.calvofen.android.media.capture.audio.VoiceFont;
import com.calvofen.android.media.capture.audio.noise.StandardNoiseReduction;
import com.calvofen.android.media.capture.audio.preview.AudioPreview;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.AudioTrack;
import com.calvofen.android.media.stream.LocalInputAudioCallback;
import com.calvofen.android.media.stream.LocalInputAudioProcessor;
import com.calvofen.android.media.utils.ComfortNoiseLevel;
import com.calvofen.audio.focus.AudioFocusManagerAsync;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ParticipantType;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.audio.DefaultDeviceSelectionPolicy;
import com.calvofen.sdk.services.audio.DeviceSelectionPolicy;
import com.calvofen.sdk.services.audio.LocalAudio;
import com.calvofen.sdk.services.audio.RemoteAudio;
import com.calvofen.sdk.services.conference.promises.StartAudioPromise;
import com.calvofen.sdk.services.conference.promises.StartRemoteAudioPromise;
import com.calvofen.sdk.services.conference.promises.StopAudioPromise;
import com.calvofen.sdk.services.conference.promises.StopRemoteAudioPromise;
import com.calvofen.sdk.telemetry.UserActionType;
import com.calvofen.sdk.telemetry.payloads.AudioCaptureModePayload;
import com.calvofen.sdk.utils.AudioType;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class AudioService extends AbstractCalvofenService {
    @NonNull
    private final LocalAudioImplementation local;
    @NonNull
    private final RemoteAudio remote;

    public AudioService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);

        // Registering on the bus is what lets onEvent receive ConferenceStatusUpdatedEvent and
        // pass it to the local implementation.
        instance.getEventBus().register(this);

        // The local implementation's constructor creates the SoundManager and subscribes it to
        // device list changes, so device handling is live as soon as the service exists.
        local = new LocalAudioImplementation(instance.getApplicationContext());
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
     * Inner, non-static class: it reaches the enclosing service's helpers (getSDKService,
     * getEventBus, getWebService, telemetry) and uses the application context only to build its
     * SoundManager.
     */
    private class LocalAudioImplementation implements LocalAudio {
        @NonNull
        private final CalvofenLogger logger =
                new CalvofenLogger(LocalAudioImplementation.class.getSimpleName());
        @NonNull
        private final SoundManager soundManager;
        /**
         * Keeps the manually selected device and the default speaker flag, and decides which
         * device to connect when the device list changes. It is assigned only in the constructor.
         */
        @NonNull
        private DeviceSelectionPolicy deviceSelectionPolicy;
        /**
         * The last capture mode that was set or read. It starts as standard mode with HIGH noise
         * reduction and no voice font, and is reapplied on JOINED. A mode chosen before the media
         * engine exists therefore reaches the engine once the conference is joined.
         */
        @NonNull
        private AudioCaptureMode cachedAudioCaptureMode = AudioCaptureMode
                .standard(StandardNoiseReduction.HIGH, VoiceFont.NONE);
        /**
         * Created lazily by preview() and then returned on every later call.
         */
        @Nullable
        private AudioPreview previewRecorder;

        public LocalAudioImplementation(@NonNull Context context) {
            soundManager = new SoundManager(context);

            // Each device list the SoundManager reports flows into mediaDevicesChanged, which may
            // reconnect a device automatically during a live conference.
            soundManager.registerUpdateDevices(this::mediaDevicesChanged);

            deviceSelectionPolicy = new DefaultDeviceSelectionPolicy(soundManager);
        }

        @Override
        @NonNull
        public AudioPreview preview() {
            // Built once and reused. If the native libraries fail to load, the failure is thrown
            // as IllegalStateException, the field stays unset, and the next call tries again.
            if (null == previewRecorder) {
                try {
                    Context context = getSdkEnvironmentHolder().getApplicationContext();

                    // The wrapper is used only to check that the native libraries are present, so
                    // that a missing library surfaces as MediaEngineException before AudioPreview
                    // is built.
                    MediaEngineNativeWrapper wrapper = new MediaEngineNativeWrapper(context);
                    wrapper.checkLoadedNativeLibraries();

                    // The access token is read once, when the preview is first built, because the
                    // same instance is reused afterwards.
                    previewRecorder = new AudioPreview(getAccessToken(), context);
                } catch (MediaEngineException e) {
                    throw new IllegalStateException(e);
                }
            }

            return previewRecorder;
        }

        @Override
        public void setLocalInputAudioProcessor(@Nullable LocalInputAudioProcessor audioProcessor) {
            // The processor is stored by MediaDeviceService, not here; null is passed through
            // unchanged.
            MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);

            mediaDeviceService.setLocalInputAudioProcessor(audioProcessor);
        }

        @Override
        public boolean registerLocalInputAudioCallback(LocalInputAudioCallback callback) {
            MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);
            return mediaDeviceService.registerLocalInputAudioCallback(callback);
        }

        @Override
        public boolean unregisterLocalInputAudioCallback(LocalInputAudioCallback callback) {
            MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);
            return mediaDeviceService.unregisterLocalInputAudioCallback(callback);
        }

        /**
         * Setting the mode never throws to the caller. Failures are logged and reported as error
         * telemetry, and the mode is cached in every case so it can be reapplied on the next
         * JOINED event.
         */
        @Override
        public void setCaptureMode(@NonNull AudioCaptureMode captureMode) {
            try {
                MediaEngine mediaEngine = getSDKService(MediaDeviceService.class).getMedia();
                // With no media engine yet, the mode is only cached and the info telemetry is
                // still posted.
                if (null != mediaEngine)
                    mediaEngine.getAudioCapture().set(captureMode);

                AudioCaptureModePayload payload = AudioCaptureModePayload.Companion.mapToPayload(captureMode);
                postAction(UserActionType.AudioCaptureModeChanged, "setCaptureMode", payload);
            } catch (Exception e) {
                logger.e("setCaptureMode failed", e);
                postActionException(UserActionType.AudioCaptureModeChanged, "setCaptureMode", captureMode, e);
            } finally {
                // This runs in finally, so the cache holds the requested mode even when applying
                // it threw.
                cachedAudioCaptureMode = captureMode;
            }
        }

        @Override
        @NonNull
        public AudioCaptureMode getCaptureMode() {
            // Reads the mode back from the engine when one exists, which refreshes the cache. With
            // no engine, or if the read fails, the cached value is returned instead.
            try {
                MediaEngine mediaEngine = getSDKService(MediaDeviceService.class).getMedia();
                if (null != mediaEngine)
                    cachedAudioCaptureMode = mediaEngine.getAudioCapture().get();
            } catch (Exception e) {
                logger.e("getCaptureMode failed", e);
            }
            return cachedAudioCaptureMode;
        }

        /**
         * Unlike setCaptureMode, nothing is cached here: with no engine the call throws, and
         * telemetry is posted only after the engine accepted the level.
         */
        @Override
        public void setComfortNoiseLevel(@NonNull ComfortNoiseLevel comfortNoiseLevel) throws MediaEngineException {
            MediaEngine mediaEngine = getSDKService(MediaDeviceService.class).getMedia();
            if (null != mediaEngine) {
                mediaEngine.setComfortNoiseLevel(comfortNoiseLevel);
            } else {
                throw new MediaEngineException("Null media engine");
            }

            // The enum name is lowercased with Locale.ROOT, so the reported value does not change
            // with the device locale; for example, a Turkish locale would otherwise lowercase 'I'
            // to a dotless i.
            postAction(UserActionType.ComfortNoiseLevelChanged, "setComfortNoiseLevel", comfortNoiseLevel.name().toLowerCase(Locale.ROOT));
        }

        @Override
        @NonNull
        public ComfortNoiseLevel getComfortNoiseLevel() throws MediaEngineException {
            MediaEngine mediaEngine = getSDKService(MediaDeviceService.class).getMedia();
            if (null == mediaEngine) {
                throw new MediaEngineException("Null media engine");
            }
            return mediaEngine.getComfortNoiseLevel();
        }

        @Override
        @NonNull
        public Promise<Boolean> start() {
            // The conference service is fetched when start() is called. Every other argument,
            // including the current conference information, is gathered only when the queued task
            // runs.
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            return getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> {
                // The solver is resolved with the promise produced by StartAudioPromise, so the
                // queued result follows that start operation.
                solver.resolve(new StartAudioPromise(
                        conferenceService,
                        getSDKService(SessionService.class),
                        getSDKService(MediaDeviceService.class),
                        getWebService(IRestApiAudioVideo.class),
                        conferenceService.getCurrentConferenceInformation(),
                        getEventBus(),
                        getConferenceInformationHolder(),
                        conferenceService.getMediaStreamListener()
                ).createPromise());
            });
        }

        @Override
        @NonNull
        public Promise<Boolean> stop() {
            // Mirrors start(): it builds a StopAudioPromise from the same dependencies inside the
            // shared media queue.
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            return getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> {
                solver.resolve(new StopAudioPromise(
                        conferenceService,
                        getSDKService(SessionService.class),
                        getSDKService(MediaDeviceService.class),
                        getWebService(IRestApiAudioVideo.class),
                        conferenceService.getCurrentConferenceInformation(),
                        getEventBus(),
                        getConferenceInformationHolder(),
                        conferenceService.getMediaStreamListener()
                ).createPromise());
            });
        }

        @Override
        @NonNull
        public SoundManager getSoundManager() {
            return soundManager;
        }

        /**
         * Called through onEvent on the main thread. States other than JOINING, JOINED and LEFT
         * are ignored.
         */
        private void onConferenceStatusChanged(ConferenceStatusUpdatedEvent event) {
            switch (event.state) {
                case JOINING: {
                    // Before media is set up, WebRTC is told to use its own echo canceller and
                    // noise suppressor instead of the platform's built-in effects.
                    WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
                    WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
                    break;
                }
                case JOINED: {
                    // The media engine should exist by now, so the cached mode is pushed to it;
                    // this also posts capture-mode telemetry on every join.
                    setCaptureMode(cachedAudioCaptureMode);
                    break;
                }
                case LEFT: {
                    // After leaving, the manual choice is dropped and routing goes back to speaker
                    // or headset plus normal media output.
                    resetToMedia();
                    break;
                }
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

        /**
         * Compatibility is decided entirely by the SoundManager.
         */
        @Override
        public boolean isIncompatible(@NonNull MediaDevice device) {
            return soundManager.isIncompatible(device);
        }

        @Override
        @NonNull
        public Promise<List<MediaDevice>> enumerateDevices() {
            return soundManager.enumerateDevices();
        }

        @Override
        @NonNull
        public Promise<Boolean> connect(@NonNull MediaDevice device) {
            // The device is stored as the manual selection before connecting, so the policy keeps
            // it even if the connection then fails. The outer promise follows
            // SoundManager.connect.
            logger.i("manually connecting to a device ... " + device);
            return new Promise<>(solver -> {
                deviceSelectionPolicy.setManuallySelectedDevice(device);
                solver.resolve(soundManager.connect(device));
            });
        }

        @Override
        @NonNull
        public Promise<Boolean> disconnect(@NonNull MediaDevice device) {
            logger.i("manually disconnecting to a device ... " + device);
            // The manual selection is cleared only when its id equals the id of the device being
            // disconnected; disconnecting any other device leaves it in place.
            return new Promise<>(solver -> {
                // internal device reset !
                if (Opt.of(deviceSelectionPolicy.getManuallySelectedDevice())
                        .then(MediaDevice::id).or("")
                        .equals(device.id())) {
                    deviceSelectionPolicy.setManuallySelectedDevice(null);
                }
                solver.resolve(soundManager.disconnect(device));
            });
        }

        /**
         * Stored in the selection policy, which uses it when choosing devices.
         */
        @Override
        public void setDefaultSpeakerMode(boolean isSpeaker) {
            deviceSelectionPolicy.setDefaultSpeakerMode(isSpeaker);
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
         * Does nothing unless the conference is live. Otherwise the policy picks a starting device
         * using the conference service and this LocalAudio, and connectToDevice connects it;
         * failures are only printed.
         */
        @Override
        public void connectInitialMediaDevice() {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);

            if (!conferenceService.isLive()) {
                logger.i("update of devices without a conference... returning...");
                return;
            }

            deviceSelectionPolicy.getInitialMediaDevice(getSDKService(ConferenceService.class), this)
                    .then((ThenVoid<MediaDevice>) this::connectToDevice)
                    .error(Throwable::printStackTrace);
        }

        /**
         * A null device means the policy chose nothing, so no connection is made.
         */
        private void connectToDevice(final MediaDevice toConnect) {
            logger.i("connecting to a device ... " + toConnect);

            if (null != toConnect) {
                soundManager.connect(toConnect)
                        .then((ThenVoid<Boolean>) r -> logger.d("finished connecting to the device... "))
                        .error(Throwable::printStackTrace);
            } else {
                logger.d("nothing done");
            }
        }

        private void mediaDevicesChanged(List<MediaDevice> mediaDevices) {
            // The policy records the new list and returns false when it saw no change, so repeated
            // identical updates trigger no reconnection.
            if (!deviceSelectionPolicy.updateMediaDevices(mediaDevices)) {
                logger.d("devices not changed... returning...");
                //devices weren't changed
                return;
            }

            ConferenceService conferenceService = getSDKService(ConferenceService.class);

            if (!conferenceService.isLive()) {
                logger.d("update of devices without a conference... returning...");
                return;
            }

            // An automatic choice: the policy may return null, in which case the current routing
            // is kept.
            MediaDevice toConnect = deviceSelectionPolicy.whichDeviceToConnect(mediaDevices, false);
            if (null != toConnect) {
                logger.i("connecting to a device ... " + toConnect);

                soundManager.connect(toConnect)
                        .then((ThenVoid<Boolean>) r -> logger.i("finished connecting automatically to the device... "))
                        .error(Throwable::printStackTrace);
            }
        }

        private void resetToMedia() {
            // Re-enables the static set-mode flag of AudioFocusManagerAsync before routing is
            // reset.
            setAudioFocusSetModeEnabled(true);

            deviceSelectionPolicy.setManuallySelectedDevice(null);

            // Builds a list of at most two devices: one matching a wired headset or internal
            // speaker, then one matching normal media. A device type with no match is left out.
            // For example, given [bluetooth, internal speaker, normal media], the list becomes
            // [internal speaker, normal media] and they are connected in that order.
            enumerateDevices().then((ThenVoid<List<MediaDevice>>) given -> {
                List<MediaDevice> list = new ArrayList<>();

                MediaDevice internal = Map.find(given, mediaDevice -> DeviceType.WIRED_HEADSET.equals(mediaDevice.deviceType()) ||
                        DeviceType.INTERNAL_SPEAKER.equals(mediaDevice.deviceType()));

                MediaDevice media = Map.find(given, mediaDevice -> DeviceType.NORMAL_MEDIA.equals(mediaDevice.deviceType()));

                if (null != internal)
                    list.add(internal);
                if (null != media)
                    list.add(media);

                connectToList(list);
            }).error(Throwable::printStackTrace);
        }

        /**
         * Connects the devices one at a time, starting the next only after the previous attempt
         * settles. The list is consumed as it goes, and an empty list ends the chain.
         */
        private void connectToList(@NonNull List<MediaDevice> mediaDevices) {
            if (mediaDevices.isEmpty())
                return;

            MediaDevice mediaDevice = mediaDevices.remove(0);

            // The chain moves on after both success and failure, so one device that fails does not
            // block the rest. Because this goes through connect(), each device also becomes the
            // manual selection, and the last one connected stays selected.
            connect(mediaDevice)
                    .then((ThenVoid<Boolean>) aBoolean -> connectToList(mediaDevices))
                    .error(throwable -> connectToList(mediaDevices));
        }

        /**
         * Info-level telemetry tagged "LocalAudio" with the calling function name and no error
         * text.
         */
        private <T> void postAction(@NonNull UserActionType action, @NonNull String function, @NonNull T payload) {
            getSDKService(TelemetryService.class).post("info", action, "LocalAudio", function, payload, null);
        }

        /**
         * Error-level variant; only the throwable's message is sent, not the stack.
         */
        private <T> void postActionException(@NonNull UserActionType action, @NonNull String function, @NonNull T payload, @NonNull Throwable throwable) {
            getSDKService(TelemetryService.class).post("error", action, "LocalAudio", function, payload, throwable.getMessage());
        }
    }

    /**
     * Starts or stops remote audio per participant, with shortcuts for the local user and for
     * mixer participants, and sets playback volumes through the media engine, a MediaStream or an
     * AudioTrack.
     */
    private class RemoteAudioImplementation implements RemoteAudio {
        @NonNull
        private final CalvofenLogger log = new CalvofenLogger(RemoteAudioImplementation.class.getSimpleName());

        @Override
        @NonNull
        public Promise<Boolean> start(@NonNull Participant participant) {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            SessionService sessionService = getSDKService(SessionService.class);
            MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);

            // When the participant is the session's own participant, the request is sent to local
            // start(), which publishes the local stream instead of subscribing to one's own audio.
            String session = Opt.of(sessionService.getParticipantId()).or("");
            if (session.equals(participant.getId())) {
                return AudioService.this.getLocal().start();
            }
            // A MIXER_MIX participant is handled by unmuting it through the conference service,
            // and true is returned at once without using the queue.
            if (ParticipantType.MIXER_MIX.equals(participant.participantType())) {
                conferenceService.mute(participant, false);
                return Promise.resolve(true);
            }

            // Every other participant is started through StartRemoteAudioPromise on the shared
            // media queue, using the same dependency set as local start plus the participant.
            return AudioService.this.getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> {
                solver.resolve(new StartRemoteAudioPromise(
                        conferenceService,
                        mediaDeviceService,
                        getWebService(IRestApiAudioVideo.class),
                        conferenceService.getCurrentConferenceInformation(),
                        getEventBus(),
                        getConferenceInformationHolder(),
                        participant,
                        conferenceService.getMediaStreamListener()
                ).createPromise());
            });
        }

        @Override
        @NonNull
        public Promise<Boolean> stop(@NonNull Participant participant) {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            SessionService sessionService = getSDKService(SessionService.class);
            MediaDeviceService mediaDeviceService = getSDKService(MediaDeviceService.class);

            // Same routing as start(participant): the local user goes to local stop(), a mixer is
            // muted, and anyone else goes through the queued StopRemoteAudioPromise.
            String session = Opt.of(sessionService.getParticipantId()).or("");
            if (session.equals(participant.getId())) {
                return AudioService.this.getLocal().stop();
            }
            if (ParticipantType.MIXER_MIX.equals(participant.participantType())) {
                conferenceService.mute(participant, true);
                return Promise.resolve(true);
            }

            return AudioService.this.getSdkEnvironmentHolder().sharedMediaPromiseQueue.enqueue(solver -> {
                solver.resolve(new StopRemoteAudioPromise(
                        conferenceService,
                        mediaDeviceService,
                        getWebService(IRestApiAudioVideo.class),
                        conferenceService.getCurrentConferenceInformation(),
                        getEventBus(),
                        getConferenceInformationHolder(),
                        participant,
                        conferenceService.getMediaStreamListener()
                ).createPromise());
            });
        }

        /**
         * Returns false when there is no media engine or the engine throws; otherwise returns the
         * engine's own result for that participant id.
         */
        @Override
        public boolean setVolume(@NonNull Participant participant, float volume){
            MediaEngine mediaEngine = getSDKService(MediaDeviceService.class).getMedia();
            if (null == mediaEngine) return false;
            try {
                return mediaEngine.setVolume(participant.getId(), volume);
            } catch (MediaEngineException e) {
                log.e("set_volume for participant failed", e);
                return false;
            }
        }

        /**
         * Acts on the given stream directly, with no media engine check.
         */
        @Override
        public boolean setVolume(@NonNull MediaStream mediaStream, float scalingFactor) {
            return mediaStream.setVolume(scalingFactor);
        }

        @Override
        public boolean setVolume(@NonNull AudioTrack audioTrack, float volume) {
            return audioTrack.setVolume(volume);
        }

        /**
         * Like the participant setVolume, this reports false both when there is no engine and when
         * the engine call throws.
         */
        @Override
        public boolean setOutputVolume(float volume) {
            MediaEngine mediaEngine = getSDKService(MediaDeviceService.class).getMedia();
            if (null == mediaEngine) return false;
            try {
                return mediaEngine.setOutputVolume(volume);
            } catch (MediaEngineException e) {
                log.e("setOutputVolume failed", e);
            }

            return false;
        }
    }

    /**
     * EventBus delivers this on the Android main thread, so onConferenceStatusChanged and the
     * WebRTC flags it sets always run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStatusUpdatedEvent event) {
        local.onConferenceStatusChanged(event);
    }

    /**
     * @return the sound manager to play sounds
     * @deprecated
     */
    @DeprecatedSince("3.7")
    @Deprecated
    @Nullable
    public static SoundManager getSoundManager() {
        // Static, so it goes through CalvofenSDK.audio() to reach the SDK's AudioService rather
        // than this instance.
        return CalvofenSDK.audio().getLocal().getSoundManager();
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public boolean registerUpdateDevices(SoundManager.Call<List<MediaDevice>> callback) {
        return getLocal().registerUpdateDevices(callback);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public void unregisterUpdateDevices(SoundManager.Call<List<MediaDevice>> callback) {
        getLocal().unregisterUpdateDevices(callback);
    }

    //region devices

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<List<MediaDevice>> enumerateDevices() {
        return getLocal().enumerateDevices();
    }

    /**
     * Connect to device
     *
     * @param device the target made of the device
     */
    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> connect(@NonNull MediaDevice device) {
        return getLocal().connect(device);
    }

    /**
     * Disconnect to device
     *
     * @param device the target made of the device
     */
    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public Promise<Boolean> disconnect(@NonNull MediaDevice device) {
        return getLocal().disconnect(device);
    }

    /**
     * Abandon audio focus
     */
    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService abandonAudioFocusRequest() {
        // getLocal() and the local field refer to the same object, so the deprecated methods reach
        // the same SoundManager either way.
        getLocal().getSoundManager().abandonAudioFocusRequest();
        return this;
    }

    /**
     * Request the audio focus globally on the device
     */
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

    //endregion

    //region sound type

    @DeprecatedSince("3.7")
    @Deprecated
    public boolean setSound(@NonNull AudioType type, @NonNull String soundFilePath) {
        return local.getSoundManager().setSound(type, soundFilePath);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    public boolean setSound(@NonNull AudioType type, @NonNull String soundFilePath, int soundMode) {
        return local.getSoundManager().setSound(type, soundFilePath, soundMode);
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService playSoundType(@NonNull AudioType type) {
        local.getSoundManager().playSoundType(type);
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService playSoundType(@NonNull AudioType type, int soundMode) {
        local.getSoundManager().playSoundType(type, soundMode);
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService stopSoundType(@NonNull AudioType type) {
        local.getSoundManager().stopSoundType(type);
        return this;
    }

    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService stopSoundType(@NonNull AudioType type, int soundMode) {
        local.getSoundManager().stopSoundType(type, soundMode);
        return this;
    }

    //endregion

    //region sound state

    /**
     * Will stop the current playing sound
     */
    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService stop() {
        local.getSoundManager().stop();
        return this;
    }

    /**
     * Will enable the playing of sound
     */
    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService enable() {
        local.getSoundManager().enable();
        return this;
    }

    /**
     * Will disable the playing of sound
     *
     * @return this
     */
    @DeprecatedSince("3.7")
    @Deprecated
    @NonNull
    public AudioService disable() {
        // Disabling also stops any sound already playing, because it finishes through stop(),
        // which returns this.
        local.getSoundManager().disable();
        return stop();
    }

    @DeprecatedSince("3.6")
    @Deprecated
    public void checkDevicesToConnectOnConference() {
        // Outside a live conference this does nothing, since connectInitialMediaDevice returns
        // early.
        local.connectInitialMediaDevice();
    }

    //endregion

    void setAudioFocusSetModeEnabled(boolean set) {
        // Writes a static flag, so the setting applies to AudioFocusManagerAsync as a whole and
        // not only to this service.
        AudioFocusManagerAsync.enableSetMode = set;
    }
}
