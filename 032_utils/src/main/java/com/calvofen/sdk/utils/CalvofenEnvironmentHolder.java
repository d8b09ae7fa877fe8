/*
 * Supplies the SDK endpoint URLs from string resources, and switches the server and websocket URLs
 * to region-specific ones whenever a non-empty region is set. The defaults are read once at
 * construction. The region variants, socket suffix, RTS URL and error message are read from
 * resources on each call, so a later setRegion changes the next result without rebuilding the
 * object. The telemetry URL ignores the region.
 */
package com.calvofen.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Defines which environment the Calvofen SDK points at.
 * The URLs depend on the region when one is set.
 */
public class CalvofenEnvironmentHolder extends AbstractCalvofenEnvironmentHolder {
    /**
     * The default server URL
     */
    @NonNull
    private String base_url;
    /**
     * The default websocket URL
     */
    @NonNull
    private String websocket_url;
    /**
     * The telemetry server URL
     */
    @NonNull
    private String telemetry;


    public CalvofenEnvironmentHolder(@NonNull Context context) {
        super(context);
        this.base_url = context.getString(R.string.base_url);
        this.websocket_url = context.getString(R.string.websocket_url);
        this.telemetry = context.getString(R.string.telemetry);
    }

    @Override
    public String getServerUrl() {
        // TextUtils.isEmpty treats null and empty alike, so clearing the region with either
        // restores base_url. Otherwise region is passed as the format argument of region_base_url.
        if (!TextUtils.isEmpty(region)) {
            return getContext().getString(R.string.region_base_url, region);
        }
        return this.base_url;
    }

    @Override
    public String getTelemetryServerUrl() {
        return telemetry;
    }

    @Override
    public String getSocketUrl() {
        if (!TextUtils.isEmpty(region)) {
            return getContext().getString(R.string.region_websocket_url, region);
        }
        return this.websocket_url;
    }

    @Override
    public String getSocketUrlSuffixOnly() {
        return getContext().getString(R.string.websocket_url_suffix);
    }

    @Override
    public String getRtsServerUrl() {
        return getContext().getString(R.string.rts_url);
    }

    @Override
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String getRegisterErrorMessage() {
        return getContext().getString(R.string.register_conf_error);
    }
}
