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
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.StreamListener;
import com.calvofen.android.media.utils.ComfortNoiseLevel;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.CameraSwitchErrorEvent;
import com.calvofen.sdk.events.CameraSwitchSuccessEvent;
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
import org.webrtc.EglBase;
import org.webrtc.EglBaseInteracts;
import org.webrtc.VideoSink;

/**
 * MediaDeviceService manages the media engine, the camera capturer and the video sinks
 * the streams are rendered on.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class MediaDeviceService extends AbstractCalvofenService {
    private final static CalvofenLogger Logger = new CalvofenLogger(MediaDeviceService.class.getSimpleName());

    private static final String VOXEETSDK_INITIALIZED_ERROR = "This method can't be called without an uninitialized SDK";
    private static final String MEDIAENGINE_INCOMPATIBILITY_ERROR = "The MediaEngine environment is invalid. Please check your device compatibility";

    private static Boolean enableDvcDebugLogs = null;

    /*
     * Default camera event handler.
     */
    private CameraVideoCapturer.CameraEventsHandler cameraEventsHandler;
    /*
     * Default camera capturer management
     * Optional.
     */
    @Nullable
    private CameraCapturerProvider defaultCapturerProvider;

    @Nullable
    private VideoAdapter videoAdapter;

    // Copy-on-write lets releaseMedia iterate over a snapshot while holders are added from other
    // calls.
    private CopyOnWriteArrayList<VideoSinkHolder> videoSinkHolders;

    private MediaSDK media;
    private CameraContext enumerator;

    @Nullable
    private MediaEngineEnvironment mediaEngineEnvironment;

    /**
     * Enables advanced device media engine debug logs. The value can only be set once.
     *
     * @param enable 'true' to enable the DVC debug logs
     * @return 'true' if the config was applied or 'false' when it was already set
     */
    public static boolean enableDvcDebugLogs(boolean enable) {
        // null means "never set", so the first call wins, even a call with false; later calls
        // change nothing and return false.
        if (null != enableDvcDebugLogs) return false;

        enableDvcDebugLogs = enable;
        return true;
    }

    public MediaDeviceService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
        this.defaultCapturerProvider = new CameraCapturerProvider(instance.getApplicationContext());

        this.videoSinkHolders = new CopyOnWriteArrayList<>();
        this.enumerator = new CameraEnumeratorLollipopWrapper(instance.getApplicationContext());
        // New capture starts on the front camera until a switch changes this.
        this.enumerator.setDefaultCameraFront(true);

        // The view layer reaches this service only through this provider, so views get the EGL
        // context and attach or detach sinks through the methods below.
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
                final String localParticipantId = getSDKService(SessionService.class).getParticipantId();
                //Only Camera and != null
                //must have video track
                //must have same participantId
                if (null == stream) return false;
                // Only camera streams have a capturer, which also guarantees
                // getVideoCapturerProvider returns non-null below.
                if (!MediaStreamType.Camera.equals(stream.getType())) return false;
                if (stream.videoTracks().isEmpty()) return false;

                // peerId is checked for null before equals is called on it.
                if (null == stream.peerId()) return false;
                if (!stream.peerId().equals(localParticipantId)) return false;

                // Front-facing is decided from the name of the capturer in use, not from the
                // stream itself.
                String currentCapturer = getVideoCapturerProvider(stream.getType()).getCurrentCapturerName();
                return enumerator.isFrontFacing(currentCapturer);
            }

            @Override
            public boolean attachMediaStream(MediaStream mediaStream, VideoSink videoSink) {
                return MediaDeviceService.this.attachMediaStream(mediaStream, videoSink);
            }

            @Override
            public void unAttachMediaStream(VideoSink videoSink) {
                MediaDeviceService.this.unAttachMediaStream(videoSink);
            }
        });

        this.setVideoAdapter(new DefaultVideoAdapter());
    }

    @Override
    void onCheckForInitialTelemetryConfiguration(@Nullable TelemetryConfiguration telemetryConfiguration) {
        attemptToCreateMediaEngineEnvironment();

        // The environment can't be created on incompatible devices; then there is nothing to
        // configure.
        if (null == this.mediaEngineEnvironment) return;

        boolean enablePreInit = Opt.of(telemetryConfiguration)
                .then(it -> it.dvc)
                .then(it -> it.enabled)
                .or(false);

        String logLevel = Opt.of(telemetryConfiguration)
                .then(it -> it.dvc)
                .then(it -> it.logLevel)
                .orNull();

        boolean isDebug = "debug".equals(logLevel);
        Logger.d("onCheckForInitialTelemetryConfiguration: isDebug:= " + isDebug + " dvcEnabled := " + enablePreInit);

        // && binds tighter than ||, so this reads isDebug || (flag set && flag true); the null
        // check keeps the Boolean from being unboxed while unset.
        boolean enableDebugLogs = isDebug || null != enableDvcDebugLogs && enableDvcDebugLogs;
        boolean writeToFile = true;

        // Both flags need the dvc "enabled" value, so a null configuration (as passed from
        // createMedia) configures the environment with false, false.
        this.mediaEngineEnvironment.configure(enablePreInit && writeToFile, enablePreInit && enableDebugLogs);
    }

    /**
     * Checks if the media is available or not
     *
     * @return true if the media exists
     */
    public boolean hasMedia() {
        return null != media;
    }

    /**
     * Gets the media SDK
     *
     * @return the media SDK or null
     */
    @Nullable
    public MediaSDK getMedia() {
        return media;
    }

    /**
     * Gets the media SDK EGL context
     *
     * @return the media SDK EGL context or null
     */
    @Nullable
    public EglBaseInteracts.Context getEglContext() {
        return Opt.of(media)
                .then(MediaEngine::getEglBase)
                .then(EglBase::getEglBaseContext)
                .orNull();
    }

    /**
     * Updates the streams rendered on surfaces
     *
     * @param mediaStream represents the MediaStream to attach
     * @param videoSink  represents the video sink to attach the stream on
     */
    @MainThread
    public boolean attachMediaStream(@NonNull MediaStream mediaStream, @NonNull VideoSink videoSink) {
        MediaEngine media = MediaDeviceService.this.media;
        // Returns false without touching any holder when there is no media.
        if (null == media) return false;

        VideoSinkHolder videoSinkHolder = getOrCreate(videoSink);
        if (null == videoSinkHolder) {
            return false;
        }

        // A sink renders at most one stream, so any previous stream is detached before the new one
        // is attached.
        unAttachMediaStream(videoSink);
        videoSinkHolder.attach(media, mediaStream);
        return true;
    }

    /**
     * Removes the stream from the attached stream. The stream will stop to be rendered on the video sink
     * afterward.
     *
     * @param videoSink : the video sink attached to the stream
     */
    @MainThread
    public boolean unAttachMediaStream(@NonNull VideoSink videoSink) {
        // getOrCreate registers a holder for any unknown sink, so this returns false only for a
        // null sink.
        VideoSinkHolder videoSinkHolder = getOrCreate(videoSink);

        //not found cannot unattach
        if (null == videoSinkHolder) return false;

        videoSinkHolder.unattach(media);

        return true;
    }

    /**
     * Enables/Disables the noise reduction of the input media stream.
     *
     * @param enable specifies if the noise reduction is enabled or not
     */
    public boolean setNoiseReduction(boolean enable) throws MediaEngineException {
        if (null != media) {
            media.setDNRMode(enable);
            return true;
        }
        return false;
    }

    /**
     * Returns whether the noise reduction is enabled.
     *
     * @return the DNR state
     */
    public boolean isNoiseReductionEnabled() {
        if (null != media) {
            return media.isDNREnabled();
        }
        return false;
    }

    /**
     * Returns whether the noise reduction is running.
     *
     * @return the DNR state
     */
    public boolean isNoiseReductionRunning() throws MediaEngineException {
        if (null != media) {
            return media.isDNRRunning();
        }
        return false;
    }


    /**
     * Switches to the next camera.
     *
     * @return promise resolved with true when the switch succeeded, false otherwise
     */
    @NonNull
    public Promise<Boolean> switchCamera() {
        return new Promise<>((resolve, reject) -> {
            Validate.notNull(getMedia(), "media");
            defaultCapturerProvider.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    // Keeps the camera context on the side actually in use, so front-facing checks
                    // and later capturers agree with it.
                    getCameraContext().setDefaultCameraFront(isFrontCamera);
                    getEventBus().post(new CameraSwitchSuccessEvent(isFrontCamera));
                    resolve.call(true);
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    getEventBus().post(new CameraSwitchErrorEvent(errorDescription));
                    // A failed switch resolves with false and is never rejected, so callers check
                    // the value and the error event.
                    resolve.call(false);
                }
            });
        });
    }

    /**
     * Gets a media stream's video capturer. Only camera streams have one.
     *
     * @param type the stream's type
     * @return video capturer
     */
    @Nullable
    public CameraCapturerProvider getVideoCapturerProvider(@NonNull MediaStreamType type) {
        // Any type other than Camera has no capturer and yields null.
        switch (type) {
            case Camera:
                return defaultCapturerProvider;
            default:
                return null;
        }
    }

    @NonNull
    public CameraContext getCameraContext() {
        return enumerator;
    }

    @MainThread
    @Nullable
    private VideoSinkHolder getOrCreate(@Nullable VideoSink videoSink) {
        if (null == videoSink) return null;

        for (VideoSinkHolder holder : videoSinkHolders) {
            // Holders are matched by the sink they wrap, so each sink has at most one holder.
            if (holder.equals(videoSink)) return holder;
        }

        VideoSinkHolder holder = new VideoSinkHolder(videoSink);
        videoSinkHolders.add(holder);

        return holder;
    }

    /**
     * Get the global log file
     *
     * @return the global log file or null
     */
    @Nullable
    File getGlobalLogFile() {
        attemptToCreateMediaEngineEnvironment();

        if (null == this.mediaEngineEnvironment) return null;

        return this.mediaEngineEnvironment.getGlobalLogFile();
    }

    /**
     * Releases the video sinks, the camera capturer and stops the media
     *
     * @return a promise of success or error
     */
    Promise<Boolean> releaseMedia() {
        return new Promise<>(solver -> {
            for (VideoSinkHolder holder : videoSinkHolders) {
                // Only holders that still wrap a sink are cleared; the list is emptied afterward
                // in any case.
                if (holder.hasVideoSink()) holder.clear();
            }

            videoSinkHolders.clear();

            if (null != this.defaultCapturerProvider) {
                this.defaultCapturerProvider.clear();
            }

            MediaEngine localInstance = this.media;
            //prevent crash first
            this.media = null;

            // The outer promise settles with the stop promise; with no media it resolves true
            // straight away.
            Promise<Boolean> stop = (null != localInstance ? localInstance.stop() : Promise.resolve(true));
            solver.resolve(stop);
        });
    }

    /**
     * Initializes the media engine environment then creates and initializes the media object.
     *
     * @param context             the context
     * @param participantId       the current participant's id
     * @param mediaStreamListener the listener to manage streams (see StreamListener)
     * @param isDolbyVoice        whether Dolby Voice is used
     * @param hasVideo            whether video is enabled
     * @param hasAudio            whether audio is enabled
     * @return promise containing the media object or errors
     */
    Promise<MediaSDK> createMedia(Context context, String participantId, @NonNull StreamListener mediaStreamListener, boolean isDolbyVoice, boolean hasVideo, boolean hasAudio) {
        if (!getSdkEnvironmentHolder().isInitialized())
            throw new CalvofenSDKNotInitializedException(VOXEETSDK_INITIALIZED_ERROR);

        // Going through the telemetry hook both builds the environment and configures it with the
        // defaults.
        if (null == this.mediaEngineEnvironment) {
            onCheckForInitialTelemetryConfiguration(null);
        }

        // Creating the environment may still have failed, so incompatibility is reported as a
        // rejected promise, not a thrown exception.
        if (null == this.mediaEngineEnvironment) {
            return Promise.reject(new MediaEngineException(MEDIAENGINE_INCOMPATIBILITY_ERROR));
        }

        return new Promise<MediaSDK>(solver -> {
            this.mediaEngineEnvironment.initialize()
                    .then(ignored -> {
                        // The environment must finish initializing before MediaSDK is built on it,
                        // and media is assigned before init so hasMedia() is already true while
                        // init runs.
                        this.media = new MediaSDK(mediaEngineEnvironment, context, defaultCapturerProvider, mediaStreamListener, isDolbyVoice);
                        return media.init(participantId, isDolbyVoice, hasVideo, hasAudio);
                    }).then(ignored -> solver.resolve(media))
                    .error(solver::reject);
        });
    }

    /**
     * Registers a callback receiving the local input audio.
     *
     * @param callback the audio receiver
     * @return false if the media engine environment is not available
     */
    boolean registerLocalInputAudioCallback(@NonNull LocalInputAudioCallback callback) {
        // Registering needs the environment but not a created media object, so it works before
        // createMedia.
        attemptToCreateMediaEngineEnvironment();

        if (null == this.mediaEngineEnvironment) return false;

        this.mediaEngineEnvironment.registerLocalInputAudioCallback(callback);
        return true;
    }

    /**
     * Unregisters a callback receiving the local input audio.
     *
     * @param callback the audio receiver
     * @return false if the media engine environment is not available
     */
    boolean unregisterLocalInputAudioCallback(@NonNull LocalInputAudioCallback callback) {
        attemptToCreateMediaEngineEnvironment();

        if (null == this.mediaEngineEnvironment) return false;

        this.mediaEngineEnvironment.unregisterLocalInputAudioCallback(callback);
        return true;
    }

    /**
     * Update the SDK video adapter with another instance
     *
     * @param videoAdapter the new instance to use
     */
    public void setVideoAdapter(@Nullable VideoAdapter videoAdapter) {
        this.videoAdapter = videoAdapter;
    }

    void updateSDP(@NonNull String sdp) {
        // With no adapter set the SDP is ignored.
        if (null != this.videoAdapter) this.videoAdapter.updateSDP(sdp);
    }

    /**
     * Update default camera capturer
     *
     * @param cameraCapturerProvider the new instance of camera capturer
     */
    private void setDefaultCameraCapturer(@NonNull CameraCapturerProvider cameraCapturerProvider) {
        this.defaultCapturerProvider = cameraCapturerProvider;
    }

    /**
     * Set the comfort noise level of the local audio.
     *
     * @param level the comfort noise level
     */
    @DeprecatedSince("3.7")
    @Deprecated
    public void setComfortNoiseLevel(ComfortNoiseLevel level) throws MediaEngineException {
        getSDKService(AudioService.class).getLocal().setComfortNoiseLevel(level);
    }

    /**
     * Get the comfort noise level of the local audio.
     *
     * @return the comfort noise level
     */
    @DeprecatedSince("3.7")
    @Deprecated
    public ComfortNoiseLevel getComfortNoiseLevel() throws MediaEngineException {
        return getSDKService(AudioService.class).getLocal().getComfortNoiseLevel();
    }

    @NonNull
    String getSDPVersion() throws MediaEngineException, IllegalStateException {
        if (!getSdkEnvironmentHolder().isInitialized())
            throw new CalvofenSDKNotInitializedException(VOXEETSDK_INITIALIZED_ERROR);

        // The SDP version comes from the native wrapper, so the environment must exist first.
        attemptToCreateMediaEngineEnvironment();

        if (null == this.mediaEngineEnvironment) {
            throw new MediaEngineException(MEDIAENGINE_INCOMPATIBILITY_ERROR);
        }

        return this.mediaEngineEnvironment.getNativeWrapper().getSDPVersion();
    }

    /**
     * Return cac version string
     *
     * @return the cac version
     */
    @NonNull
    public String getCacVersion() {
        // Yields an empty string when the media engine environment is unavailable.
        return Opt.of(mediaEngineEnvironment)
                .then(MediaEngineEnvironment::getNativeWrapper)
                .then(MediaEngineNativeWrapper::getCacVersion)
                .or("");
    }

    /**
     * Return cac database version string
     *
     * @return the cac database version
     */
    @NonNull
    public String getCacDatabaseVersion() {
        return Opt.of(mediaEngineEnvironment)
                .then(MediaEngineEnvironment::getNativeWrapper)
                .then(MediaEngineNativeWrapper::getCacDatabaseVersion)
                .or("");
    }

    private void attemptToCreateMediaEngineEnvironment() {
        // Creation is lazy and happens once; a failure is swallowed and leaves the field null, so
        // the next caller tries again and must handle null.
        if (null != this.mediaEngineEnvironment) return;

        try {
            this.mediaEngineEnvironment = new MediaEngineEnvironment(getSdkEnvironmentHolder().getApplicationContext());
        } catch (MediaEngineException ignored) {
        }

    }
}
