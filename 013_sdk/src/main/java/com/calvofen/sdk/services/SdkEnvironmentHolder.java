/*
 * Holds the shared dependencies every SDK service receives at construction: application context,
 * event bus, logger, HTTP clients, environment and conference-information holders, spatial audio
 * provider, service provider and a promise queue for media work. All fields are set once in the
 * constructor; only the initialized flag changes afterwards.
 */
package com.calvofen.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;

import com.calvofen.promise.PromiseQueue;
import com.calvofen.sdk.logger.AndroidLogger;
import com.calvofen.sdk.services.conference.SpatialAudioProvider;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.SdkServiceProvider;

import org.greenrobot.eventbus.EventBus;

public class SdkEnvironmentHolder {
    private Context context;
    private EventBus eventBus;
    private boolean initialized;

    /**
     * Context and event bus are reachable only from this package, through these getters.
     */
    Context getApplicationContext() {
        return context;
    }

    EventBus getEventBus() {
        return eventBus;
    }

    /**
     * One-way flag: nothing here clears it again.
     */
    public void setInitialized() {
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public final AndroidLogger androidLogger;
    public final CalvofenHttp calvofenHttp;
    public final RtsHttp rtsHttp;
    public final AbstractCalvofenEnvironmentHolder calvofenEnvironmentHolder;
    public final ConferenceInformationHolder conferenceInformationHolder;
    public final SpatialAudioProvider spatialAudioProvider;
    public final SdkServiceProvider<AbstractCalvofenService> sdkServiceProvider;
    @NonNull
    public final PromiseQueue sharedMediaPromiseQueue;

    public SdkEnvironmentHolder(Context context, EventBus eventBus,
                                AndroidLogger androidLogger, CalvofenHttp calvofenHttp, RtsHttp rtsHttp,
                                AbstractCalvofenEnvironmentHolder calvofenEnvironmentHolder,
                                ConferenceInformationHolder conferenceInformationHolder,
                                SpatialAudioProvider spatialAudioProvider,
                                SdkServiceProvider<AbstractCalvofenService> sdkServiceProvider,
                                @NonNull PromiseQueue sharedMediaPromiseQueue) {
        this.context = context;
        this.eventBus = eventBus;
        this.androidLogger = androidLogger;
        this.calvofenHttp = calvofenHttp;
        this.rtsHttp = rtsHttp;
        this.calvofenEnvironmentHolder = calvofenEnvironmentHolder;
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.spatialAudioProvider = spatialAudioProvider;
        this.sdkServiceProvider = sdkServiceProvider;
        this.sharedMediaPromiseQueue = sharedMediaPromiseQueue;
    }
}
