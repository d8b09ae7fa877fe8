/*
 * Owns the optional MediaSDK instance and the camera enumerator, and tracks which video sinks show
 * which media streams. createMedia builds the MediaSDK from the crypto callback and 3D audio flag
 * stored beforehand, so setCryptoCallback has to run first to take effect. setAudio3DEnabled
 * applies both to the current media and to media created later. Attach and unattach go through
 * VideoSinkHolder wrappers, so repeated calls for the same sink and stream reach the engine once.
 * releaseMedia detaches every tracked sink, stops the engine and drops the reference.
 */
package com.calvofen.sdk.core.services;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineException;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.android.media.stats.LocalStats;
import com.calvofen.sdk.core.AbstractCalvofenService;
import com.calvofen.sdk.core.CalvofenSdkTemplate;
import com.calvofen.sdk.core.services.holder.ServiceProviderHolder;
import com.calvofen.sdk.core.services.media.VideoSinkHolder;
import com.calvofen.sdk.events.error.CameraSwitchErrorEvent;
import com.calvofen.sdk.events.success.CameraSwitchSuccessEvent;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.camera.CameraEnumeratorLollipopWrapper;
import com.calvofen.sdk.media.camera.CameraEnumeratorPreLollipopWrapper;
import com.calvofen.sdk.media.camera.CameraInformationProvider;
import com.calvofen.sdk.utils.Validate;
import com.calvofen.sdk.utils.annotate;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBaseMethods;
import org.webrtc.VideoSink;

@annotate
public class MediaService extends AbstractCalvofenService {

    private MediaSDK media;
    private CameraInformationProvider enumerator;
    private AbstractNativeMediaCryptoCallback mediaCryptoCallback;
    private boolean isAudio3DEnabled;

    public MediaService(@NonNull CalvofenSdkTemplate instance) {
        super(instance, ServiceProviderHolder.DEFAULT);
        // API level 21 and above get the Lollipop enumerator wrapper, older devices the
        // pre-Lollipop one; in both cases the front camera is preferred at start.
        if (Build.VERSION.SDK_INT >= 21) {
            enumerator = new CameraEnumeratorLollipopWrapper(instance.getApplicationContext());
        } else {
            enumerator = new CameraEnumeratorPreLollipopWrapper(instance.getApplicationContext());
        }
        enumerator.setDefaultCameraFront(true);
        isAudio3DEnabled = false;
    }

    public boolean hasMedia() {
        return null != media;
    }

    public MediaSDK getMedia() {
        return media;
    }

    @Deprecated
    @Nullable
    public LocalStats getLocalStats(@NonNull String peer) {
        if (null == peer) return null;

        // The field is read once into a local, so the null check and the call below use the same
        // instance.
        MediaSDK media = getMedia();

        if (null != media) {
            return media.getLocalStats(peer);
        } else return null;
    }

    public void releaseMedia() {

        // Each holder still bound to a sink is unattached from its stream before the engine stops;
        // the list is then emptied, so a later createMedia starts with no tracked sinks.
        for (VideoSinkHolder videoSinkHolder : videoSinkHolders) {
            final MediaStream mediaStream = videoSinkHolder.getMediaStream();

            if (videoSinkHolder.hasVideoSink()) {
                media.unattachMediaStream(videoSinkHolder, mediaStream);
            }
        }

        videoSinkHolders.clear();

        if (null != media) {
            media.stop();
        }

        media = null;
    }

    /**
     * The copy-on-write list lets releaseMedia iterate over a snapshot while other calls add
     * holders.
     */
    private CopyOnWriteArrayList<VideoSinkHolder> videoSinkHolders = new CopyOnWriteArrayList();

    public void createMedia(Context context, String mUserId, MediaEngine.StreamListener streamListener,
                            CameraVideoCapturer.CameraEventsHandler cameraEventListener,
                            boolean activeVideo, boolean useMic) throws MediaEngineException {

        // Uses the crypto callback last stored by setCryptoCallback, possibly null, then reapplies
        // the remembered 3D audio flag to the new engine.
        media = new MediaSDK(context, mUserId,
                streamListener, cameraEventListener,
                activeVideo, useMic, mediaCryptoCallback);
        media.setAudio3D(isAudio3DEnabled);
    }

    public EglBaseMethods.Context getEglContext() {
        if (null != media) {
            return media.getEglBase().getEglBaseContext();
        }
        return null;
    }

    /**
     * Set the callback used for media encryption & decryption
     */
    public void setCryptoCallback(@Nullable AbstractNativeMediaCryptoCallback cryptoCallback) {
        mediaCryptoCallback = cryptoCallback;
    }

    public boolean attachMediaStream(@NonNull MediaStream stream, @NonNull VideoSink videoSink) {
        // A local copy keeps the null check and the engine call on the same instance even if
        // releaseMedia nulls the field in between.
        MediaEngine media = this.media;

        if (null == media) {
            return false;
        }
        VideoSinkHolder holder = getOrCreate(videoSink);

        // The engine attach is skipped when the holder already points at this stream, so calling
        // twice with the same pair attaches once and returns true both times.
        if (!holder.isAttachedTo(stream)) {
            holder.setAttached(stream);
            media.attachMediaStream(holder, stream);
        }

        return true;
    }

    public boolean unAttachMediaStream(@NonNull MediaStream stream, @NonNull VideoSink videoSink) {
        MediaEngine media = this.media;

        if (null == media) {
            return false;
        }

        // getOrCreate registers a holder for this sink here even when nothing was attached to it
        // before.
        VideoSinkHolder holder = getOrCreate(videoSink);

        // Only unattaches when the sink's current stream is this one; a sink bound to another
        // stream is left untouched, yet the method still returns true.
        if (holder.isAttachedTo(stream)) {
            holder.unattach();
            media.unattachMediaStream(holder, stream);
        }
        return true;
    }


    public boolean isAudio3DEnabled() {
        return isAudio3DEnabled;
    }

    public boolean setAudio3DEnabled(boolean enabled) {
        // The flag is stored regardless, so a later createMedia applies it; the result is false
        // without media, otherwise what MediaSDK reports.
        isAudio3DEnabled = enabled;
        if(null != media){
            return media.setAudio3D(enabled);
        }
        return false;
    }

    @NonNull
    public Promise<Boolean> switchCamera() {
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull Solver<Boolean> solver) {
                Validate.notNull(getMedia(), "media");
                // On success the preferred-facing flag follows the camera actually selected; on
                // error the promise resolves false instead of rejecting, and both outcomes are
                // also posted on the event bus.
                getMedia().switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        getCameraInformationProvider().setDefaultCameraFront(isFrontCamera);

                        getEventBus().post(new CameraSwitchSuccessEvent(isFrontCamera));

                        solver.resolve(true);
                    }

                    @Override
                    public void onCameraSwitchError(String s) {
                        getEventBus().post(new CameraSwitchErrorEvent(s));

                        solver.resolve(false);
                    }
                });
            }
        });
    }

    @NonNull
    public CameraInformationProvider getCameraInformationProvider() {
        return enumerator;
    }

    private VideoSinkHolder getOrCreate(@NonNull VideoSink videoSink) {
        // The fresh wrapper is used only as a search key: indexOf compares with equals, so an
        // existing holder for an equal sink is returned and the fresh one is discarded, otherwise
        // the fresh one is stored and returned.
        VideoSinkHolder sink = new VideoSinkHolder(videoSink);

        int index = videoSinkHolders.indexOf(sink);

        if (0 > index) {
            videoSinkHolders.add(sink);
            return sink;
        } else {
            return videoSinkHolders.get(index);
        }
    }
}
