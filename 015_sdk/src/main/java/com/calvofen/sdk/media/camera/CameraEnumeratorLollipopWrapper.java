/*
 * Answers CameraContext's questions through a Camera2Enumerator, which supplies the front and back
 * camera names and the facing test. The default-camera flag stays in CameraContext.
 */
package com.calvofen.sdk.media.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * CameraContext on the Camera2 API (Lollipop and later).
 */
public class CameraEnumeratorLollipopWrapper extends CameraContext {

    @NonNull
    private final Camera2Enumerator enumerator;

    public CameraEnumeratorLollipopWrapper(@NonNull Context context) {
        enumerator = new Camera2Enumerator(context);
    }

    @Override
    public boolean isFrontFacing(@Nullable String cameraName) {
        // A null name gives false without asking the enumerator.
        return null != cameraName && enumerator.isFrontFacing(cameraName);
    }

    @Nullable
    @Override
    public String getFrontCameraName() {
        // Null is passed through when the enumerator finds no front camera, as the Nullable
        // contract allows.
        return enumerator.getNameOfFrontFacingDevice();
    }

    @Nullable
    @Override
    public String getBackCameraName() {
        return enumerator.getNameOfBackFacingDevice();
    }
}
