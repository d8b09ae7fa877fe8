package com.calvofen.sdk.manifests;

import android.content.Context;
import android.content.pm.ProviderInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;

/**
 * ContentProvider that forces the host application to use a right authority
 */
public final class CalvofenSdkProvider extends AbstractManifestComponentProvider {

    @Override
    protected void init(@NonNull Context context, @Nullable ProviderInfo info) {
        // Runs before the platform calls onCreate, so the SDK gets its context at application
        // start, before user-agent info is registered.
        CalvofenSDK.setApplication(context);
        initUserAgentInfo(context, info);
    }

    @Override
    protected String getComponentName() {
        return "CalvofenSdkProvider";
    }

    @Override
    protected String getDefaultAuthority() {
        // attachInfo rejects any authority starting with this prefix; apps must declare
        // ${applicationId}.CalvofenSdkProvider.
        return "com.calvofen.sdk.manifests.";
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
