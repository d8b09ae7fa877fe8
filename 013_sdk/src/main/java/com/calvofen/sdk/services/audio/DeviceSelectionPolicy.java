/*
 * Contract for choosing audio devices. It keeps a manual selection and a speaker-mode preference,
 * and it is fed updated device lists through updateMediaDevices. It answers whichDeviceToConnect,
 * where DefaultDeviceSelectionPolicy uses null to mean that no device should be connected.
 */
package com.calvofen.sdk.services.audio;

import androidx.annotation.NonNull;

import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.services.ConferenceService;

import java.util.List;

public interface DeviceSelectionPolicy {
    void setManuallySelectedDevice(MediaDevice device);

    MediaDevice getManuallySelectedDevice();

    void setDefaultSpeakerMode(boolean isSpeaker);

    boolean isDefaultSpeakerMode();

    boolean updateMediaDevices(List<MediaDevice> mediaDevices);

    Promise<MediaDevice> getInitialMediaDevice(@NonNull ConferenceService conferenceService,
                                                      @NonNull LocalAudio localAudio);

    MediaDevice whichDeviceToConnect(@NonNull List<MediaDevice> mediaDevices, boolean initialSetup);
}
