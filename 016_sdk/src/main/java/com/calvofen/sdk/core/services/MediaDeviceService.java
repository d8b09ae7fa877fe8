package com.calvofen.sdk.core.services;

import android.content.Context;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineException;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.sdk.core.AbstractCalvofenService;
import com.calvofen.sdk.core.CalvofenSdk;
import com.calvofen.sdk.core.services.holder.ServiceProviderHolder;
import com.calvofen.sdk.core.services.media.VideoSinkHolder;
import com.calvofen.sdk.events.error.CameraSwitchErrorEvent;
import com.calvofen.sdk.events.sdk.CameraSwitchSuccessEvent;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.camera.CameraContext;
import com.calvofen.sdk.media.camera.CameraEnumeratorLollipopWrapper;
import com.calvofen.sdk.media.camera.CameraEnumeratorPreLollipopWrapper;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.Validate;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBaseMethods;
import org.webrtc.VideoSink;

/**
 * Owns the MediaSDK and the holders that bind each VideoSink to a stream. media is null until
 * createMedia runs and null again after releaseMedia.
 */
@Annotate
public class MediaDeviceService extends AbstractCalvofenService {

    @Nullable
    private MediaSDK media;

    @NonNull
    private CameraContext enumerator;

    @Nullable
    private AbstractNativeMediaCryptoCallback mediaCryptoCallback;

    private boolean isAudio3DEnabled;

    /**
     * Copy-on-write lets releaseMedia and getOrCreate iterate while holders are added, without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<VideoSinkHolder> videoSinkHolders = new CopyOnWriteArrayList<>();

    public MediaDeviceService(@NonNull CalvofenSdk instance) {
        super( instance, ServiceProviderHolder.DEFAULT);

        // API 21 and above use the Lollipop enumerator wrapper; older devices use the pre-Lollipop
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enumerator = new CameraEnumeratorLollipopWrapper(instance.getApplicationContext());
        } else {
            enumerator = new CameraEnumeratorPreLollipopWrapper(instance.getApplicationContext());
        }

        // The front camera stays the default until a successful switchCamera stores the new
        // facing.
        enumerator.setDefaultCameraFront(true);
        // The flag is kept here so createMedia can apply it to media built later.
        this.isAudio3DEnabled = false;
    }

    public boolean hasMedia() {
        return null != media;
    }

    /**
     * Return the Media SDK object
     *
     * @return null in case of no media
     */
    @Nullable
    public MediaSDK getMedia() {
        return media;
    }

    /**
     * return the media EGL context if the media is available
     * @return null if the media is not available or equal to the media.getEglBase().getEglBaseContext()
     */
    @Nullable
    public EglBaseMethods.Context getEglContext() {
        // Returns null while no media exists instead of failing.
        if (null == media) return null;

        return media.getEglBase().getEglBaseContext();
    }

    public void setCryptoCallback(@Nullable AbstractNativeMediaCryptoCallback callback) {
        this.mediaCryptoCallback = callback;
    }

    /**
     * attach a media stream to a render
     * this method will unAttachMedia the media stream if not already plugged before attaching it if it's an other mediastream.
     * @param mediaStream the media stream to be rendered
     * @param videoSink an render to be updated
     * @return false if a problem was found and that the media stream WAS NOT added to the rendered
     */
    @MainThread
    public boolean attachMediaStream(@NonNull MediaStream mediaStream, @NonNull VideoSink videoSink) {
        //checking if the Media is available first
        if (null == media) return false;

        // getOrCreate registers the sink on first use, and the holder stays listed until
        // releaseMedia.
        final VideoSinkHolder videoSinkHolder = getOrCreate(videoSink);
        if (null == videoSinkHolder) return false;

        // Attaching the stream already bound is a no-op. A different stream is attached only after
        // the previous one is unattached.
        if (!videoSinkHolder.isAttachedTo(mediaStream)) {
            MediaStream previous = videoSinkHolder.getMediaStream();
            if (null != previous) {
                //we need to unAttach
                videoSinkHolder.unattach();
            }

            //we then attach with the "new" mediastream
            videoSinkHolder.attach(mediaStream);
        }

        return true;
    }

    /**
     * remove all mediastreams attached to the render
     * @param videoSink a render to be updated
     * @return false if a problem was found and that the media stream WAS NOT removed
     */
    @MainThread
    public boolean unAttachMediaStream(@NonNull VideoSink videoSink) {
        // This does not check media, and a sink never attached still gets a new holder. The result
        // is true whenever the sink is non-null.
        VideoSinkHolder videoSinkHolder = getOrCreate(videoSink);
        if (null == videoSinkHolder) return false;

        videoSinkHolder.unattach();

        return true;
    }


    /**
     * Use unAttachMediaStream(@NonNull VideoSink) instead
     * remove the media stream attached to the render
     * @param videoSink an render to be updated
     * @return false if a problem was found and that the media stream WAS NOT removed
     */
    @Deprecated
    @MainThread
    public boolean unAttachMediaStream(@NonNull MediaStream mediaStream, @NonNull VideoSink videoSink) {
        Log.d("MediaDeviceService", "unAttachMediaStream: calling deprecated unattach method");
        return unAttachMediaStream(videoSink);
    }

    /**
     * Return the 3d audio state
     *
     * @return boolean value which can set
     */
    public boolean isAudio3DEnabled() {
        return isAudio3DEnabled;
    }

    /**
     * Enabling the audio three dimensions effect
     *
     * @param enable
     * @return true if success
     */
    public boolean setAudio3DEnabled(boolean enable) {
        // The flag is stored even without media, so createMedia applies it later. False is
        // returned in that case.
        this.isAudio3DEnabled = enable;

        if (null != media) {
            return media.setAudio3D(enable);
        }

        return false;
    }

    /**
     * Switch the camera view
     * @return a unchecked promise which can be ignored to update the UI of the fact that it was successfully switched
     */
    @NonNull
    public Promise<Boolean>  switchCamera() {
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                Validate.notNull(getMedia(), "media");

                getMedia().switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        // The new facing is stored before the event is posted and the promise
                        // resolves, so listeners see the updated camera context.
                        MediaDeviceService.this.getCameraContext().setDefaultCameraFront(isFrontCamera);
                        MediaDeviceService.this.getEventBus().post(new CameraSwitchSuccessEvent
                                (isFrontCamera));
                        solver.resolve(true);
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        MediaDeviceService.this.getEventBus().post(
                                new CameraSwitchErrorEvent(errorDescription));
                        // Failure resolves with false rather than rejecting, so callers must check
                        // the value. The error text goes only to the event.
                        solver.resolve(false);
                    }
                });
            }
        });
    }

    @NonNull
    public CameraContext getCameraContext() {
        return enumerator;
    }

    /**
     * Returns null for a null sink. Otherwise it scans linearly using VideoSinkHolder.equals
     * against the sink. A new holder captures the media value current at creation time.
     */
    @MainThread
    @Nullable
    private VideoSinkHolder getOrCreate(@Nullable VideoSink videoSink) {
        if (null == videoSink) return null;

        for (VideoSinkHolder videoSinkHolder : videoSinkHolders) {
            if (videoSinkHolder.equals(videoSink)) return videoSinkHolder;
        }

        final VideoSinkHolder videoSinkHolder = new VideoSinkHolder(media, videoSink);
        videoSinkHolders.add(videoSinkHolder);

        return videoSinkHolder;
    }

    /**
     * Holders are cleared while media is still set, then media is stopped. Afterwards hasMedia
     * returns false.
     */
    void releaseMedia() {
        for (VideoSinkHolder videoSinkHolder : videoSinkHolders) {
            if (videoSinkHolder.hasVideoSink()) {
                videoSinkHolder.clear();
            }
        }
        videoSinkHolders.clear();

        if (null != media) media.stop();
        media = null;
    }

    void createMedia(Context context,
                     String userId,
                     MediaEngine.StreamListener mediaStreamListener,
                     CameraVideoCapturer.CameraEventsHandler cameraEventsHandler,
                     boolean videoOn,
                     boolean useMic)
            throws MediaEngineException {
        // The crypto callback is read only here, so setCryptoCallback must come before createMedia
        // to affect this media.
        media = new MediaSDK(context, userId, mediaStreamListener, cameraEventsHandler,
                videoOn,
                useMic,
                mediaCryptoCallback);

        // Reapplies the 3D state chosen while no media existed.
        media.setAudio3D(isAudio3DEnabled);
    }
}
