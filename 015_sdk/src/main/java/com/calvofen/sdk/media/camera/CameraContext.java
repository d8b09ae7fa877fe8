package com.calvofen.sdk.media.camera;

import androidx.annotation.Nullable;

/**
 * The cameras of the device as the SDK chooses among them: which one video starts with (front by
 * default) and the names of the front and back cameras.
 */
public abstract class CameraContext {

    private boolean defaultCameraFront = true;

    public void setDefaultCameraFront(boolean isFront) {
        defaultCameraFront = isFront;
    }

    public boolean isDefaultFrontFacing() {
        return defaultCameraFront;
    }

    public abstract boolean isFrontFacing(@Nullable String cameraName);

    @Nullable
    public abstract String getFrontCameraName();

    @Nullable
    public abstract String getBackCameraName();
}
