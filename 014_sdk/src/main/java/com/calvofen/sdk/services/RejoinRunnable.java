/*
 * Watches a conference connection every ten seconds on the given Handler and asks the
 * ConferenceService to rejoin when the peer connection has dropped. start() posts the first check;
 * each run posts itself again, so one start keeps the cycle going until it is canceled.
 */
package com.calvofen.sdk.services;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.utils.Opt;

import org.webrtc.PeerConnection;

class RejoinRunnable implements Runnable {

    /**
     * Delay in milliseconds (10000 ms = 10 s), used for the first check and for every repost.
     */
    private final static int CONFERENCE_CONNECTED_CHECK_DELAY = 10000;
    @NonNull
    private Handler mHandler;
    @NonNull
    ConferenceService mService;

    private boolean mCanceled;

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    private RejoinRunnable() {
        setCanceled(false);
    }

    RejoinRunnable(@NonNull ConferenceService service, @NonNull Handler handler) {
        this();

        this.mService = service;
        this.mHandler = handler;
    }

    void start() {
        mHandler.postDelayed(this, CONFERENCE_CONNECTED_CHECK_DELAY);
    }


    /**
     * Setting true ends the cycle at the next run, which returns before reposting; setting false
     * afterwards does not restart it, start() must be called again.
     */
    void setCanceled(boolean canceled) {
        mCanceled = canceled;
    }

    private boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void run() {
        if (isCanceled()) return;

        if (mService.isInConference()) {
            if (!mService.isRejoining()) {
                // A null state counts as healthy through or(false); only CLOSED, DISCONNECTED or
                // FAILED lead to rejoin(), and never while a rejoin is already under way.
                boolean badState = Opt.of(mService.getPeerConnectionState())
                        .then(state -> state == PeerConnection.PeerConnectionState.CLOSED
                                || state == PeerConnection.PeerConnectionState.DISCONNECTED
                                || state == PeerConnection.PeerConnectionState.FAILED)
                        .or(false);

                if (badState) {
                    logger.d("Rejoin because Peer Connection state is " +
                            mService.getPeerConnectionState());
                    mService.rejoin();
                }
            }
        }

        //we always re-add the rejoin runnable
        mHandler.postDelayed(this, CONFERENCE_CONNECTED_CHECK_DELAY);
    }
}
