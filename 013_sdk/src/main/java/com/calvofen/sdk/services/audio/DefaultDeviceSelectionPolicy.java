/*
 * Decides which audio device to route to from a manual selection, a speaker-mode preference and
 * the devices' connection states. updateMediaDevices runs each new list through a
 * DefaultDeviceListDispatcher that has no listener, only to learn whether anything changed. It
 * clears the manual selection once that device is disconnecting or disconnected.
 * whichDeviceToConnect prefers bluetooth, then a wired headset, then a speaker, and returns null
 * when nothing should be connected. getInitialMediaDevice applies it with initialSetup set to the
 * list from LocalAudio.enumerateDevices.
 */
package com.calvofen.sdk.services.audio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.audio2.devices.description.LastConnectionStateType;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.utils.AudioUtils;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.List;

public class DefaultDeviceSelectionPolicy implements DeviceSelectionPolicy {

    private static final CalvofenLogger Logger = new CalvofenLogger(DefaultDeviceSelectionPolicy.class.getSimpleName());
    @NonNull
    private final SoundManager soundManager;
    /**
     * Starts true; when true, EXTERNAL_SPEAKER rather than INTERNAL_SPEAKER is the preferred
     * default device type.
     */
    private boolean speakerMode;
    /**
     * While this is set, whichDeviceToConnect returns null outside initial setup, so the automatic
     * choice does not replace it.
     */
    @Nullable
    private MediaDevice manuallySelectedDevice;

    /**
     * Built with a null listener, so it serves only to diff lists and report whether they changed.
     */
    private DefaultDeviceListDispatcher listDispatcher;

    public DefaultDeviceSelectionPolicy(@NonNull SoundManager soundManager) {
        speakerMode = true;
        this.soundManager = soundManager;
        this.listDispatcher = new DefaultDeviceListDispatcher(null);
    }

    private boolean hasManuallySelectedDevice() {
        return null != manuallySelectedDevice;
    }

    @Override
    public void setManuallySelectedDevice(MediaDevice device) {
        this.manuallySelectedDevice = device;
    }

    @Override
    public MediaDevice getManuallySelectedDevice() {
        return manuallySelectedDevice;
    }

    @Override
    public void setDefaultSpeakerMode(boolean isSpeaker) {
        speakerMode = isSpeaker;
    }

    @Override
    public boolean isDefaultSpeakerMode() {
        return speakerMode;
    }

    @Override
    public boolean updateMediaDevices(List<MediaDevice> mediaDevices) {
        // The dispatcher snapshot is updated even when this returns false. An unchanged list
        // returns before the manual selection is rechecked.
        boolean changed = listDispatcher.dispatch(mediaDevices);

        if (!changed) return false;

        boolean clear_manually_selected_device = false;
        // A DISCONNECTED or DISCONNECTING value in either the platform state or the device's own
        // state clears the selection. The states are read from the stored MediaDevice object.
        if (hasManuallySelectedDevice()) {
            clear_manually_selected_device = ConnectionState.DISCONNECTED.equals(manuallySelectedDevice.platformConnectionState());
            clear_manually_selected_device |= ConnectionState.DISCONNECTING.equals(manuallySelectedDevice.platformConnectionState());
            clear_manually_selected_device |= ConnectionState.DISCONNECTED.equals(manuallySelectedDevice.connectionState());
            clear_manually_selected_device |= ConnectionState.DISCONNECTING.equals(manuallySelectedDevice.connectionState());
        }

        if (clear_manually_selected_device) {
            Logger.d("Manually selected device disconnected clearing " + manuallySelectedDevice);
            manuallySelectedDevice = null;
        }

        // Returns true whenever the dispatcher saw a change, whether or not the selection was
        // cleared.
        return true;
    }

    @Override
    public MediaDevice whichDeviceToConnect(@NonNull List<MediaDevice> mediaDevices, boolean initialSetup) {
        // Outside initial setup a manual selection wins, and null tells the caller to connect
        // nothing.
        if (!initialSetup && hasManuallySelectedDevice()) return null;

        boolean something_connecting = false;
        MediaDevice current = null;
        MediaDevice deviceToConnect = null;
        // Any CONNECTING device sets the flag. The last CONNECTED device that is not NORMAL_MEDIA
        // becomes current.
        for (MediaDevice device : mediaDevices) {
            switch (device.connectionState()) {
                case CONNECTING:
                    something_connecting = true;
                    break;
                case CONNECTED:
                    if (!DeviceType.NORMAL_MEDIA.equals(device.deviceType())) {
                        //if not a useless device
                        current = device;
                    }
                    break;
                case DISCONNECTING:
                case DISCONNECTED:
                case ERROR:
                default:
                    break;
            }
        }

        // A device the platform reports as DISCONNECTED is not treated as current, even if its own
        // state says CONNECTED.
        if (null != current && ConnectionState.DISCONNECTED.equals(current.platformConnectionState())) {
            current = null;
        }

        Logger.d("current ? " + current + " hasConnecting ? " + something_connecting);
        // While any device is connecting, no choice is made and null is returned.
        if (something_connecting) {
            Logger.d("has connecting in progress");
            return null;
        }

        // With no current device the type falls back to INTERNAL_SPEAKER, which lets a headset
        // candidate be picked below.
        DeviceType type = Opt.of(current).then(MediaDevice::deviceType).or(DeviceType.INTERNAL_SPEAKER);
        List<MediaDevice> bluetooths = AudioUtils.ofType(soundManager, mediaDevices, DeviceType.BLUETOOTH);
        List<MediaDevice> wireds = AudioUtils.ofType(soundManager, mediaDevices, DeviceType.WIRED_HEADSET);
        List<MediaDevice> externalSpeaker =
                AudioUtils.ofType(soundManager, mediaDevices, DeviceType.EXTERNAL_SPEAKER);
        List<MediaDevice> internalSpeaker =
                AudioUtils.ofType(soundManager, mediaDevices, DeviceType.INTERNAL_SPEAKER);

        DeviceType preferDevice = isDefaultSpeakerMode() ? DeviceType.EXTERNAL_SPEAKER : DeviceType.INTERNAL_SPEAKER;
        // The default is the first device of the preferred speaker type, else the first
        // INTERNAL_SPEAKER; it stays null when neither is listed.
        MediaDevice defaultDevice = Map.find(mediaDevices,
                mediaDevice -> preferDevice.equals(mediaDevice.deviceType()));
        if (null == defaultDevice)
            defaultDevice = Map.find(mediaDevices,
                    mediaDevice -> DeviceType.INTERNAL_SPEAKER.equals(mediaDevice.deviceType()));

        boolean isDefaultWithBluetooth = DeviceType.BLUETOOTH.equals(
                Opt.of(defaultDevice).then(MediaDevice::deviceType).orNull());
        boolean isDefaultWithWired = DeviceType.WIRED_HEADSET.equals(
                Opt.of(defaultDevice).then(MediaDevice::deviceType).orNull());
        boolean isDefaultWithInternal = DeviceType.INTERNAL_SPEAKER.equals(
                Opt.of(defaultDevice).then(MediaDevice::deviceType).orNull());

        MediaDevice bluetooth = null;
        // Keeps the last qualifying bluetooth device. Outside initial setup only one that is
        // DISCONNECTED with a PROGRAMMATIC lastConnectionStateType qualifies.
        for (MediaDevice device : bluetooths) {
            if (initialSetup || (ConnectionState.DISCONNECTED.equals(device.connectionState()) && LastConnectionStateType.PROGRAMMATIC.equals(device.lastConnectionStateType()))) {
                bluetooth = device;
            }
        }

        // A current bluetooth or wired headset blocks both branches; otherwise a qualifying
        // bluetooth comes before the first wired headset. Example: current internal speaker, one
        // wired headset and no qualifying bluetooth picks that wired headset.
        if (!(DeviceType.BLUETOOTH.equals(type) || DeviceType.WIRED_HEADSET.equals(type))
                && null != bluetooth) {
            if (!isDefaultWithBluetooth) {
                deviceToConnect = bluetooth;
            }
        } else if (!(DeviceType.BLUETOOTH.equals(type)
                || DeviceType.WIRED_HEADSET.equals(type))
                && !wireds.isEmpty()) {
            if (!isDefaultWithBluetooth && !isDefaultWithWired) {
                deviceToConnect = wireds.get(0);
            }
        }

        // Speakers are considered only when no headset was picked, a default device exists and
        // nothing is current.
        if (null == deviceToConnect && null != defaultDevice) {
            Logger.d("connecting to a default device ? ");
            //can we connect to anything else ?
            if (null != current) {
                //we can not make sure the current device is the default internal
                //only going back to default input will allow us to go back to internal
                Logger.d("have a current device");
            } else {
                // Example: with speaker mode on and an external speaker listed, the default is
                // external, so the first external speaker is picked. Otherwise the first internal
                // speaker is picked, if any.
                if (!isDefaultWithInternal && !externalSpeaker.isEmpty()) {
                    //is external ? external speaker is connected ? if so we can connect to it
                    Logger.d("connecting to external speaker");
                    deviceToConnect = externalSpeaker.get(0);
                } else if (!internalSpeaker.isEmpty()) {
                    Logger.d("connecting to internal speaker");
                    deviceToConnect = internalSpeaker.get(0);
                }
            }
        }

        return deviceToConnect;
    }

    @Override
    public Promise<MediaDevice> getInitialMediaDevice(@NonNull ConferenceService conferenceService,
                                                      @NonNull LocalAudio localAudio) {
        // A failed enumeration prints the stack trace and rejects. A successful one resolves with
        // the choice, which may be null.
        return new Promise<>((PromiseSolver<MediaDevice>) solver -> localAudio.enumerateDevices().then(list -> {
            MediaDevice deviceToConnect = whichDeviceToConnect(list, true);
            solver.resolve(deviceToConnect);
        }).error(error -> {
            error.printStackTrace();
            solver.reject(error);
        }));
    }

}
