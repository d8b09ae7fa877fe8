/*
 * Every read checks one of four per-type HashMaps before SharedPreferences. Each put through
 * EditorWrapper updates the matching map at once and stages the same value in a
 * SharedPreferences.Editor, so the cache reflects the value even before apply() runs. The maps
 * start empty for each new wrapper, so values persisted earlier are read from SharedPreferences
 * until they are written again through this wrapper.
 */
package com.calvofen.sdk.preferences;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;

/**
 * Wrapper of SharedPreferences with RAM cache. Values written through the editor are
 * kept in memory and returned before looking into the SharedPreferences.
 */

public class SharedPreferencesCacheWrapper implements IPreferencesProvider {

    private SharedPreferences mPreferences;
    /**
     * Keyed by preference key. A key written with two different types sits in two maps, and each
     * typed getter only looks in its own map.
     */
    @NonNull private HashMap<String, String> mStrings = new HashMap<>();
    @NonNull private HashMap<String, Boolean> mBooleans = new HashMap<>();
    @NonNull private HashMap<String, Long> mLongs = new HashMap<>();
    @NonNull private HashMap<String, Integer> mInts = new HashMap<>();

    private SharedPreferencesCacheWrapper(){}

    public SharedPreferencesCacheWrapper(SharedPreferences preferences) {
        this();
        this.mPreferences = preferences;
    }

    @NonNull
    @Override
    public Editor edit() {
        return this.new EditorWrapper(this);
    }

    @Nullable
    public String getString(@NonNull String key, @Nullable String def) {
        if (mStrings.containsKey(key)) {
            // A cached null is returned as null, not the default. For example, after
            // putString("k", null), getString("k", "x") gives null.
            return mStrings.get(key);
        }
        else {
            return mPreferences.getString(key, def);
        }
    }

    public boolean getBoolean(@NonNull String key, boolean def) {
        if (mBooleans.containsKey(key)) {
            // The unboxing is safe because putBoolean only stores primitive values.
            return mBooleans.get(key);
        }
        else {
            return mPreferences.getBoolean(key, def);
        }
    }

    public int getInt(@NonNull String key, int def) {
        if (mInts.containsKey(key)) {
            return mInts.get(key);
        }
        else {
            return mPreferences.getInt(key, def);
        }
    }

    public long getLong(@NonNull String key, long def) {
        if (mLongs.containsKey(key)) {
            return mLongs.get(key);
        }
        else {
            return mPreferences.getLong(key, def);
        }
    }

    @Override
    public boolean contains(@NonNull String key) {
        // A key cached with a null string still counts as present here.
        if (mStrings.containsKey(key)) return true;
        if (mBooleans.containsKey(key)) return true;
        if (mLongs.containsKey(key)) return true;
        if (mInts.containsKey(key)) return true;

        return mPreferences.contains(key);
    }

    private class EditorWrapper implements Editor {

        private SharedPreferences.Editor _editor_editor;
        private SharedPreferencesCacheWrapper _wrapper;

        public EditorWrapper(SharedPreferencesCacheWrapper wrapper) {
            _wrapper = wrapper;
            // Each edit() call gets its own SharedPreferences.Editor, so separate edits are staged
            // and written independently.
            _editor_editor = wrapper.mPreferences.edit();
        }

        @Override
        public Editor putString(@NonNull String key, @Nullable String value) {
            _wrapper.mStrings.put(key, value);
            this._editor_editor.putString(key, value);
            return this;
        }

        @Override
        public Editor putLong(@NonNull String key, long value) {
            _wrapper.mLongs.put(key, value);
            _editor_editor.putLong(key, value);
            return this;
        }

        @Override
        public Editor putBoolean(@NonNull String key, boolean value) {
            _wrapper.mBooleans.put(key, value);
            _editor_editor.putBoolean(key, value);
            return this;
        }

        @Override
        public Editor putInt(@NonNull String key, int value) {
            _wrapper.mInts.put(key, value);
            _editor_editor.putInt(key, value);
            return this;
        }

        @Override
        public void apply() {
            // apply, then commit so the values are written synchronously as well
            _editor_editor.apply();

            _editor_editor.commit();
        }
    }

}
