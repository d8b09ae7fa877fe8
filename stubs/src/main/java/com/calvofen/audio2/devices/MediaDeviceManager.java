// Stand-in for the maker's audio device manager: the list of audio output routes the platform offers (earpiece
// and loudspeaker, plus wired and Bluetooth headsets the AudioManager reports) and the selection of one of them.
package com.calvofen.audio2.devices;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.audio2.devices.description.LastConnectionStateType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaDeviceManager {

    public interface Listener {
        void onDevicesChanged(List<MediaDevice> devices);
    }

    private final AudioManager audioManager;
    private final Map<String, MediaDevice> devices = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public MediaDeviceManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        devices.put("internal_speaker", new MediaDevice("internal_speaker", "Phone", DeviceType.INTERNAL_SPEAKER));
        devices.put("external_speaker", new MediaDevice("external_speaker", "Speaker", DeviceType.EXTERNAL_SPEAKER));
        audioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                dispatch();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                dispatch();
            }
        }, new Handler(Looper.getMainLooper()));
    }

    public void register(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Headsets come and go with the platform; the earpiece and loudspeaker are always there.
     */
    public synchronized List<MediaDevice> enumerateDevices() {
        boolean wired = false;
        List<String> bluetooth = new ArrayList<>();
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    wired = true;
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    String name = String.valueOf(info.getProductName());
                    if (!bluetooth.contains(name)) bluetooth.add(name);
                    break;
                default:
                    break;
            }
        }

        present("wired_headset", "Headset", DeviceType.WIRED_HEADSET, wired);
        for (MediaDevice device : new ArrayList<>(devices.values())) {
            if (DeviceType.BLUETOOTH.equals(device.deviceType()) && !bluetooth.contains(device.name()))
                present(device.id(), device.name(), DeviceType.BLUETOOTH, false);
        }
        for (String name : bluetooth) present("bluetooth_" + name, name, DeviceType.BLUETOOTH, true);

        return new ArrayList<>(devices.values());
    }

    /**
     * Routes the audio to the device; the one routed before is disconnected.
     *
     * @return false when the device is not (or no longer) offered by the platform
     */
    public synchronized boolean connect(MediaDevice device) {
        enumerateDevices();
        MediaDevice target = null == device ? null : devices.get(device.id());
        if (null == target || !ConnectionState.CONNECTED.equals(target.platformConnectionState())) return false;

        for (MediaDevice other : devices.values()) {
            if (other != target && ConnectionState.CONNECTED.equals(other.connectionState()))
                other.connectionState(ConnectionState.DISCONNECTED, LastConnectionStateType.PROGRAMMATIC);
        }
        route(target.deviceType());
        target.connectionState(ConnectionState.CONNECTED, LastConnectionStateType.PROGRAMMATIC);
        dispatch();
        return true;
    }

    /**
     * @return false when the device is not routed
     */
    public synchronized boolean disconnect(MediaDevice device) {
        MediaDevice target = null == device ? null : devices.get(device.id());
        if (null == target || !ConnectionState.CONNECTED.equals(target.connectionState())) return false;

        target.connectionState(ConnectionState.DISCONNECTED, LastConnectionStateType.PROGRAMMATIC);
        route(DeviceType.INTERNAL_SPEAKER);
        dispatch();
        return true;
    }

    public synchronized MediaDevice current() {
        for (MediaDevice device : devices.values()) {
            if (ConnectionState.CONNECTED.equals(device.connectionState())) return device;
        }
        return null;
    }

    private void present(String id, String name, DeviceType type, boolean present) {
        MediaDevice device = devices.get(id);
        if (present) {
            if (null == device) devices.put(id, new MediaDevice(id, name, type));
            else device.platformConnectionState(ConnectionState.CONNECTED);
        } else if (null != device && ConnectionState.CONNECTED.equals(device.platformConnectionState())) {
            device.platformConnectionState(ConnectionState.DISCONNECTED);
            if (ConnectionState.CONNECTED.equals(device.connectionState())) {
                device.connectionState(ConnectionState.DISCONNECTED, LastConnectionStateType.PLATFORM);
                route(DeviceType.INTERNAL_SPEAKER);
            }
        }
    }

    private void route(DeviceType type) {
        audioManager.setSpeakerphoneOn(DeviceType.EXTERNAL_SPEAKER.equals(type));
        if (DeviceType.BLUETOOTH.equals(type)) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    private void dispatch() {
        List<MediaDevice> list = enumerateDevices();
        for (Listener listener : listeners) listener.onDevicesChanged(list);
    }
}
