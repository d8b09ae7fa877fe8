package com.calvofen.sdk.services;

import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineEnvironment;
import com.calvofen.android.media.MediaEngineNativeWrapper;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.LocalInputAudioCallback;
import com.calvofen.android.media.stream.LocalInputAudioProcessor;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.StreamListener;
import com.calvofen.android.media.utils.ComfortNoiseLevel;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ResolveReject;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.CameraSwitchErrorEvent;
import com.calvofen.sdk.events.sdk.CameraSwitchSuccessEvent;
import com.calvofen.sdk.exceptions.CalvofenSDKNotInitializedException;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.camera.CameraCapturerProvider;
import com.calvofen.sdk.media.camera.CameraContext;
import com.calvofen.sdk.media.camera.CameraEnumeratorLollipopWrapper;
import com.calvofen.sdk.services.media.DefaultVideoAdapter;
import com.calvofen.sdk.services.media.VideoAdapter;
import com.calvofen.sdk.services.media.VideoSinkHolder;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.sdk.utils.Validate;
import com.calvofen.sdk.views.ViewFactory;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBaseInteracts;
import org.webrtc.VideoSink;

/** Media Device Service manages:
 * the media engine and its environment
 * the video sinks attached to media streams
 * the camera capture*/
public class MediaDeviceService extends AbstractCalvofenService {

    /**
     * Shared by every instance; the tag is the simple class name.
     */
    private static final CalvofenLogger Logger = new CalvofenLogger(MediaDeviceService.class.getSimpleName());

    /**
     * Three states: null means never set, so the first call to enableDvcDebugLogs is the only one
     * that takes effect.
     */
    private static Boolean enableDvcDebugLogs = null;

    /**
     *
     * @param enabled true for enabling the debug logs for the current app session.
     *                must be called at the beginning of the app, prior to the SDK
     *                initialization
     *
     *                returns true if the value was accepted, false if it was too late
     *                and the parameter cannot be applied
     */
    public static boolean enableDvcDebugLogs(boolean enabled) {
        // First call wins: once any value has been stored, later calls are refused, even ones
        // passing the same value.
        if (null != enableDvcDebugLogs) return false;
        enableDvcDebugLogs = enabled;
        return true;
    }

    @NonNull
    private final CopyOnWriteArrayList<VideoSinkHolder> videoSinkHolders;

    @Nullable
    private CameraCapturerProvider defaultCapturerProvider;

    @NonNull
    private CameraContext enumerator;

    @Nullable
    private MediaEngineEnvironment mediaEngineEnvironment;

    @Nullable
    private MediaSDK media;

    @Nullable
    private VideoAdapter videoAdapter;

    private static final String VOXEETSDK_INITIALIZED_ERROR = "This method can't be called without an uninitialized SDK";
    private static final String MEDIAENGINE_INCOMPATIBILITY_ERROR = "The MediaEngine environment is invalid. Please check your device compatibility";

    /**
     * Builds the camera side eagerly (capturer provider, enumerator preferring the front camera)
     * and registers this service as the ViewFactory media provider; the media engine itself is
     * created later by createMedia.
     */
    public MediaDeviceService(@NonNull SdkEnvironmentHolder sdkEnvironmentHolder) {
        super(sdkEnvironmentHolder);

        this.defaultCapturerProvider = new CameraCapturerProvider(sdkEnvironmentHolder.getApplicationContext());
        this.videoSinkHolders = new CopyOnWriteArrayList<>();

        this.enumerator = new CameraEnumeratorLollipopWrapper(sdkEnvironmentHolder.getApplicationContext());
        this.enumerator.setDefaultCameraFront(true);

        ViewFactory.set(new ViewFactory.MediaProvider() {
            @Override
            public EglBaseInteracts.Context getEglContext() {
                return MediaDeviceService.this.getEglContext();
            }

            @Override
            public boolean hasMedia() {
                return MediaDeviceService.this.hasMedia();
            }

            @Override
            public boolean isLocalFrontFacingCameraStream(@Nullable MediaStream stream) {
                final String id = getSDKService(SessionService.class).getParticipantId();

                if (null == stream) return false;
                // Only Camera streams get past this check, so getVideoCapturerProvider below
                // returns the default provider rather than null.
                if (!MediaStreamType.Camera.equals(stream.getType())) return false;
                if (stream.videoTracks().isEmpty()) return false;
                if (null == stream.peerId()) return false;
                if (!stream.peerId().equals(id)) return false;

                //we first need to know the current capturer
                String capturerName = getVideoCapturerProvider(stream.getType()).getCurrentCapturerName();
                // Front-facing is judged from the capturer currently in use, not from the stream
                // itself.
                return enumerator.isFrontFacing(capturerName);
            }

            @Override
            public boolean attachMediaStream(MediaStream mediaStream, VideoSink renderer) {
                return MediaDeviceService.this.attachMediaStream(mediaStream, renderer);
            }

            @Override
            public void unAttachMediaStream(VideoSink renderer) {
                MediaDeviceService.this.unAttachMediaStream(renderer);
            }
        });

        this.setVideoAdapter(new DefaultVideoAdapter());
    }

    /**
     * Configures DVC logging from the telemetry settings. File logs follow dvc.enabled; debug logs
     * need dvc.enabled plus either logLevel "debug" or enableDvcDebugLogs(true). With a null
     * configuration, dvcEnabled is false and both flags end up false.
     */
    void onCheckForInitialTelemetryConfiguration(@Nullable TelemetryConfiguration configuration) {
        attemptToCreateMediaEngineEnvironment();
        // Devices where the environment cannot be created get no DVC configuration at all.
        if (null == mediaEngineEnvironment) return;

        boolean dvcEnabled = Opt.of(configuration)
                .then(config -> config.getDvc())
                .then(conf -> conf.isEnabled())
                .or(false);

        String logLevel = Opt.of(configuration)
                .then(config -> config.getDvc())
                .then(config -> config.getLogLevel())
                .orNull();

        boolean isDebug = "debug".equals(logLevel);

        Logger.d("onCheckForInitialTelemetryConfiguration: isDebug:= " + isDebug + " dvcEnabled := " + dvcEnabled);

        // The local flag can only add debug logging; it cannot turn off debug requested by the
        // configuration.
        isDebug = isDebug || (null != enableDvcDebugLogs && enableDvcDebugLogs);
        // Always true here, so the first configure argument equals dvcEnabled.
        boolean fileSystemLogsEnabled = true;

        //configure dvc with the correct values
        this.mediaEngineEnvironment.configure(dvcEnabled && fileSystemLogsEnabled, dvcEnabled && isDebug);
    }

    /**
     * tells if the media engine object is defined
     * @return true if the media engine object is defined
     */
    public boolean hasMedia() {
        return null != media;
    }

    /**
     * provides the media engine object if defined
     * @return the media engine object
     */
    @Nullable
    public MediaSDK getMedia() {
        return media;
    }

    /**
     * Obtains the EGLContext for the Local video SurfaceViewRenderer
     * @return the EglBaseInteracts.Context instance
     */
    @Nullable
    public EglBaseInteracts.Context getEglContext() {
        // Null when there is no media engine or it has no EGL base yet.
        return Opt.of(media)
                .then(media -> media.getEglBase())
                .then(eglBase -> eglBase.getEglBaseContext())
                .orNull();
    }

    /**
     * Method used to give to the SDK, your [VideoTrack, SurfaceViewRenderer]
     * into the [MediaStream, VideoSink]
     * @param stream the [MediaStream] to render
     * @param videoSink The SurfaceViewRenderer you use to render video track
     * @return true if the connection succeed
     */
    @MainThread
    public boolean attachMediaStream(@NonNull MediaStream stream, @NonNull VideoSink videoSink) {
        // The field is read once so the null check and the attach use the same engine.
        MediaSDK engine = this.media;
        if (null == engine) return false;

        VideoSinkHolder videoSinkHolder = getOrCreate(videoSink);
        if (null == videoSinkHolder) return false;

        // Unattaching first means attaching an already used sink replaces its previous stream
        // instead of stacking a second one.
        unAttachMediaStream(videoSink);
        videoSinkHolder.attach(engine, stream);

        return true;
    }

    @MainThread
    public boolean unAttachMediaStream(@NonNull VideoSink videoSink) {
        // Unattaching a sink never seen before still creates and stores a holder for it; holders
        // are only dropped by stop().
        VideoSinkHolder videoSinkHolder = getOrCreate(videoSink);
        if (null == videoSinkHolder) return false;

        // media may be null here, for instance after releaseMedia.
        videoSinkHolder.unattach(this.media);
        return true;
    }

    /**
     * Dolby Voice only, false is off, true is on
     * Even if the method return true, the dolby could not be turned on, if you don't have
     * this feature available
     * Use <code>isNoiseReductionEnabled()</code> to know the reel state, activated or not
     *
     * @throws MediaEngineException in case of error
     * @return true if the new value succeeded
     */
    public boolean setNoiseReduction(boolean value) throws MediaEngineException {
        // Returns true once the mode is handed to the engine, not when noise reduction is actually
        // active; see isNoiseReductionRunning.
        if (null != media) {
            media.setDNRMode(value);
            return true;
        }
        return false;
    }

    /**
     * returns the state of the noise reduction
     * Real state is obtained by <code>isNoiseReductionRunning()</code>
     *
     * @return true if enabled, falses otherwise
     */
    public boolean isNoiseReductionEnabled() {
        if (null != media) {
            return media.isDNREnabled();
        }
        return false;
    }

    /**
     * returns the real state of the noise reduction
     *
     * @return true if running, false otherwise
     * @throws MediaEngineException in case of error
     */
    public boolean isNoiseReductionRunning() throws MediaEngineException {
        if (null != media) {
            return media.isDNRRunning();
        }
        return false;
    }

    /**
     * Method used to change the input of your current active capture
     * @return true if the switch succeeded, false otherwise
     * */
    @NonNull
    public Promise<Boolean> switchCamera() {
        // A switch failure resolves false rather than rejecting; the outcome is also posted on the
        // event bus.
        return new Promise<>((ResolveReject<Boolean>) (resolve, reject) -> {

            // Fails before any switch is requested when there is no media engine.
            Validate.notNull(getMedia(), "media");

            defaultCapturerProvider.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    // Keeps the enumerator's default side in line with the camera now in use.
                    getCameraContext().setDefaultCameraFront(isFrontCamera);

                    getEventBus().post(new CameraSwitchSuccessEvent(isFrontCamera));
                    resolve.call(true);
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    getEventBus().post(new CameraSwitchErrorEvent(errorDescription));
                    resolve.call(false);
                }
            });
        });
    }


    /**
     * Gets the camera capturer provider used by the SDK
     * @param stream
     *          The type associated to the capturer
     * @return
     *          the capturer provider for camera streams, null otherwise
     */
    @Nullable
    public CameraCapturerProvider getVideoCapturerProvider(@NonNull MediaStreamType stream) {
        // Only Camera streams have a capturer provider.
        switch (stream) {
            case Camera:
                return this.defaultCapturerProvider;
            default:
                return null;
        }
    }

    /**
     * Gets the enumerator to use for your own camera management
     * @return
     *          the context allowing camera management
     */
    @NonNull
    public CameraContext getCameraContext() {
        return this.enumerator;
    }

    @MainThread
    @Nullable
    private VideoSinkHolder getOrCreate(@Nullable VideoSink videoSink) {
        if (null == videoSink) return null;

        // Linear lookup; each sink gets at most one holder. The copy-on-write list tolerates
        // iteration while stop() clears it.
        for (VideoSinkHolder holder : this.videoSinkHolders) {
            if (holder.equals(videoSink)) return holder;
        }

        VideoSinkHolder holder = new VideoSinkHolder(videoSink);
        this.videoSinkHolders.add(holder);

        return holder;
    }

    @Nullable
    File getGlobalLogFile() {
        // Creates the environment on demand; null when the device cannot provide one.
        attemptToCreateMediaEngineEnvironment();
        if (null == mediaEngineEnvironment) return null;
        return mediaEngineEnvironment.getGlobalLogFile();
    }

    Promise<Boolean> start(boolean isDolbyVoice, boolean has_video, boolean has_audio) {
        return new Promise<Boolean>((PromiseSolver<Boolean>) solver -> {
            Logger.d("start()");
            // Requires createMedia to have completed; media is dereferenced without a check.
            solver.resolve(media.start(isDolbyVoice, has_video, has_audio));
        });
    }

    Promise<Boolean> stop() {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            Logger.d("stop()");

            // Sinks are cleared before the engine stops, and the holder list is emptied so later
            // attaches start with fresh holders.
            for (VideoSinkHolder holder : videoSinkHolders) {
                if (holder.hasVideoSink()) holder.clear();
            }
            videoSinkHolders.clear();

            if (null != defaultCapturerProvider) {
                defaultCapturerProvider.clear();
            }

            MediaSDK engine = media;
            if (null != engine) solver.resolve(engine.stop());
            else solver.resolve(true);
        });
    }

    Promise<Boolean> releaseMedia() {
        // Stops first, then releases. Resolves true whatever the release returns, and rejects if
        // either stop or release fails.
        return new Promise<>((PromiseSolver<Boolean>) solver -> stop().then((ThenVoid<Boolean>) ignored -> {
            Logger.d("releaseMedia()");

            MediaEngine localInstance = media;
            // Cleared before release so hasMedia() already reports false while the release is
            // pending.
            media = null;

            Promise<Boolean> promise = null != localInstance ? localInstance.release() : Promise.resolve(true);
            promise.then((ThenVoid<Boolean>) ignoredBoolean -> solver.resolve(true)).error(solver::reject);
        }).error(solver::reject));
    }

    Promise<MediaSDK> createMedia(Context context,
                                  String participantId,
                                  @NonNull StreamListener mediaStreamListener,
                                  boolean isDolbyVoice,
                                  boolean hasVideo,
                                  boolean hasAudio) {
        Logger.d("createMedia()");
        // Throws synchronously here, whereas an unusable environment is reported as a rejected
        // promise.
        if (!getSdkEnvironmentHolder().isInitialized())
            throw new CalvofenSDKNotInitializedException(VOXEETSDK_INITIALIZED_ERROR);

        if (null == mediaEngineEnvironment) {
            // Without a telemetry configuration this leaves DVC logging disabled.
            onCheckForInitialTelemetryConfiguration(null);
        }

        if (null == mediaEngineEnvironment)
            return Promise.reject(new MediaEngineException(MEDIAENGINE_INCOMPATIBILITY_ERROR));

        return new Promise<>((PromiseSolver<MediaSDK>) solver -> mediaEngineEnvironment.initialize()
                .then((ThenPromise<Boolean, Boolean>) ignored -> {
                    // media is assigned before init finishes, so hasMedia() is true while init is
                    // still running or if it fails.
                    this.media = new MediaSDK(mediaEngineEnvironment,
                            context,
                            this.defaultCapturerProvider,
                            mediaStreamListener,
                            isDolbyVoice);

                    return this.media.init(isDolbyVoice, hasVideo, hasAudio);
                }).then((ThenVoid<Boolean>) ignored -> solver.resolve(media))
                .error(solver::reject));
    }

    /* Advanced External Audio Pipeline */

    void setLocalInputAudioProcessor(@Nullable LocalInputAudioProcessor localInputAudioProcessor) {
        // Without an environment the processor is silently not set.
        attemptToCreateMediaEngineEnvironment();
        if (null == mediaEngineEnvironment) return;
        mediaEngineEnvironment.setLocalInputAudioProcessor(localInputAudioProcessor);
    }

    /**
     * Returns false only when the environment cannot be created.
     */
    boolean registerLocalInputAudioCallback(@NonNull LocalInputAudioCallback localInputAudioCallback) {
        attemptToCreateMediaEngineEnvironment();
        if (null == mediaEngineEnvironment) return false;

        mediaEngineEnvironment.registerLocalInputAudioCallback(localInputAudioCallback);

        return true;
    }

    boolean unregisterLocalInputAudioCallback(@NonNull LocalInputAudioCallback localInputAudioCallback) {
        attemptToCreateMediaEngineEnvironment();
        if (null == mediaEngineEnvironment) return false;

        mediaEngineEnvironment.unregisterLocalInputAudioCallback(localInputAudioCallback);

        return true;
    }

    /* End - Advanced External Audio Pipeline */

    public void setVideoAdapter(@Nullable VideoAdapter adapter) {
        this.videoAdapter = adapter;
    }

    public void updateSDP(@NonNull String sdp) {
        if (null != this.videoAdapter) {
            this.videoAdapter.updateSDP(sdp);
        }
    }

    private void setDefaultCameraCapturer(@NonNull CameraCapturerProvider provider) {
        this.defaultCapturerProvider = provider;
    }

    /**
     * @deprecated use the local audio of the AudioService instead
     */
    @DeprecatedSince("3.7")
    @Deprecated
    public void setComfortNoiseLevel(ComfortNoiseLevel comfortNoiseLevel) throws MediaEngineException {
        getSDKService(AudioService.class).getLocal().setComfortNoiseLevel(comfortNoiseLevel);
    }

    /**
     * @deprecated use the local audio of the AudioService instead
     */
    @DeprecatedSince("3.7")
    @Deprecated
    public ComfortNoiseLevel getComfortNoiseLevel() throws MediaEngineException {
        return getSDKService(AudioService.class).getLocal().getComfortNoiseLevel();
    }

    /**
     * Obtains the current Version of the SDP
     *
     * @throws MediaEngineException if the MediaEngine environment is invalid
     * @throws IllegalStateException if the SDK is not initialized
     * @return the current SDP version
     */
    @NonNull
    String getSDPVersion() throws MediaEngineException, IllegalStateException {
        // The initialization check comes first, so an uninitialized SDK never triggers environment
        // creation.
        if (!getSdkEnvironmentHolder().isInitialized())
            throw new CalvofenSDKNotInitializedException(VOXEETSDK_INITIALIZED_ERROR);

        attemptToCreateMediaEngineEnvironment();
        if (null == mediaEngineEnvironment)
            throw new MediaEngineException(MEDIAENGINE_INCOMPATIBILITY_ERROR);

        return mediaEngineEnvironment.getNativeWrapper().getSDPVersion();
    }

    /**
     * returns the CAC native version
     * @return the CAC native version
     */
    @NonNull
    public String getCacVersion() {
        // Does not try to create the environment; falls back to an empty string until another call
        // has created it.
        return Opt.of(mediaEngineEnvironment).then(MediaEngineEnvironment::getNativeWrapper)
                .then(MediaEngineNativeWrapper::getCacVersion).or("");
    }

    /**
     * returns the CAC Database version
     * @return the CAC Database version
     */
    @NonNull
    public String getCacDatabaseVersion() {
        return Opt.of(mediaEngineEnvironment).then(MediaEngineEnvironment::getNativeWrapper)
                .then(MediaEngineNativeWrapper::getCacDatabaseVersion).or("");
    }

    /**
     * Retried on every call until it succeeds; a failed attempt leaves the field null and is not
     * reported.
     */
    private void attemptToCreateMediaEngineEnvironment() {
        if (null != mediaEngineEnvironment) return;
        try {
            mediaEngineEnvironment = new MediaEngineEnvironment(getSdkEnvironmentHolder().getApplicationContext());
        } catch (MediaEngineException ignored) {
            //the environment stays null when it can't be created
        }
    }
}
