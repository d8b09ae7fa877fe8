/*
 * Pairs an SdpDescription with its list of SDP candidates in a mutable holder. The getters return
 * the stored references as they were given, and nothing stops either field from being null.
 */
package com.calvofen.sdk.media.peer;

import com.calvofen.android.media.SdpCandidate;

import java.util.List;

public class SdpMessage
{
	private SdpDescription mDescription;
	private List<SdpCandidate> mCandidates;

	public SdpMessage(SdpDescription description, List<SdpCandidate> candidates)
	{
		mDescription = description;
		mCandidates = candidates;
	}

	public SdpDescription getDescription()
	{
		return mDescription;
	}

	public void setDescription(SdpDescription description)
	{
		mDescription = description;
	}

	public List<SdpCandidate> getCandidates()
	{
		return mCandidates;
	}

	public void setCandidates(List<SdpCandidate> candidates)
	{
		mCandidates = candidates;
	}
}
