/*
 * Updates the conference's video forwarding settings on the server (strategy, maximum stream count
 * and participant list) and keeps the local VideoForwarding copy in step. Each option left null
 * falls back to the current local value, and the merged settings are then validated. An unchanged
 * setting resolves true without any request. Otherwise the merged values go to the videoForwarding
 * endpoint, and only a 2xx status commits them locally; the promise resolves with whether the
 * status was 2xx and rejects on errors from the HTTP promise.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.exceptions.ErrorMessages;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.builders.VideoForwardingOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.VideoForwarding;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class VideoForwardingPromiseable extends AbstractPromiseable<Boolean, IRestApiConferenceAccess> {
    /**
     * Any of its three values may be null, meaning keep the current setting for that value.
     */
    private final VideoForwardingOptions options;

    public VideoForwardingPromiseable(@NonNull final ConferenceService conferenceService,
                                      @NonNull MediaDeviceService mediaDeviceService,
                                      @Nullable IRestApiConferenceAccess service,
                                      @Nullable ConferenceInformation information,
                                      @NonNull EventBus eventBus,
                                      @NonNull VideoForwardingOptions videoForwardingOptions) {
        super(conferenceService, mediaDeviceService, service, information, eventBus);
        this.options = videoForwardingOptions;
    }

    @Override
    @NonNull
    protected Promise<Boolean> createPromise(@NonNull IRestApiConferenceAccess iRestApi) {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            ConferenceInformation information = getInformation();

            VideoForwardingStrategy strategy;
            int max;
            List<String> participants;

            // Every validation failure, including the missing-conference case, is thrown and
            // funnelled into the single catch, which rejects with the thrown exception unchanged.
            try {
                if (null == information) {
                    throw new NotInConferenceException();
                }

                VideoForwarding vfs = information.getVideoForwarding();

                // Each value is merged on its own. Example: options giving only max 3, with a
                // current max of 4, keep the current strategy and participants and send max 3.
                strategy = options.getVideoForwardingStrategy() != null ?
                        options.getVideoForwardingStrategy() : vfs.getVideoForwardingStrategy();
                max = options.getMaxVideoForwarding() != null ?
                        options.getMaxVideoForwarding() : vfs.getMaxVideoForwarding();
                participants = options.getParticipants() != null ?
                        options.getParticipants() : vfs.getVideoParticipants();

                // CLOSEST_USER is accepted only when the conference uses spatial audio; any other
                // strategy passes this check.
                if (!information.isSpatialAudio() && strategy == VideoForwardingStrategy.CLOSEST_USER) {
                    throw new IllegalStateException(ErrorMessages.videoForwardingStrategyError());
                }
                // Zero passes; only negative counts such as -1 are rejected, with the value put in
                // the message.
                if (max < 0) {
                    throw new IllegalStateException(ErrorMessages.videoForwardingMaxStreamsError(max));
                }

                // All three merged values must equal the current ones. For example, options giving
                // only max 4 when the current max is already 4 resolve true with no request.
                if (strategy == vfs.getVideoForwardingStrategy()
                        && max == vfs.getMaxVideoForwarding()
                        && participants.equals(vfs.getVideoParticipants())) {
                    //no change, return directly
                    solver.resolve(true);
                    return;
                }
            } catch (Exception localException) {
                solver.reject(localException);
                return;
            }

            // information is non-null past the try, since the null case threw and returned from
            // the catch.
            String conferenceId = information.getConference().getId();

            IRestApiConferenceAccess.ForwardingStrategyBody parameters =
                    new IRestApiConferenceAccess.ForwardingStrategyBody(strategy, max, participants);
            Call<ResponseBody> observable = iRestApi.videoForwarding(conferenceId, parameters);
            HttpHelper.promise(observable, ServerErrorOrigin.VIDEO_FORWARDING)
                    .then((ThenVoid<HttpHelper.HttpAnswer<ResponseBody>>) value -> {
                        // A missing answer or response falls back to 400 and so counts as not ok.
                        // Example: 204 gives ok true; 400 or the fallback gives ok false.
                        int code = Opt.of(value)
                                .then(input -> input.response)
                                .then(Response::code)
                                .or(400);
                        boolean ok = code >= 200 && code < 300;

                        //commit the local change
                        if (ok) {
                            // The local copy changes only after a 2xx, so a refused change leaves
                            // the previous settings for the next no-change comparison.
                            VideoForwarding videoForwarding = information.getVideoForwarding();
                            videoForwarding.setVideoForwardingStrategy(strategy);
                            videoForwarding.setMaxVideoForwarding(max);
                            videoForwarding.setVideoParticipants(participants);
                        }

                        // Any answer that reaches this handler resolves rather than rejects, with
                        // false when the status is not 2xx.
                        solver.resolve(ok);
                    })
                    .error(messages -> solver.reject(messages));
        });
    }
}
