package com.calvofen.sdk.models.v1;

import androidx.annotation.NonNull;

import com.calvofen.android.media.SdpCandidate;

import java.util.ArrayList;
import java.util.List;

/**
 * Body that uploads the local ICE candidates of a peer to the backend.
 */
public class CandidatesPush {
    public final List<OfferCandidate> candidates = new ArrayList<>();

    public CandidatesPush(@NonNull SdpCandidate[] candidates) {
        for (SdpCandidate candidate : candidates) {
            this.candidates.add(new OfferCandidate(candidate.sdpMid, String.valueOf(candidate.sdpMLineIndex), candidate.sdp));
        }
    }
}
