package com.calvofen.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AndroidManifest {

    private AndroidManifest() {

    }

    /**
     * Reads a meta-data entry of the application's manifest as a string. A missing entry, or one
     * that cannot be read, gives the default.
     */
    @Nullable
    public static String readMetadata(@NonNull Context context, @NonNull String key, @Nullable String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metadata = info.metaData;
            if (null == metadata || !metadata.containsKey(key)) return defaultValue;

            // Values such as true or 12 are stored typed; they are read back as text.
            Object value = metadata.get(key);
            return null != value ? value.toString() : defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
}
