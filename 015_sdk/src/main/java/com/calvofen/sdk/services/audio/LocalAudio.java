/*
 * Declares the contract for audio on the local device: capturing and previewing input, hooking a
 * processor or callbacks into that input, tuning capture mode and comfort noise, and choosing
 * which MediaDevice is used. Slow operations such as start, stop, device enumeration and
 * connection return a Promise instead of blocking, while setters and registrations return at once.
 */
package com.calvofen.sdk.services.audio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.capture.audio.AudioCaptureMode;
import com.calvofen.android.media.capture.audio.preview.AudioPreview;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.LocalInputAudioCallback;
import com.calvofen.android.media.stream.LocalInputAudioProcessor;
import com.calvofen.android.media.utils.ComfortNoiseLevel;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.media.audio.SoundManager;

import java.util.List;

public interface LocalAudio {

    @NonNull
    AudioPreview preview();

    void setLocalInputAudioProcessor(@Nullable LocalInputAudioProcessor localInputAudioProcessor);

    /**
     * Pass the same callback instance to unregisterLocalInputAudioCallback to remove it; both
     * methods report their outcome as a boolean.
     */
    boolean registerLocalInputAudioCallback(LocalInputAudioCallback localInputAudioCallback);

    boolean unregisterLocalInputAudioCallback(LocalInputAudioCallback localInputAudioCallback);

    @NonNull
    AudioCaptureMode getCaptureMode();

    void setCaptureMode(@NonNull AudioCaptureMode mode);

    /**
     * Reading and writing the comfort noise level both throw the checked MediaEngineException, so
     * even the getter needs a try/catch or a throws clause.
     */
    @NonNull
    ComfortNoiseLevel getComfortNoiseLevel() throws MediaEngineException;

    void setComfortNoiseLevel(@NonNull ComfortNoiseLevel comfortNoiseLevel) throws MediaEngineException;

    @NonNull
    Promise<Boolean> start();

    /***
     * Stops the local audio
     *
     * @see #start()
     *
     * @return whether the stop has been successful.
     */
    @NonNull
    Promise<Boolean> stop();

    @NonNull
    SoundManager getSoundManager();

    boolean registerUpdateDevices(SoundManager.Call<List<MediaDevice>> callback);

    /**
     * Unlike registerUpdateDevices, which returns a boolean, this returns nothing, so removal
     * cannot be checked from its result.
     */
    void unregisterUpdateDevices(SoundManager.Call<List<MediaDevice>> callback);

    boolean isIncompatible(@NonNull MediaDevice device);

    @NonNull
    Promise<List<MediaDevice>> enumerateDevices();

    @NonNull
    Promise<Boolean> connect(@NonNull MediaDevice device);

    @NonNull
    Promise<Boolean> disconnect(@NonNull MediaDevice device);

    boolean isDefaultSpeakerMode();

    void setDefaultSpeakerMode(boolean speaker);

    @NonNull
    Promise<MediaDevice> currentMediaDevice();

    /**
     * Returns void rather than a Promise, so a caller gets no completion or failure signal from
     * this call.
     */
    void connectInitialMediaDevice();
}
