/*
 * Starts and stops recording of the current conference and reports whether it is recording. start
 * and stop each build a one-shot promise object from the conference service, the media device
 * service, the recording REST endpoint, the current conference and the event bus, then return its
 * promise.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v1.RecordingStatus;
import com.calvofen.sdk.network.endpoints.IRestApiRecording;
import com.calvofen.sdk.services.conference.promises.StartRecordingPromiseable;
import com.calvofen.sdk.services.conference.promises.StopRecordingPromiseable;

public class RecordingService extends AbstractCalvofenService {

    public RecordingService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
        registerEventBus();
    }

    /**
     * @return the promise containing the status
     */
    public Promise<Boolean> start() {

        // The current conference is read at call time, so the promise targets whichever conference
        // is active now.
        ConferenceService service = CalvofenSDK.conference();

        return new StartRecordingPromiseable(service, CalvofenSDK.mediaDevice(),
                getWebService(IRestApiRecording.class),
                service.getCurrentConference(),
                getEventBus()).createPromise();
    }

    /**
     * @return the promise containing the status
     */
    public Promise<Boolean> stop() {

        ConferenceService service = CalvofenSDK.conference();

        return new StopRecordingPromiseable(service, CalvofenSDK.mediaDevice(),
                getWebService(IRestApiRecording.class),
                service.getCurrentConference(),
                getEventBus()).createPromise();
    }

    /**
     * @return The status of the current recording
     */
    public Boolean isRecording() {
        // Returns false, never null, when there is no conference or no recording information; only
        // the RECORDING status counts as true.
        final Conference conference = CalvofenSDK.conference().getConference();
        return conference != null && conference.getRecordingInformation() != null
                && conference.getRecordingInformation().getRecordingStatus() == RecordingStatus.RECORDING;
    }
}
