package com.calvofen.sdk.utils;

import androidx.annotation.Nullable;

import java.io.File;

public class Files {

    private Files() {

    }

    /**
     * Deletes the file if there is one; a failure is only printed.
     *
     * @return true when the file is gone
     */
    public static boolean safeDelete(@Nullable File file) {
        if (null == file) return true;
        try {
            return !file.exists() || file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
