/*
 * Manages file presentations: convert uploads a file as multipart and resolves with the
 * conversion, while start, update and stop send REST calls whose promises wait in per-kind solver
 * maps until the socket event for that file id arrives. The package-level onInternalServiceEvent
 * handlers update the shared presentations list, adding an entry on started and removing it on
 * stopped, repost each event on the EventBus, then release the matching solver through tryUnlock.
 * When the conference is left, stopAll feeds synthetic stopped events through the same handler, so
 * listeners and pending stops follow the path of a real stop. Start and stop are refused when the
 * current conference was joined as a listener.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.json.FileConverted;
import com.calvofen.sdk.json.FilePresentationStarted;
import com.calvofen.sdk.json.FilePresentationStopped;
import com.calvofen.sdk.json.FilePresentationUpdated;
import com.calvofen.sdk.network.endpoints.IRestApiFilePresentation;
import com.calvofen.sdk.services.abstracts.AbstractPresentationService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.presentation.PresentationState;
import com.calvofen.sdk.services.presentation.file.FilePresentation;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Service responsible to handle the file presentations
 * <ul>
 * <li>converts a file into pages, then presents them: start, change page, stop</li>
 * </ul>
 * Each request resolves when the matching socket event for the same file arrives.
 */
public class FilePresentationService extends AbstractPresentationService<FilePresentation, IRestApiFilePresentation> {

    /**
     * One pending-solver map per kind of event, keyed by file id.
     */
    private final HashMap<String, Solver<FilePresentation>> mCacheStartedSolvers = new HashMap<>();
    private final HashMap<String, Solver<FilePresentation>> mCacheUpdatedSolvers = new HashMap<>();
    private final HashMap<String, Solver<FilePresentation>> mCacheStoppedSolvers = new HashMap<>();

    public FilePresentationService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);

        registerEventBus();
    }

    @Nullable
    @Override
    protected IRestApiFilePresentation service() {
        return getWebService(IRestApiFilePresentation.class);
    }

    /**
     * No presentation state changes on a conversion; the event is only reposted for app listeners.
     */
    void onInternalServiceEvent(FileConverted event) {
        getEventBus().post(event);
    }

    /**
     * The presentation is tracked from its started event on.
     */
    void onInternalServiceEvent(FilePresentationStarted event) {
        // An unknown file id gets a new FilePresentation, which the next line adds, so a started
        // event for a file never requested locally is tracked too.
        FilePresentation information = getPresentationInformation(event.fileId);
        if (!this.presentations.contains(information)) this.presentations.add(information);

        information.conferenceId = event.conferenceId;
        information.imageCount = event.imageCount;
        information.position = event.position;
        information.state = PresentationState.STARTED;
        information.setParticipantId(event.participantId);

        // Posting comes after every field is set and before tryUnlock, so both subscribers and the
        // resolved promise see the started state.
        getEventBus().post(event);
        tryUnlock(event.fileId, information, mCacheStartedSolvers);
    }

    void onInternalServiceEvent(FilePresentationUpdated event) {
        // An update for a file not in the list is applied to a fresh entry that is never added, so
        // the tracked list stays unchanged.
        FilePresentation information = getPresentationInformation(event.fileId);
        information.imageCount = event.imageCount;
        information.position = event.position;

        getEventBus().post(event);
        tryUnlock(event.fileId, information, mCacheUpdatedSolvers);
    }

    void onInternalServiceEvent(FilePresentationStopped event) {
        FilePresentation information = getPresentationInformation(event.fileId);
        // State becomes STOP before removal, so the instance handed to the stop promise and to the
        // event reads as stopped.
        information.state = PresentationState.STOP;
        this.presentations.remove(information);

        getEventBus().post(event);
        tryUnlock(event.fileId, information, mCacheStoppedSolvers);
    }

    /**
     * Leaving a conference stops its file presentations still started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStatusUpdatedEvent event) {
        // The event's conference may be null; only a LEFT status with a conference triggers the
        // cleanup.
        if (event.state == ConferenceStatus.LEFT && null != event.conference) {
            stopAll(event.conference.getId());
        }
    }

    void stopAll(@NonNull String id) {
        // A copy is walked, since each synthetic stopped event removes from the list.
        for (FilePresentation filePresentation : new ArrayList<>(this.presentations)) {
            // Example: with A in conference c1 and B in c2, both STARTED, stopAll("c1") stops A
            // only; an entry already at STOP is skipped.
            if (id.equals(filePresentation.conferenceId) &&
                    PresentationState.STARTED.equals(filePresentation.state)) {
                FilePresentationStopped stopped = new FilePresentationStopped();
                stopped.conferenceId = filePresentation.conferenceId;
                stopped.fileId = filePresentation.key;
                stopped.participantId = filePresentation.getParticipantId();
                // Going through the same handler posts the stopped event and releases any stop
                // promise waiting on that file id.
                this.onInternalServiceEvent(stopped);
            }
        }
    }

    /**
     * Uploads a file to be converted into pages. Resolves with the conversion: the file id and
     * its page count, which start takes.
     */
    @NonNull
    public Promise<FileConverted> convert(@NonNull File file) {
        return new Promise<>((PromiseSolver<FileConverted>) solver -> {
            IRestApiFilePresentation service = service();
            if (null == service) {
                Promise.reject(solver, new IllegalStateException("The sdk is not initialized"));
                return;
            }

            // The file is sent as octet-stream whatever its kind; the server learns the name from
            // the form data.
            RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);

            HttpHelper.enqueue(service.convert(part), (response, converted, throwable) -> {
                // An answer with no error but no body still rejects, so the promise never resolves
                // with null.
                if (null != throwable || null == converted) {
                    Promise.reject(solver, null != throwable ? throwable : new IllegalStateException("Invalid conversion answer"));
                } else {
                    solver.resolve(converted);
                }
            });
        });
    }

    /**
     * Start presenting a converted file, from its first page
     */
    @NonNull
    public Promise<FilePresentation> start(@NonNull FileConverted file) {
        // Checked before any request is built, so a listener gets an immediate rejection and the
        // server is not called.
        if (isListener()) return rejectListener();

        // Example: a conversion with fileId f and imageCount 12 sends fileId f, imageCount 12 and
        // position 0, and the promise waits in mCacheStartedSolvers under f.
        return createPromise((service, solver) -> consumeInternalCall(solver, file.fileId, mCacheStartedSolvers,
                internalCall(service.start(getConferenceId(),
                        new IRestApiFilePresentation.FilePresentationBody(file.fileId, file.imageCount, 0)))));
    }

    /**
     * Show another page of the presented file
     */
    @NonNull
    public Promise<FilePresentation> update(@NonNull String fileId, int position) {
        // Only fileId and position are sent, imageCount being null and left out of the JSON;
        // position is not checked against the page count here.
        return createPromise((service, solver) -> consumeInternalCall(solver, fileId, mCacheUpdatedSolvers,
                internalCall(service.update(getConferenceId(),
                        new IRestApiFilePresentation.FilePresentationBody(fileId, null, position)))));
    }

    /**
     * Stop presenting the file
     */
    @NonNull
    public Promise<FilePresentation> stop(@NonNull String fileId) {
        if (isListener()) return rejectListener();

        return createPromise((service, solver) -> consumeInternalCall(solver, fileId, mCacheStoppedSolvers,
                internalCall(service.stop(getConferenceId(),
                        new IRestApiFilePresentation.FilePresentationBody(fileId, null, null)))));
    }

    /**
     * A copy of the first presentation still started, or null when there is none.
     */
    @Nullable
    public FilePresentation getCurrentFilePresentation() {
        // Any state other than STOP counts, and list order decides which entry is returned when
        // several are live.
        for (FilePresentation presentation : this.presentations) {
            if (!PresentationState.STOP.equals(presentation.state)) {
                return presentation.clone();
            }
        }
        return null;
    }

    private boolean isListener() {
        // No current conference counts as not a listener, so the request goes ahead.
        return (boolean) Opt.of(getConferenceInformationHolder().getCurrentConferenceInformation())
                .then(ConferenceInformation::isListener).or(false);
    }

    @NonNull
    private Promise<FilePresentation> rejectListener() {
        return Promise.reject(new IllegalStateException("Not possible when joined as listener"));
    }

    /**
     * Never null. An unknown file id yields a new entry that is not tracked yet.
     */
    @NonNull
    private FilePresentation getPresentationInformation(@NonNull String fileId) {
        // Linear search over the tracked list by file id; the first match wins.
        for (FilePresentation presentation : this.presentations) {
            if (fileId.equals(presentation.key)) return presentation;
        }
        return new FilePresentation(fileId);
    }
}
