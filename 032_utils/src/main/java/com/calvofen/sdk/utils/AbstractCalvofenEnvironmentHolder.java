/*
 * Holds the Android context and the current region for an SDK environment, and leaves the server,
 * socket, telemetry and version values to subclasses. Listeners are added with register and
 * removed with unregister. setRegion stores the new region first and then calls each listener with
 * this holder, so listeners read the updated region through the subclass getters.
 */
package com.calvofen.sdk.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCalvofenEnvironmentHolder {

    private List<Callback<AbstractCalvofenEnvironmentHolder>> callbacks = new ArrayList<>();

    @NonNull
    private Context _context;

    protected String region;

    private AbstractCalvofenEnvironmentHolder() {

    }
    public AbstractCalvofenEnvironmentHolder(@NonNull Context context) {
        this();
        this._context = context;
    }

    /**
     * Duplicates, as judged by equals, are ignored, so a listener registered twice is still called
     * only once per setRegion.
     */
    public void register(Callback<AbstractCalvofenEnvironmentHolder> onRegion) {
        if (!callbacks.contains(onRegion)) {
            callbacks.add(onRegion);
        }
    }

    public void unregister(Callback<AbstractCalvofenEnvironmentHolder> onRegion) {
        callbacks.remove(onRegion);
    }

    /**
     * Sets the region and notifies every registered callback.
     *
     * @param region the new region
     */
    public void setRegion(String region) {
        this.region = region;
        for (Callback<AbstractCalvofenEnvironmentHolder> callback : callbacks) {
            // A listener that throws is only logged, so the remaining listeners are still
            // notified.
            try {
                callback.apply(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public abstract String getServerUrl();

    public abstract String getTelemetryServerUrl();

    public abstract String getSocketUrl();

    public abstract String getSocketUrlSuffixOnly();

    public abstract String getRtsServerUrl();

    public abstract String getVersionName();

    @NonNull
    protected Context getContext() {
        return _context;
    }

    public abstract String getRegisterErrorMessage();
}
