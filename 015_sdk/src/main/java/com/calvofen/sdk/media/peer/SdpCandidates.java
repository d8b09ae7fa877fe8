package com.calvofen.sdk.media.peer;

import androidx.annotation.NonNull;

import com.calvofen.android.media.SdpCandidate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The ICE candidates gathered so far, per peer. Not synchronized: MediaSDK guards it.
 */
public class SdpCandidates {

    private final HashMap<String, List<SdpCandidate>> candidates = new HashMap<>();

    public void add(@NonNull String peer, @NonNull SdpCandidate candidate) {
        List<SdpCandidate> list = candidates.get(peer);
        if (null == list) {
            list = new ArrayList<>();
            candidates.put(peer, list);
        }
        list.add(candidate);
    }

    /**
     * A copy of the candidates of the peer; empty when none was gathered.
     */
    @NonNull
    public List<SdpCandidate> candidates(@NonNull String peer) {
        List<SdpCandidate> list = candidates.get(peer);
        return null != list ? new ArrayList<>(list) : new ArrayList<>();
    }
}
