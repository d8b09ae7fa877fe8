package com.calvofen.sdk.preferences;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Storage used by CalvofenPreferences. A custom implementation can replace the
 * SharedPreferences-backed one through setCustomPreferencesProvider.
 */
public interface IPreferencesProvider {

    interface Editor {

        // For good description of this interface, check android.content.SharedPreferences.Editor docs.

        Editor putString(@NonNull String key, @Nullable String value);

        Editor putLong(@NonNull String key, long value);

        Editor putBoolean(@NonNull String key, boolean value);

        Editor putInt(@NonNull String key, int value);

        /**
         * Persists every value put on this editor.
         */
        void apply();
    }

    @NonNull
    Editor edit();

    /**
     * Returns defValue when the key is absent.
     */
    @Nullable
    String getString(@NonNull String key, @Nullable String defValue);

    boolean getBoolean(@NonNull String key, boolean defValue);

    int getInt(@NonNull String key, int defValue);

    long getLong(@NonNull String key, long defValue);

    boolean contains(@NonNull String key);
}
