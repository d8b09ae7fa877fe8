/*
 * Creates a conference on the server and records it locally, returning the result through
 * promises. The constructor normalizes the creation parameters and adds the H264 video codec when
 * the caller gave none. createPromise posts a CREATING status, builds CreateConferenceParams from
 * the metadata, parameters and optional alias, and passes them to internalCreate. internalCreate
 * enqueues the REST call and settles the promise: on success it fills in the local conference, and
 * on failure it closes media and posts an ERROR status. When the session is not open, the creation
 * promise is chained after sessionService.open(), so the session is established first.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.json.CreateConferenceParams;
import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.media.video.VideoCodecs;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class CreateConferencePromiseable extends AbstractPromiseable<CreateConferenceResult, IRestApiConferenceAccess> {
    private SessionService sessionService;
    private String conferenceAlias;
    private MetadataHolder metadata;
    /**
     * The constructor always replaces this initial holder, so the value actually used comes from
     * the params argument or a fresh holder.
     */
    private ParamsHolder params = new ParamsHolder();

    public CreateConferencePromiseable(@NonNull ConferenceService parent,
                                       @NonNull MediaDeviceService mediaDeviceService,
                                       @NonNull SessionService sessionService,
                                       @Nullable IRestApiConferenceAccess provider,
                                       @Nullable ConferenceInformation information,
                                       @NonNull EventBus eventBus,
                                       @Nullable String conferenceAlias,
                                       @Nullable MetadataHolder metadata,
                                       @Nullable ParamsHolder params) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.conferenceAlias = conferenceAlias;
        this.metadata = metadata;
        // A null params argument becomes an empty holder, so the build() and setVideoCodec calls
        // below never dereference null.
        this.params = Opt.of(params).or(new ParamsHolder());
        this.sessionService = sessionService;

        // The built map is used only to test for a caller-supplied "videoCodec" key; H264 is
        // applied only when that key is absent, so an explicit codec is kept.
        HashMap<String, Object> conference_params = this.params.build();
        if (!conference_params.containsKey("videoCodec")) {
            this.params.setVideoCodec(VideoCodecs.H264.codec);
        }

    }

    /**
     * Runs the inherited no-argument createPromise() and turns its CreateConferenceResult into the
     * Conference that getConferenceInformation finds under the returned conferenceId; any
     * rejection goes to the caller unchanged.
     */
    public Promise<Conference> createConferencePromise() {
        return new Promise<>((PromiseSolver<Conference>) solver -> {
            createPromise()
                    .then((ThenVoid<CreateConferenceResult>) result -> solver.resolve(getConferenceInformation(result.conferenceId).getConference()))
                    .error(solver::reject);
        });
    }

    @Override
    protected @NonNull
    Promise<CreateConferenceResult> createPromise(@NonNull IRestApiConferenceAccess api) {

        //create promise depending on the current state
        Promise<CreateConferenceResult> promise = new Promise<>((PromiseSolver<CreateConferenceResult>) solver -> {
            getEventBus().post(new ConferenceStatusUpdatedEvent(conferenceAlias, ConferenceStatus.CREATING));
            log("Attempting to create conference alias:=" + conferenceAlias);

            CreateConferenceParams params = new CreateConferenceParams()
                    .setMetadataHolder(metadata)
                    .setParamsHolder(this.params);

            // The alias is copied only when one was given; with a null alias the request carries
            // only metadata and parameters.
            if (null != conferenceAlias) {
                params.setConferenceAlias(conferenceAlias);
            }
            // The solver is handed on and settled later in the HTTP callback, not here.
            internalCreate(params, solver, api);
        });

        //if we have a session, create directly
        if (sessionService.isOpen()) return promise;
        //wait for the session and then create
        else {
            // The session opens first; returning the creation promise from the Boolean step makes
            // its CreateConferenceResult flow into this solver. A failure in either the session
            // open or the creation rejects the outer promise.
            return new Promise<>((PromiseSolver<CreateConferenceResult>) solver -> {
                sessionService.open()
                        .then((ThenPromise<Boolean, CreateConferenceResult>) result -> promise)
                        .then((ThenVoid<CreateConferenceResult>) solver::resolve)
                        .error(solver::reject);
            });
        }
    }

    /**
     * Issues the create request and settles the solver from its single callback. The error branch
     * resets conference and media state before rejecting, and the success branch builds the local
     * conference information before resolving with the raw server result.
     */
    private void internalCreate(@NonNull CreateConferenceParams params,
                                @NonNull Solver<CreateConferenceResult> solver,
                                @NonNull IRestApiConferenceAccess api) {
        Call<CreateConferenceResult> observable = api.create(params);
        HttpHelper.enqueue(observable, (Response<CreateConferenceResult> unused, CreateConferenceResult object, Throwable t) -> {
            //ensure we always have an error when the body is missing
            if (null == object && null == t) {
                // A response with neither a body nor an exception is turned into a
                // NullPointerException, so every empty reply goes down the error branch below.
                t = new NullPointerException("Conference Creation error, server returned a null body");
            }

            //handle the error case
            if (null != t) {
                t.printStackTrace();

                //create error
                ConferenceStatusUpdatedEvent state = new ConferenceStatusUpdatedEvent(params.alias, ConferenceStatus.ERROR);

                // The instance is marked as no longer in a conference before media is closed.
                setIsInConference(false);

                // t is reassigned above, so it is not effectively final and cannot be captured by
                // the lambda below; this copy can be.
                final Throwable finalException = t;
                // The ERROR event and the mapped rejection happen only after closeMedia resolves.
                // If closeMedia itself fails, its error rejects the solver instead and no ERROR
                // event is posted.
                closeMedia()
                        .then((ThenVoid<Boolean>) result -> {
                            getEventBus().post(state);
                            log("Error while create conference : creation process part");
                            solver.reject(HttpHelper.manageThrowableOrServerError(finalException, ServerErrorOrigin.CREATE));
                        })
                        .error(solver::reject);
            } else {
                //actually create the local things
                ConferenceInformation information = createOrSetConferenceWithParams(object);
                // State and type are set on the information before its Conference is read and
                // announced, so the status event sees the CREATED conference.
                information.setConferenceState(ConferenceStatus.CREATED);
                information.setConferenceType(LocalConferenceType.CONFERENCE);
                Conference conference = information.getConference();

                getEventBus().post(new ConferenceStatusUpdatedEvent(conference, conference.getState()));

                log("internalCreate onNext: join with := " + object.conferenceId + " " + object.conferenceAlias);
                // The server-assigned id is written onto the conference after the status event has
                // already been posted.
                information.getConference().setConferenceId(object.conferenceId);

                log("now conference is " + information.getConference().getId());
                solver.resolve(object);
            }
        });
    }
}
