/*
 * Builds a JSON object of audio and camera device changes for telemetry, adding each kind only
 * when it differs from what the previous call reported. The audio route derived from the given
 * media device and the camera label derived from the current capturer name are compared with the
 * values stored by the last call. Unchanged entries are left out, so a call where nothing changed
 * returns an empty object. The stored values persist across calls, which makes the result depend
 * on call order.
 */
package com.calvofen.sdk.services.telemetry.device;

import android.os.Build;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.camera.CameraCapturerProvider;
import com.calvofen.sdk.media.camera.CameraContext;

public class MediaDevicesInfo {
    /**
     * Every entry carries this same groupId, built once from manufacturer, model, device codename
     * and SDK level.
     */
    private static final String HARDWARE_NAME = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ") " + "android " + Build.VERSION.SDK_INT;

    @NonNull
    private final CameraContext cameraContext;
    @NonNull
    private final CameraCapturerProvider cameraCapturerProvider;

    /**
     * Both start null, so the first call always adds videoInput and the first non-null audio route
     * is always reported.
     */
    private AudioRoute previousAudioRoute = null;
    private String previousCameraDevice = null;

    public MediaDevicesInfo(@NonNull CameraContext cameraContext, @NonNull CameraCapturerProvider cameraCapturerProvider) {
        this.cameraContext = cameraContext;
        this.cameraCapturerProvider = cameraCapturerProvider;
    }

    public JsonObject getDevicesInfo(MediaDevice currentMediaDevice) {
        JsonObject devices = new JsonObject();

        if (currentMediaDevice != null) {
            AudioRoute currentAudioRoute = AudioRoute.from(currentMediaDevice);

            // A null currentMediaDevice skips this block and leaves previousAudioRoute unchanged;
            // input and output then get the same label because both come from the one route.
            if (currentAudioRoute != previousAudioRoute) {
                JsonObject audioInput = new JsonObject();
                JsonObject audioOutput = new JsonObject();

                audioInput.addProperty("groupId", HARDWARE_NAME);
                audioInput.addProperty("label", currentAudioRoute.name());

                audioOutput.addProperty("groupId", HARDWARE_NAME);
                audioOutput.addProperty("label", currentAudioRoute.name());

                devices.add("audioInput", audioInput);
                devices.add("audioOutput", audioOutput);

                previousAudioRoute = currentAudioRoute;
            }
        }

        // The capturer name must be non-null, since isEmpty is called on it; an empty name means
        // no camera and keeps the off label.
        final String capturerName = cameraCapturerProvider.getCurrentCapturerName();
        String currentCameraName = "Camera turn off";
        if (!capturerName.isEmpty()) {
            currentCameraName = cameraContext.isFrontFacing(capturerName) ? "Front facing camera: " + capturerName :
                    "Back facing camera: " + capturerName;
        }

        // String equality means a switch between front, back or off reports again; e.g. going from
        // off to a front camera named 1 adds videoInput once, and the next call with that camera
        // adds nothing.
        if (!currentCameraName.equals(previousCameraDevice)) {
            final JsonObject videoInput = new JsonObject();

            videoInput.addProperty("groupId", HARDWARE_NAME);
            videoInput.addProperty("label", currentCameraName);

            devices.add("videoInput", videoInput);

            previousCameraDevice = currentCameraName;
        }

        return devices;
    }
}
