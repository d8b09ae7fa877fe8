/*
 * Stops the local screen share by halting the screen capturer on the media engine, asking the
 * server to end the share, then clearing the conference's screen-share flag and posting a
 * StopScreenShareAnswerEvent. The capturer is stopped on both not-in-conference rejections and
 * again before the request, so local capture ends even when the server is never called. Success
 * and failure both set the flag off and post the event, carrying true or false, so listeners learn
 * the result either way. Success resolves with the media answer built from the server response.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.StopScreenShareAnswerEvent;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiScreenShare;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class StopScreenSharePromise extends AbstractPromiseable<Boolean, IRestApiScreenShare> {
    @NonNull
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    public StopScreenSharePromise(@NonNull final ConferenceService parent,
                                  @NonNull MediaDeviceService mediaDeviceService,
                                  @Nullable IRestApiScreenShare provider,
                                  @Nullable ConferenceInformation information,
                                  @NonNull EventBus eventBus) {
        super(parent, mediaDeviceService, provider, information, eventBus);
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiScreenShare iRestApi) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            ConferenceInformation information = getInformation();
            MediaSDK media = getMedia();

            // Rejects before the conference id is read; the capturer is still stopped if a media
            // engine exists, so capture ends even though no request is sent.
            if (null == information || !getParent().isInConference()) {
                logger.d("stopVideo: not in conf");
                if (null != media) media.stopScreenCapturer();
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            final String conferenceid = information.getConference().getId();

            // A second in-conference check, using the inherited isInConference() rather than the
            // parent's, with the same capturer stop and rejection.
            if (!isInConference()) {
                logger.d("stopScreenShare: not in conf");
                if (null != media) media.stopScreenCapturer();
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // This rejection leaves the capturer alone; hasMedia() is the inherited check,
            // separate from the local media reference read above.
            if (!hasMedia()) {
                logger.d("stopScreenShare: media is null");
                Promise.reject(solver, new MediaEngineException("media is null"));
                return;
            }

            // Capture stops before the request goes out, so it ends whatever the server answers;
            // the success handler stops it once more.
            if (null != media) media.stopScreenCapturer();

            Call<MediaResponse> stopVideo = iRestApi.stopScreenShare(conferenceid);

            // do not translate exception here (!)
            HttpHelper.promise(stopVideo, ServerErrorOrigin.STOP_SCREENSHARE)
                    .then((ThenVoid<HttpHelper.HttpAnswer<MediaResponse>>) value -> {
                        MediaResponse object = value.object;
                        if (null != media) media.stopScreenCapturer();
                        // The flag is turned off here and again in the error handler, so after the
                        // response it reads off whichever way the call ended.
                        information.setScreenShareOn(false);

                        StopScreenShareAnswerEvent event = new StopScreenShareAnswerEvent(true);
                        getEventBus().post(event);

                        // Resolves with what createMediaAnswer builds from the response's
                        // participant id, description, candidates and state, rather than a plain
                        // true.
                        solver.resolve(createMediaAnswer(object.participantId, object.description, object.candidates, object.state));
                    }).error(error -> {
                // A failed stop still clears the flag and posts the event with false before the
                // error reaches the caller.
                information.setScreenShareOn(false);

                StopScreenShareAnswerEvent event = new StopScreenShareAnswerEvent(false);
                getEventBus().post(event);

                solver.reject(error);
            });
        });
    }
}
