/*
 * Compares each new device list with a snapshot of the previous one and reports the differences to
 * an optional DeviceListDispatcher. dispatch matches devices by id to find additions and removals.
 * It uses filterDevicesWhichAreNowInANewState to find devices that moved into DISCONNECTED or
 * CONNECTED. At the end of every call the snapshot is replaced by MediaDeviceInfo copies of the
 * new list, so changes are measured against the immediately preceding call.
 */
package com.calvofen.sdk.services.audio;

import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.utils.Map;

import java.util.List;

public class DefaultDeviceListDispatcher {

    private static final CalvofenLogger Logger = new CalvofenLogger(DefaultDeviceListDispatcher.class.getSimpleName());
    /**
     * May be null; each callback site checks it first, and the diffing and return value work the
     * same without it.
     */
    private DeviceListDispatcher dispatcher;
    /**
     * Null until the first dispatch, which is how the first call is told apart.
     */
    private List<MediaDeviceInfo> lastMediaDevices;

    public DefaultDeviceListDispatcher(DeviceListDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Returns true when devices were added, removed or disconnected. A device that only became
     * CONNECTED is reported but does not set the result. Example: previous [A DISCONNECTED], new
     * [A CONNECTED] calls onDeviceConnected(A) and returns false.
     */
    public boolean dispatch(List<MediaDevice> mediaDevices) {
        boolean something_changed = false;
        if (null != lastMediaDevices) {
            // A device counts as new when no snapshot entry shares its id; a null result from
            // Map.find is read as no match.
            List<MediaDevice> newDevice = Map.filter(mediaDevices,
                    mediaDevice -> null == Map.find(lastMediaDevices, info -> info.id().equals(mediaDevice.id())));

            List<MediaDeviceInfo> addedDevices = Map.map(newDevice, mediaDevice -> {
                MediaDeviceInfo dev = new MediaDeviceInfo(mediaDevice);
                Logger.i("ADDED DEVICES: " + dev);
                if (null != dispatcher) dispatcher.onDeviceAdded(dev.mediaDevice());
                return dev;
            });

            // defaultDevice holds snapshot entries whose id is missing from the new list. Their
            // callback receives the MediaDevice kept in the snapshot.
            List<MediaDeviceInfo> defaultDevice = Map.filter(lastMediaDevices,
                    info -> null == Map.find(mediaDevices, mediaDevice -> mediaDevice.id().equals(info.id())));
            List<MediaDeviceInfo> removedDevices = Map.map(defaultDevice,
                    info -> {
                        Logger.i("REMOVED DEVICES: " + info);
                        if (null != dispatcher) dispatcher.onDeviceRemoved(info.mediaDevice());
                        return info;
                    });

            List<MediaDeviceInfo> disconnectedDevices = Map.map(filterDevicesWhichAreNowInANewState(mediaDevices, lastMediaDevices, ConnectionState.DISCONNECTED),
                    newMediaDevice -> {
                        MediaDeviceInfo dev = new MediaDeviceInfo(newMediaDevice);
                        Logger.i("DISCONNECTED DEVICES: " + dev);
                        if (null != dispatcher)
                            dispatcher.onDeviceDisconnected(dev.mediaDevice());
                        return dev;
                    });

            // The result is discarded; this map call runs only for its logging and callbacks.
            Map.map(filterDevicesWhichAreNowInANewState(mediaDevices, lastMediaDevices, ConnectionState.CONNECTED), newMediaDevice -> {
                MediaDeviceInfo dev = new MediaDeviceInfo(newMediaDevice);
                Logger.i("CONNECTED DEVICES: " + dev);
                if (null != dispatcher) dispatcher.onDeviceConnected(dev.mediaDevice());
                return dev;
            });

            something_changed = !addedDevices.isEmpty() || !removedDevices.isEmpty() || !disconnectedDevices.isEmpty();
        } else {
            // On the first call every device is reported as added, and the result is true even for
            // an empty list.
            something_changed = true;
            for (MediaDevice newMediaDevice : mediaDevices) {
                Logger.i("ADDED DEVICES: " + newMediaDevice.toString());
                if (null != dispatcher) dispatcher.onDeviceAdded(newMediaDevice);
            }
        }

        // MediaDeviceInfo captures each device's state values now, so the next call compares
        // against these values.
        lastMediaDevices = Map.map(mediaDevices, MediaDeviceInfo::new);

        return something_changed;
    }

    /**
     * Keeps devices present in both lists whose current state equals newConnectionState while
     * their snapshot state differed. New devices have no old entry, are excluded here, and are
     * reported only as added. Example: old DISCONNECTING, new DISCONNECTED matches for
     * DISCONNECTED.
     */
    List<MediaDevice> filterDevicesWhichAreNowInANewState(List<MediaDevice> mediaDevices,
                                                          List<MediaDeviceInfo> lastMediaDevices,
                                                          ConnectionState newConnectionState) {
        return Map.filter(mediaDevices,
                inNewList -> {
                    MediaDeviceInfo oldDevice = Map.find(lastMediaDevices,
                            info -> info.id().equals(inNewList.id()));

                    if (null == oldDevice) return false;

                    return newConnectionState == inNewList.connectionState() &&
                            newConnectionState != oldDevice.connectionState();
                });
    }
}
