/*
 * Sends a text message to a conference by building a broadcast message promise from the conference
 * service, media device service, messaging web endpoint, the conference's stored information and
 * the event bus, and returning that promise.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.network.endpoints.IRestApiMessaging;
import com.calvofen.sdk.services.conference.promises.SendBroadcastMessagePromise;

public class CommandService extends AbstractCalvofenService {

    public CommandService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
    }

    @NonNull
    public Promise<Boolean> send(@NonNull String conferenceId, @NonNull String message) {
        return new SendBroadcastMessagePromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getWebService(IRestApiMessaging.class),
                CalvofenSDK.conference().getConferenceInformation(conferenceId),
                getEventBus(), conferenceId, message).createPromise();
    }
}
