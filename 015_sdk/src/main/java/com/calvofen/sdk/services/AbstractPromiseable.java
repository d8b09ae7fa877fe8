/*
 * Gives request promises a shared base: a subclass implements createPromise(API), and callers use
 * the no-argument createPromise, which rejects with CalvofenSDKNotInitializedException when no
 * REST interface was given. The protected helpers forward to the parent ConferenceService for the
 * in-conference flag, the join lock, timeout callbacks, media closing, conference information, the
 * join itself and the media answer. Media engine access goes to the MediaDeviceService instead.
 * The EventBus and ConferenceInformation given at construction are handed back as they are, so a
 * subclass keeps no conference state of its own.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.exceptions.CalvofenSDKNotInitializedException;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * Base of the promises the services build for one request. TYPE is the resolved value, API the
 * REST interface the request goes through. It lives beside ConferenceService so that the
 * conference steps the promises chain (locks, media, timeouts) stay package-private there.
 */
public abstract class AbstractPromiseable<TYPE, API> {

    @NonNull
    private final ConferenceService parent;
    @NonNull
    private final MediaDeviceService mediaDeviceService;
    @Nullable
    private final API provider;
    /**
     * The conference the request concerns; null for requests built without one.
     */
    @Nullable
    private final ConferenceInformation information;
    @NonNull
    private final EventBus eventBus;
    /**
     * getClass() is the runtime subclass, so each log line is tagged with the concrete promise
     * class rather than this base.
     */
    @NonNull
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    protected AbstractPromiseable(@NonNull ConferenceService parent,
                                  @NonNull MediaDeviceService mediaDeviceService,
                                  @Nullable API provider,
                                  @Nullable ConferenceInformation information,
                                  @NonNull EventBus eventBus) {
        this.parent = parent;
        this.mediaDeviceService = mediaDeviceService;
        this.provider = provider;
        this.information = information;
        this.eventBus = eventBus;
    }

    /**
     * Builds the request on the given REST interface.
     */
    @NonNull
    protected abstract Promise<TYPE> createPromise(@NonNull API api);

    /**
     * A null REST interface means the HTTP layer is not initialized yet: the promise rejects and
     * no request is built.
     */
    @NonNull
    public Promise<TYPE> createPromise() {
        if (null == provider) return Promise.reject(new CalvofenSDKNotInitializedException());
        return createPromise(provider);
    }

    @NonNull
    protected ConferenceService getParent() {
        return parent;
    }

    @Nullable
    protected ConferenceInformation getInformation() {
        return information;
    }

    @NonNull
    protected EventBus getEventBus() {
        return eventBus;
    }

    @Nullable
    protected MediaSDK getMedia() {
        return mediaDeviceService.getMedia();
    }

    protected boolean hasMedia() {
        return mediaDeviceService.hasMedia();
    }

    protected void log(@NonNull String message) {
        logger.d(message);
    }

    /**
     * False for a null response and for any status other than exactly 200, so a 201 or 204 counts
     * as a failure here.
     */
    protected boolean is200(@Nullable Response<?> response) {
        return null != response && 200 == response.code();
    }

    /**
     * Reads and writes the flag on the parent, so every promise built on the same
     * ConferenceService sees the same value.
     */
    protected boolean isInConference() {
        return parent.isInConference();
    }

    protected void setIsInConference(boolean value) {
        parent.setIsInConference(value);
    }

    /**
     * Lock and unlock act on the parent's join lock, shared with the other promises built on the
     * same ConferenceService.
     */
    protected void joinLock() {
        parent.joinLock();
    }

    protected void joinUnlock() {
        parent.joinUnlock();
    }

    /**
     * Both timeout helpers forward to the parent, which holds the callbacks; removing them does
     * not send them.
     */
    protected void removeTimeoutCallbacks() {
        parent.removeTimeoutCallbacks();
    }

    protected void sendTimeoutCallbacks() {
        parent.sendTimeoutCallbacks();
    }

    @NonNull
    protected Promise<Boolean> closeMedia() {
        return parent.closeMedia();
    }

    /**
     * Stops the conference media (negotiator, engine) before a rejoin sends its leave and joins
     * again.
     */
    @NonNull
    protected Promise<Boolean> stopMedia() {
        // Forwards to the same parent closeMedia call as closeMedia above.
        return parent.closeMedia();
    }

    /**
     * The parent supplies the information record for this id; the annotation promises it is never
     * null.
     */
    @NonNull
    protected ConferenceInformation getConferenceInformation(@NonNull String conferenceId) {
        return parent.getConferenceInformation(conferenceId);
    }

    /**
     * The parent decides whether the given information becomes the current conference.
     */
    protected void setCurrentConferenceIfNotInPreviousConference(@NonNull ConferenceInformation information) {
        parent.setCurrentConferenceIfNotInPreviousConference(information);
    }

    @NonNull
    protected ConferenceInformation createOrSetConferenceWithParams(@NonNull CreateConferenceResult result) {
        // Both overloads let the parent create or reuse the information for a conference; this one
        // reads the fields from a creation result, the next takes id, alias and access token
        // separately, the last two possibly null.
        return parent.createOrSetConferenceWithParams(result);
    }

    @NonNull
    protected ConferenceInformation createOrSetConferenceWithParams(@NonNull String conferenceId,
                                                                    @Nullable String conferenceAlias,
                                                                    @Nullable String conferenceAccessToken) {
        return parent.createOrSetConferenceWithParams(conferenceId, conferenceAlias, conferenceAccessToken);
    }

    @NonNull
    protected Promise<Conference> joinConference(@NonNull ConferenceJoinOptions options,
                                                 @NonNull ConferenceInformation information) {
        // Runs the join with the given options against this information and resolves with the
        // Conference the parent builds.
        return parent.joinConferenceInternalPackage(options, information);
    }

    /**
     * Hands the server's media answer (offer, candidates) to the conference's negotiation.
     */
    @NonNull
    protected Promise<Boolean> createMediaAnswer(@NonNull String participantId,
                                                 @Nullable OfferDescription offerDescription,
                                                 @Nullable List<OfferCandidate> offerCandidates,
                                                 @Nullable String state) {
        // The offer, candidates and state are passed through unchanged, nulls included.
        return parent.createMediaAnswer(participantId, offerDescription, offerCandidates, state);
    }
}
