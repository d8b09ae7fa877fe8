package com.calvofen.sdk.media.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.audio.focus.AudioFocusManagerAsync;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.MediaDeviceManager;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.utils.AudioType;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio side of the device: output routes (through the device manager), the audio focus, and
 * the sounds the SDK plays (one file per sound type and sound mode, the mode being the Android
 * stream type it plays on).
 */
public class SoundManager {

    /**
     * Receives a value each time it changes (here, the device list).
     */
    public interface Call<T> {
        void apply(T value);
    }

    private static final int DEFAULT_SOUND_MODE = AudioManager.STREAM_VOICE_CALL;

    @NonNull
    private final CalvofenLogger logger = new CalvofenLogger(SoundManager.class.getSimpleName());

    @NonNull
    private final MediaDeviceManager mediaDeviceManager;

    @NonNull
    private final AudioFocusManagerAsync audioFocusManager;

    @NonNull
    private final List<Call<List<MediaDevice>>> updateDevicesCallbacks = new CopyOnWriteArrayList<>();

    @NonNull
    private final HashMap<String, String> sounds = new HashMap<>();

    @NonNull
    private final HashMap<String, MediaPlayer> players = new HashMap<>();

    private boolean enabled = true;

    public SoundManager(@NonNull Context context) {
        mediaDeviceManager = new MediaDeviceManager(context);
        audioFocusManager = new AudioFocusManagerAsync(context);
        mediaDeviceManager.register(this::dispatchDevices);
    }

    /**
     * Returns false when the callback was already registered.
     */
    public boolean registerUpdateDevices(@NonNull Call<List<MediaDevice>> callback) {
        if (updateDevicesCallbacks.contains(callback)) return false;
        updateDevicesCallbacks.add(callback);
        return true;
    }

    public void unregisterUpdateDevices(@NonNull Call<List<MediaDevice>> callback) {
        updateDevicesCallbacks.remove(callback);
    }

    /**
     * The plain media output can't carry a conference.
     */
    public boolean isIncompatible(@NonNull MediaDevice device) {
        return DeviceType.NORMAL_MEDIA.equals(device.deviceType());
    }

    @NonNull
    public Promise<List<MediaDevice>> enumerateDevices() {
        return Promise.resolve(mediaDeviceManager.enumerateDevices());
    }

    /**
     * Resolves false when the device can't be routed to (unknown or not offered by the platform).
     */
    @NonNull
    public Promise<Boolean> connect(@NonNull MediaDevice device) {
        return Promise.resolve(mediaDeviceManager.connect(device));
    }

    /**
     * Resolves false when the device was not the connected one.
     */
    @NonNull
    public Promise<Boolean> disconnect(@NonNull MediaDevice device) {
        return Promise.resolve(mediaDeviceManager.disconnect(device));
    }

    /**
     * Resolves with the connected device, null when none is.
     */
    @NonNull
    public Promise<MediaDevice> current() {
        return Promise.resolve(mediaDeviceManager.current());
    }

    @NonNull
    public AudioRoute currentRoute() {
        return AudioRoute.from(mediaDeviceManager.current());
    }

    /**
     * Reads the devices again and hands the list to the registered callbacks, so that the route
     * can be chosen again.
     */
    public void checkOutputRoute() {
        dispatchDevices(mediaDeviceManager.enumerateDevices());
    }

    public boolean requestAudioFocus() {
        return audioFocusManager.requestAudioFocus();
    }

    public void abandonAudioFocusRequest() {
        audioFocusManager.abandonAudioFocus();
    }

    public boolean setSound(@NonNull AudioType type, @NonNull String soundFilePath) {
        return setSound(type, soundFilePath, DEFAULT_SOUND_MODE);
    }

    /**
     * Sets the file played for the type on the stream soundMode; replaces the previous one.
     */
    public boolean setSound(@NonNull AudioType type, @NonNull String soundFilePath, int soundMode) {
        stopSoundType(type, soundMode);
        sounds.put(key(type, soundMode), soundFilePath);
        return true;
    }

    public void playSoundType(@NonNull AudioType type) {
        playSoundType(type, DEFAULT_SOUND_MODE);
    }

    /**
     * Plays the file set for the type and mode, looping, unless sounds are disabled, no file was
     * set or it is already playing.
     */
    public void playSoundType(@NonNull AudioType type, int soundMode) {
        String key = key(type, soundMode);
        String path = sounds.get(key);
        if (!enabled || null == path || players.containsKey(key)) return;

        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(soundMode).build());
            player.setDataSource(path);
            player.setLooping(true);
            player.prepare();
            player.start();
            players.put(key, player);
        } catch (Exception e) {
            logger.e("playSoundType: can't play " + path, e);
            player.release();
        }
    }

    public void stopSoundType(@NonNull AudioType type) {
        stopSoundType(type, DEFAULT_SOUND_MODE);
    }

    public void stopSoundType(@NonNull AudioType type, int soundMode) {
        release(players.remove(key(type, soundMode)));
    }

    /**
     * Stops every sound playing.
     */
    public void stop() {
        for (MediaPlayer player : players.values()) release(player);
        players.clear();
    }

    public void enable() {
        enabled = true;
    }

    /**
     * Later play requests are ignored until enable(); sounds already playing go on.
     */
    public void disable() {
        enabled = false;
    }

    private void dispatchDevices(@NonNull List<MediaDevice> devices) {
        for (Call<List<MediaDevice>> callback : updateDevicesCallbacks) {
            try {
                callback.apply(devices);
            } catch (Exception e) {
                logger.e("dispatchDevices: callback failed", e);
            }
        }
    }

    private void release(@Nullable MediaPlayer player) {
        if (null == player) return;
        try {
            player.stop();
        } catch (IllegalStateException e) {
            logger.d("release: player was not started");
        }
        player.release();
    }

    @NonNull
    private static String key(@NonNull AudioType type, int soundMode) {
        return type.name() + ":" + soundMode;
    }
}
