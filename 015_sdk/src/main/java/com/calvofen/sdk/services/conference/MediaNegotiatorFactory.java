/*
 * Builds a MediaNegotiator for a conference, holding the shared services every negotiator needs so
 * callers only pass ConferenceInformation. The constructor just stores its dependencies, and each
 * createMediaNegotiator call returns a new negotiator whose class depends on whether the
 * information marks an RTS listener.
 */
package com.calvofen.sdk.services.conference;

import androidx.annotation.NonNull;

import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.network.endpoints.IRestApiMedia;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SdkEnvironmentHolder;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;

import org.greenrobot.eventbus.EventBus;

public class MediaNegotiatorFactory {

    private final SdkEnvironmentHolder sdkEnvironmentHolder;
    private final SessionService sessionService;
    private final ConferenceService conferenceService;
    private final IRestApiMedia mediaRestApi;
    private final EventBus eventBus;
    private final MediaDeviceService mediaDeviceService;
    private final ParticipantFactory participantFactory;

    public MediaNegotiatorFactory(@NonNull SdkEnvironmentHolder sdkEnvironmentHolder,
                                  @NonNull ConferenceService conferenceService,
                                  @NonNull SessionService sessionService,
                                  IRestApiMedia mediaRestApi,
                                  @NonNull EventBus eventBus,
                                  @NonNull MediaDeviceService mediaDeviceService,
                                  @NonNull ParticipantFactory participantFactory) {
        this.sdkEnvironmentHolder = sdkEnvironmentHolder;
        this.conferenceService = conferenceService;
        this.sessionService = sessionService;
        this.mediaRestApi = mediaRestApi;
        this.eventBus = eventBus;
        this.mediaDeviceService = mediaDeviceService;
        this.participantFactory = participantFactory;
    }

    public MediaNegotiator createMediaNegotiator(@NonNull ConferenceInformation information) {
        // RTS listeners get MediaRtsNegotiator, built with sdkEnvironmentHolder but without the
        // media REST API; nothing is cached, so two calls give two instances.
        if (information.isRtsListener()) {
            return new MediaRtsNegotiator(sdkEnvironmentHolder, conferenceService, sessionService, eventBus, mediaDeviceService, participantFactory);
        }

        // Every other case falls through to MediaCommsNegotiator, which receives mediaRestApi
        // instead of sdkEnvironmentHolder.
        return new MediaCommsNegotiator(conferenceService, sessionService, mediaRestApi, eventBus, mediaDeviceService, participantFactory);
    }
}
