package com.calvofen.sdk.services.audio;

import androidx.annotation.NonNull;

import com.calvofen.android.media.capture.audio.AudioCaptureMode;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.LocalInputAudioCallback;
import com.calvofen.android.media.utils.ComfortNoiseLevel;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.media.audio.SoundManager;

import java.util.List;

/**
 * Local audio controls: capture settings, start and stop, device listing and connection.
 */
public interface LocalAudio {

    /**
     * Registers a {@link LocalInputAudioCallback}, which can be used to retrieve input audio raw frames or audio processed input data
     *
     * @param inputAudioCallback
     *          your implementation of callback override abstract method with name LocalInputAudioCallback.onInputAudioAvailable<br/>
     *
     * @return
     *          <ul>
     *              <li><b>true</b>, registration/setting was successful</li>
     *              <li><b>false</b>, registration/setting was unsuccessful</li>
     *          </ul>
     *
     * @see #unregisterLocalInputAudioCallback(LocalInputAudioCallback) to stop audio transfer<br/>
     */
    boolean registerLocalInputAudioCallback(LocalInputAudioCallback inputAudioCallback);

    /**
     * De-register for the callback
     *
     * @param inputAudioCallback
     *         your implementation of callback which  was implemented for {@link #registerLocalInputAudioCallback(LocalInputAudioCallback)}
     *
     * @return
     *          <ul>
     *              <li><b>true</b>, registration operation was successful</li>
     *              <li><b>false</b>, registration operation was unsuccessful</li>
     *          </ul>
     *
     * @see #registerLocalInputAudioCallback(LocalInputAudioCallback)
     */
    boolean unregisterLocalInputAudioCallback(LocalInputAudioCallback inputAudioCallback);

    /**
     * Gets audio capture mode, see {@link AudioCaptureMode}.
     *
     * @return the audio capture mode
     */
    @NonNull
    AudioCaptureMode getCaptureMode();

    /**
     * Sets audio capture mode, see {@link AudioCaptureMode}.
     *
     * @param captureMode the capture mode
     */
    void setCaptureMode(@NonNull AudioCaptureMode captureMode);

    /**
     * Gets comfort noise level, see {@link ComfortNoiseLevel}.
     *
     * @return the comfort noise level
     *
     * @throws MediaEngineException the media engine exception
     */
    @NonNull
    ComfortNoiseLevel getComfortNoiseLevel() throws MediaEngineException;

    /**
     * Sets comfort noise level, see {@link ComfortNoiseLevel}.
     *
     * @param comfortNoiseLevel the comfort noise level
     *
     * @throws MediaEngineException the media engine exception
     */
    void setComfortNoiseLevel(@NonNull ComfortNoiseLevel comfortNoiseLevel) throws MediaEngineException;

    /**
     * Open the audio input and output streams
     *
     * @return a promise that is resolved when the audio was started or error
     */
    @NonNull
    Promise<Boolean> start();

    /**
     * Stop the audio input and output streams
     *
     * @return a promise that is resolved when the audio was stopped or error
     */
    @NonNull
    Promise<Boolean> stop();

    /**
     * Return the corresponding SoundManager instance
     *
     * @return SoundManager instance
     */
    @NonNull
    SoundManager getSoundManager();

    /**
     * Register to get notify of device devices update.
     *
     * @param callback
     */
    boolean registerUpdateDevices(SoundManager.Call<List<MediaDevice>> callback);

    /**
     * Counterpart of registerUpdateDevices; pass the same callback instance that was registered.
     */
    void unregisterUpdateDevices(SoundManager.Call<List<MediaDevice>> callback);

    /**
     * Check if the MediaDevice can be used by the inner audio engine
     *
     * @param device
     * @return true if the MediaDevice can not be used
     */
    boolean isIncompatible(@NonNull MediaDevice device);

    /**
     * Devices currently known to the audio engine. DefaultDeviceSelectionPolicy makes its initial
     * choice from this list.
     */
    @NonNull
    Promise<List<MediaDevice>> enumerateDevices();

    /**
     * Tell the inner audio engine to connect to a new device
     *
     * @param device the device to connect to
     * @return a promise indicating whenever it was connection or not
     */
    @NonNull
    Promise<Boolean> connect(@NonNull MediaDevice device);

    /**
     * Tell the inner audio engine to disconnect to a device
     *
     * @param device the device to disconnect from
     * @return a promise indicating whenever it was disconnected or not
     */
    @NonNull
    Promise<Boolean> disconnect(@NonNull MediaDevice device);

    /**
     * Retrieve the speaker mode
     *
     * @return true if the default mode is speaker mode (it is preferable to use the speaker rather than the internal)
     */
    boolean isDefaultSpeakerMode();

    /**
     * Define which mode should be used for the default media calls: speakers or internal
     */
    void setDefaultSpeakerMode(boolean speakerMode);

    @NonNull
    Promise<MediaDevice> currentMediaDevice();

    /**
     * Connects the device chosen for the initial setup.
     */
    void connectInitialMediaDevice();
}
