package com.calvofen.sdk.services;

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
import com.calvofen.sdk.AbstractCalvofenService;
import com.calvofen.sdk.CalvofenSdk;
import com.calvofen.sdk.events.error.CameraSwitchErrorEvent;
import com.calvofen.sdk.events.sdk.CameraSwitchSuccessEvent;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.camera.CameraContext;
import com.calvofen.sdk.media.camera.CameraEnumeratorLollipopWrapper;
import com.calvofen.sdk.media.camera.CameraEnumeratorPreLollipopWrapper;
import com.calvofen.sdk.services.holder.ServiceProviderHolder;
import com.calvofen.sdk.services.media.VideoSinkHolder;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;
import com.calvofen.sdk.utils.Validate;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBaseMethods;
import org.webrtc.VideoSink;

/**
 * Owns the camera enumerator, the current MediaSDK and one VideoSinkHolder per sink seen. Media
 * exists only between createMedia and releaseMedia, and most calls fall back to null or false
 * outside that window.
 */
@Annotate
public class MediaDeviceService extends AbstractCalvofenService {
    private CameraContext enumerator;
    private MediaSDK media;

    private boolean isAudio3DEnabled;
    /**
     * A copy-on-write list means the loops in getOrCreate and releaseMedia iterate a snapshot, so
     * adding a holder while iterating cannot throw ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<VideoSinkHolder> videoSinkHolders = new CopyOnWriteArrayList<>();
    private AbstractNativeMediaCryptoCallback mediaCryptoCallback;

    @NoDocumentation
    public MediaDeviceService(@NonNull CalvofenSdk instance) {
        super(instance, ServiceProviderHolder.DEFAULT);

        // The Lollipop wrapper is used only on API 21 and above. Older devices get the
        // pre-Lollipop wrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            enumerator = new CameraEnumeratorLollipopWrapper(instance.getApplicationContext());
        else
            enumerator = new CameraEnumeratorPreLollipopWrapper(instance.getApplicationContext());

        // The front camera stays the default until a successful switch reports otherwise in
        // switchCamera.
        enumerator.setDefaultCameraFront(true);
        // This flag is only stored here. createMedia applies it to each new media.
        isAudio3DEnabled = false;
    }

    @NoDocumentation
    public boolean hasMedia() {
        return null != media;
    }

    @NoDocumentation
    @Nullable
    public MediaSDK getMedia() {
        return media;
    }

    /**
     * Returns the EGL Base Context
     *
     * @return an {@link EglBaseMethods.Context} or null if none
     */
    @Nullable
    public EglBaseMethods.Context getEglContext() {
        // Returns null while no media exists.
        if (null != media)
            return media.getEglBase().getEglBaseContext();
        return null;
    }

    /**
     * Sets the crypto callback
     *
     * @param mediaCryptoCallback the callback or null to remove it
     */
    public void setCryptoCallback(@Nullable AbstractNativeMediaCryptoCallback mediaCryptoCallback) {
        // Only read in createMedia, so changing it after the media is built does not reach the
        // current MediaSDK.
        this.mediaCryptoCallback = mediaCryptoCallback;
    }

    /**
     * Attaches the {@link MediaStream} coming from {@link com.calvofen.sdk.events.sdk.MediaStreamUpdatedEvent}
     * to a {@link VideoSink}.
     * <p>
     * This method must be called from the thread grouping all new VideoSinks. This will be the UI
     * Thread.
     * It is then safe to use with a {@link SurfaceViewRenderer} as long as this is done on the UI thread
     * <p>
     * You must ensure that the {@link VideoSink} has been set for cleansing purpose
     *
     * @param mediaStream the stream to attach
     * @param videoSink   the video sink where to attach it
     * @return true if attached, false otherwise
     */
    @MainThread
    public boolean attachMediaStream(@NonNull MediaStream mediaStream, @NonNull VideoSink videoSink) {
        // Without media no holder is created, so attaching before createMedia returns false and
        // changes nothing.
        if (null == media) {
            return false;
        }

        VideoSinkHolder holder = getOrCreate(videoSink);
        //this case means that we were unable to create a VideoSink Holder
        if (null == holder) {
            return false;
        }


        // Attaching the stream the sink already shows does nothing. A different stream first
        // detaches the old one, so the previous stream is not left on the sink.
        if (!holder.isAttachedTo(mediaStream)) {
            final MediaStream oldMediaStream = holder.getMediaStream();
            if (null != oldMediaStream) {
                holder.unattach();
            }
            //New stream. We are adding the new renderer then
            holder.attach(mediaStream);
        }
        return true;
    }

    /**
     * Unattach the video sink
     * <p>
     * This method must be called from the thread grouping all new VideoSinks. This will be the UI
     * Thread.
     * <ul>
     * <li>Thread.currentThread() == Looper.getMainLooper().getThread()</li>
     * </ul>
     * It is then safe to use with a {@link SurfaceViewRenderer} as long as this is done on the UI thread
     *
     * @param videoSink the video sink where to detach the {@link org.webrtc.VideoTrack}
     * @return true if detached, false otherwise
     */
    @MainThread
    public boolean unAttachMediaStream(@NonNull VideoSink videoSink) {
        // An unknown sink gets a holder created and registered before being unattached. False is
        // returned only for a null sink.
        VideoSinkHolder holder = getOrCreate(videoSink);
        if (null == holder) return false;
        holder.unattach();
        return true;
    }

    /**
     * @deprecated use unAttachMediaStream(VideoSink)
     */
    @Deprecated
    @NoDocumentation
    @MainThread
    public boolean unAttachMediaStream(@NonNull MediaStream mediaStream, @NonNull VideoSink videoSink) {
        // The mediaStream argument is ignored and only the sink is used.
        Log.d("MediaDeviceService", "unAttachMediaStream: calling deprecated unattach method");
        return unAttachMediaStream(videoSink);
    }

    /**
     * Returns a boolean which states if Audio 3D is currently
     * enabled.
     *
     * @return true id Audio 3D is activated
     */
    public boolean isAudio3DEnabled() {
        return isAudio3DEnabled;
    }

    /**
     * Active or deactivates the Audio 3D.
     * <p>
     * The requested state is stored even if no media exists yet; it is then applied
     * when the media is created.
     *
     * @param active true to activate Audio 3D
     * @return the result of applying it to the current media, false if there is no media
     */
    public boolean setAudio3DEnabled(boolean active) {
        // The flag is stored before the media check, so createMedia still applies it even when
        // this call returns false.
        isAudio3DEnabled = active;
        if (null != media) {
            return media.setAudio3D(active);
        }
        return false;
    }

    /**
     * Switch between the back camera and the front camera
     *
     * @return the {@link Promise} to be consumed
     * @link CameraSwitchSuccessEvent
     * @link CameraSwitchErrorEvent
     */
    @NonNull
    public Promise<Boolean> switchCamera() {
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                // Without media this fails before any camera switch is attempted.
                Validate.notNull(getMedia(), "media");

                getMedia().switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        // Keeps the camera context in line with the camera actually active after
                        // the switch.
                        getCameraContext().setDefaultCameraFront(isFrontCamera);
                        //add this type of information to notify the user
                        getEventBus().post(new CameraSwitchSuccessEvent(isFrontCamera));
                        solver.resolve(true);
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        //add this type of information to notify the user
                        getEventBus().post(new CameraSwitchErrorEvent(errorDescription));
                        // A failed switch resolves with false rather than rejecting. Callers must
                        // check the boolean or the error event.
                        solver.resolve(false);
                    }
                });
            }
        });
    }

    /**
     * Access the camera context
     *
     * @return the camera context
     */
    @NonNull
    public CameraContext getCameraContext() {
        return enumerator;
    }

    /**
     * Retrieves an already existing videoSinkHolder with videoSink. Create a new one if not found.
     * Please ensure that is being called from the same thread for all ops
     *
     * @param videoSink
     * @return the corresponding VideoSinkHolder or a new one
     */
    @MainThread
    @Nullable
    private VideoSinkHolder getOrCreate(@Nullable VideoSink videoSink) {
        // A null sink yields null, which the public callers turn into false.
        if (null == videoSink)
            return null;

        for (VideoSinkHolder videoSinkHolder : videoSinkHolders) {
            if (videoSinkHolder.equals(videoSink))
                return videoSinkHolder;
        }

        // The holder keeps the media that is current at creation time.
        VideoSinkHolder holder = new VideoSinkHolder(media, videoSink);
        videoSinkHolders.add(holder);

        return holder;
    }

    /**
     * Set media to null and unsubscribe all already set sinks
     */
    @NoDocumentation
    void releaseMedia() {
        // Holders with a sink are cleared before the list is emptied and before the media is
        // stopped.
        for (VideoSinkHolder videoSinkHolder : videoSinkHolders) {
            if (videoSinkHolder.hasVideoSink())
                videoSinkHolder.clear();
        }

        // The next media starts with no holders. Holders built on the old media are dropped.
        videoSinkHolders.clear();

        if (null != media) {
            media.stop();
        }

        // From here on hasMedia is false and attach calls return false.
        media = null;
    }

    @NoDocumentation
    void createMedia(Context context,
                     String userId,
                     MediaEngine.StreamListener streamListener,
                     CameraVideoCapturer.CameraEventsHandler cameraListener,
                     boolean videoOn,
                     boolean useMic)
            throws MediaEngineException {
        // The crypto callback and the Audio 3D flag are read only at this point of creation.
        media = new MediaSDK(context, userId, streamListener, cameraListener, videoOn, useMic, mediaCryptoCallback);
        media.setAudio3D(isAudio3DEnabled);
    }
}
