/*
 * Declares the operations that set up and control WebRTC media for a joined conference:
 * negotiation starting from a JoinConferenceResponse, producing an answer for a given SDP,
 * selecting simulcast layers and reporting the PeerConnection state. MediaNegotiatorFactory picks
 * the implementation, and callers attach it to an EventBus with register and detach it with the
 * matching unregister.
 */
package com.calvofen.sdk.services.conference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v1.JoinConferenceResponse;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.calvofen.sdk.services.simulcast.ParticipantQuality;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.PeerConnection;

public interface MediaNegotiator {

    void stop();

    void shutdown();

    void register(@NonNull EventBus eventBus);

    void unregister(@NonNull EventBus eventBus);

    @NonNull
    FakeMediaStreamWrapper getMediaStreamListener();

    @Nullable
    PeerConnection.PeerConnectionState getPeerConnectionState();

    @NonNull
    Promise<Conference> startNegotiation(JoinConferenceResponse joinConferenceResponse, Conference conference);

    /**
     * Only sdp is required; the local description, candidate list and request id may each be null.
     */
    @NonNull
    Promise<Boolean> createMediaAnswer(@NonNull String sdp, @Nullable OfferDescription localDescription, @Nullable List<OfferCandidate> localIceCandidates, @Nullable String reqId);

    void disableAwaitingOfferCreated();
    
    void resetAwaitingOfferCreated();

    Promise<Boolean> selectSimulcastLayer(@NonNull List<ParticipantQuality> selectedLayers);
}
