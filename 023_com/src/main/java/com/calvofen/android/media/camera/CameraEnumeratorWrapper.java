/*
 * Declares camera name lookups: a settable non-null default name, front and back camera names that
 * may be null, and a front-facing test accepting a null name.
 */
package com.calvofen.android.media.camera;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface CameraEnumeratorWrapper {

    @Nullable
    String getDefaultName();

    void setDefaultName(@NonNull String name);

    @Nullable
    String getNameOfFrontCamera();

    @Nullable
    String getNameOfBackCamera();

    boolean isFrontFacing(@Nullable String deviceName);
}
