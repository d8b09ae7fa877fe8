/*
 * Extends MediaEngine to drive the SDP exchange with a peer. An answer is produced by creating the
 * connection, applying the remote offer and candidates, registering a pending ANSWER operation,
 * and then asking the engine for the answer. Engine callbacks return through onSessionCreated and
 * onIceGatheringComplete, which call unlockPeerOperation to complete the matching
 * PendingPeerOperation. Pending operations and discovered ICE candidates are kept per instance,
 * but the two locks guarding them and the description timeout are static and shared by all
 * instances.
 */
package com.calvofen.sdk.media;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineException;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.sdk.media.peer.PendingPeerCallback;
import com.calvofen.sdk.media.peer.PendingPeerOperation;
import com.calvofen.sdk.media.peer.SdpCandidates;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.media.peer.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaCodecVideoHelperFactory;

public class MediaSDK
		extends MediaEngine
{
	public final static String TAG = MediaSDK.class.getSimpleName();
	/**
	 * Timeout passed to waitOperation for every pending SDP operation; it is static, so
	 * setDescriptionTimeout changes it for all instances.
	 */
	private static long DescriptionTimeout = 5000;
	/**
	 * Static, so a single lock serializes access to mPeerOperations across every MediaSDK
	 * instance.
	 */
	private static final Object mOperationLock = new Object();
	private static final Object mCandidateLock = new Object();

	@NonNull
	private SdpCandidates mPeerCandidates = new SdpCandidates();

	@NonNull
	private List<PendingPeerOperation> mPeerOperations = new ArrayList<>();

	public static void setDescriptionTimeout(long descriptionTimeout)
	{
		DescriptionTimeout = descriptionTimeout;
	}

	/**
	 * Returns the static Context held by MediaEngine, as last set by setContext.
	 */
	public static Context context()
	{
		return Context;
	}

	public MediaSDK(@NonNull Context context,
                    @NonNull String id,
                    @NonNull StreamListener listener,
                    @NonNull CameraVideoCapturer.CameraEventsHandler cameraListener,
                    boolean videoEnabled,
                    boolean buildDefaultAudioTrack, @Nullable AbstractNativeMediaCryptoCallback callback)
			throws MediaEngineException
	{
		super(context, id, listener, cameraListener, videoEnabled, buildDefaultAudioTrack, callback);
		// The codec listing only feeds debug logs, and any exception here is caught and ignored,
		// so only the super constructor can make construction fail.
		try
		{
			Log.d(TAG, "MediaSDK: constructed an instance of Media with the following codecs available");
			ArrayList<MediaCodecInfo> codecs = MediaCodecVideoHelperFactory.getCodecs();
			// MediaCodecInfo and its name, encoder and supported-type methods exist from API 16,
			// which is why the loop is guarded.
			if (Build.VERSION.SDK_INT >= 16)
			{
				for (MediaCodecInfo info : codecs)
				{
					Log.d(TAG, "codec :: " + info.getName() + " encoder:=" + info.isEncoder() + " types:=" + Arrays.toString(info.getSupportedTypes()));
				}
			}
		} catch (Exception e)
		{
		}
	}

    protected void onEglBaseRecreated(@NonNull EglBase newEglBase) {
        // Posts on the default EventBus so that subscribers learn of newEglBase.
        EventBus.getDefault().post(new EglBaseRefreshEvent(newEglBase));
    }

    public void createAnswerForPeer(@NonNull final String id,
                                    long ssrc,
                                    @NonNull SdpDescription offerDescription,
                                    @NonNull List<SdpCandidate> candidates,
                                    boolean isMaster,
                                    @NonNull final PendingPeerCallback listener)
            throws MediaEngineException
    {
        // Order matters: the connection must exist before the remote offer and candidates are
        // applied to it. setPeerDescription signals failure by returning a non-null error text.
        createConnection(id, isMaster);
        String description = setPeerDescription(id, ssrc, offerDescription.type, offerDescription.sdp);
        if (null != description)
        {
            throw new MediaEngineException(String.format("Unable set remote SDP for Peer: %s :: %s", id, description));
        }

        for (SdpCandidate candidate : candidates)
        {
            setPeerCandidate(id, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        }

        // The ANSWER operation is registered before createAnswer so that the onSessionCreated
        // callback finds it; if it were registered later, unlockPeerOperation would only log a
        // warning. A second pending ANSWER for the same id throws.
        WaitForSdpMessage(id, Type.ANSWER, listener);
        if (!createAnswer(id))
        {
            throw new MediaEngineException(String.format("Unable to create answer for Peer: %s", id));
        }
    }

	/**
	 * Applies a remote answer, then its candidates, to a connection created earlier for id; no
	 * pending operation is registered here.
	 */
	public void addPeerFromAnswer(@NonNull final String id,
                                  long ssrc,
                                  @NonNull SdpDescription answerDescription,
                                  @NonNull List<SdpCandidate> candidates)
			throws MediaEngineException
	{
		String description = setPeerDescription(id, ssrc, answerDescription.type, answerDescription.sdp);
		if (null != description)
		{
			throw new MediaEngineException(String.format("Unable set remote SDP for Peer: %s :: %s", id, description));
		}

		for (SdpCandidate candidate : candidates)
		{
			setPeerCandidate(id, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
		}
	}

	public void onSessionCreated(@NonNull String id, @NonNull String type, @NonNull String description)
	{
		Log.d(TAG, String.format("Session description received for peer: %s with type: %s and SDP: %s", id, type, description));
		// Type.fromString yields null for an unrecognised type string, and such a description is
		// logged and dropped.
		Type operationType = Type.fromString(type);
		if (null != operationType)
		{
			unlockPeerOperation(operationType, id, new SdpDescription(type, description));
		}
		else
		{
			Log.w(TAG, String.format("Session description received from an unknown type: %s", type));
		}
	}

	public void onIceCandidateDiscovered(@NonNull String id, @NonNull SdpCandidate[] candidates)
	{
		Log.d(TAG, String.format("ICE candidate discovered for peer: %s with id", id));
		// The listener is notified first, outside the lock; the candidates are stored afterwards.
		mStreamListener.onIceCandidateDiscovered(id, candidates);
		synchronized (mCandidateLock)
		{
			for (SdpCandidate candidate : candidates)
			{
				mPeerCandidates.add(id, candidate);
			}
		}
	}

	public void onIceGatheringComplete(@NonNull String id)
	{
		Log.d(TAG, String.format("ICE candidate gathering complete for peer: %s", id));
		List<SdpCandidate> candidates = null;
		SdpDescription description = null;

		synchronized (mCandidateLock)
		{
			candidates = mPeerCandidates.candidates(id);
		}

		if (candidates.isEmpty())
		{
			Log.w(TAG, String.format("No ICE candidate gathered for peer: %s", id));
		}

		// The CANDIDATES operation is unlocked with a null description, including when no
		// candidate was gathered.
		unlockPeerOperation(Type.CANDIDATES, id, description);
	}

	public void unsetStreamListener()
	{
		// Replaces the listener with a no-op one, so later callbacks such as
		// onIceCandidateDiscovered are dropped without needing null checks.
		mStreamListener = new StreamListener()
		{
			public void onStreamAdded(@NonNull String id, @NonNull MediaStream stream)
			{
			}

			public void onStreamUpdated(@NonNull String id, @NonNull MediaStream stream)
			{
			}

			public void onStreamRemoved(@NonNull String id)
			{
			}

			public void onScreenStreamAdded(@NonNull String id, @NonNull MediaStream stream)
			{
			}

			public void onScreenStreamRemoved(@NonNull String id)
			{
			}

			public void onShutdown()
			{
			}

			@Override
			public void onIceCandidateDiscovered(String id, SdpCandidate[] candidates)
			{
			}
		};
	}

	private void createConnection(String id, boolean isMaster)
			throws MediaEngineException
	{
		// createPeerConnection signals failure by returning false, which is turned here into a
		// MediaEngineException.
		if (!createPeerConnection(id, isMaster))
		{
			throw new MediaEngineException(String.format("Unable to create connection with Peer: %s", id));
		}
	}

	@NonNull
	private PendingPeerOperation createPeerOperation(@NonNull Type type, @NonNull String id)
			throws MediaEngineException
	{
		PendingPeerOperation operation = new PendingPeerOperation(type, id);
		synchronized (mOperationLock)
		{
			// Duplicate detection relies on PendingPeerOperation equality; a second operation of
			// the same type for the same peer throws instead of being queued.
			if (mPeerOperations.contains(operation))
			{
				throw new MediaEngineException(
						String.format("An operation of type: %s is already pending for peer: %s", type.name(), id));
			}
			mPeerOperations.add(operation);
		}
		return operation;
	}

	private void unlockPeerOperation(@NonNull Type type, @NonNull String id, @Nullable SdpDescription value)
	{
	    Log.d(TAG, "unlockPeerOperation: " + type + " " + id + " " + value);
		synchronized (mOperationLock)
		{
			boolean isFound = false;
			// tryUnlock decides whether an operation matches. The first match is removed and the
			// loop stops at once, so the iterator never advances after the list changes, which
			// would otherwise throw ConcurrentModificationException.
			for (PendingPeerOperation operation : mPeerOperations)
			{
			    Log.d(TAG, "unlockPeerOperation: " + operation + " :: valid value ? " + (null == value));
				if (operation.tryUnlock(type, id, value))
				{
					isFound = true;
					mPeerOperations.remove(operation);
					break;
				}
			}

			if (!isFound)
			{
				Log.w(TAG, String.format("No pending operation found for peer: %s with type: %s", id, type.name()));
			}
		}
	}

	/**
	 * Registers the operation, attaches the listener, and then waits using the shared
	 * DescriptionTimeout; exceptions from createPeerOperation reach the caller.
	 */
	private void WaitForSdpMessage(@NonNull String id, @NonNull Type type, @NonNull PendingPeerCallback listener)
			throws MediaEngineException
	{
		PendingPeerOperation descriptionOperation = createPeerOperation(type, id);
		descriptionOperation.setListener(listener);
		descriptionOperation.waitOperation(DescriptionTimeout);
	}

	/**
	 * Sets the static MediaEngine.Context that context() returns; the change affects every
	 * instance.
	 */
	public static void setContext(@NonNull Context context) {
    	MediaEngine.Context = context ;
	}
}
