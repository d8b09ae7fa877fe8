/*
 * Supplies the SDK's environment settings (server, socket and manifest URLs, port and registration
 * error text) by reading string resources through the context held by the base class.
 */
package com.calvofen.sdk.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calvofen.sdk.R;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

public class CalvofenEnvironmentHolder extends AbstractCalvofenEnvironmentHolder {

    /**
     * The context goes to the base class, and each getter below resolves its resource through
     * getContext().
     */
    public CalvofenEnvironmentHolder(@NonNull Context context) {
        super(context);
    }

    @Override
    public String getServerUrl() {
        return getContext().getString(R.string.base_url);
    }

    @Override
    public String getSocketUrl() {
        return getContext().getString(R.string.websocket_url);
    }

    @Override
    public String getServerPort() {
        // The port comes back as the raw resource string and is not parsed into a number.
        return getContext().getString(R.string.base_url_port);
    }

    @Override
    public String getVersionName() {
        // This is a fixed literal rather than a resource, so resource configurations cannot change
        // it.
        return "2.0.15";
    }

    @Override
    public String getRegisterErrorMessage() {
        return getContext().getString(R.string.register_conf_error);
    }

    @Override
    public String getManifestUrl() {
        return getContext().getString(R.string.manifestUrl);
    }
}
