/*
 * Holds an SDP type and body and extracts the first SSRC found in the body; ssrc stays 0 when no
 * line carries the tag.
 */
package com.calvofen.sdk.media.peer;

public class SdpDescription
{
	public String type;
	public String sdp;
	public long ssrc;

	public SdpDescription(String type, String sdp)
	{
		final String SSRC_TAG_KEY = "a=ssrc:";
		this.type = type;
		this.sdp = sdp;
		this.ssrc = 0;
		String lines[] = sdp.split("\\r?\\n");

		// parsing SDP, searching for incoming ssrc value
		for( int i = 0; i < lines.length; i++ ) {
			if( lines[i].contains(SSRC_TAG_KEY) ) {
				// Takes the text after the tag up to the first whitespace, so "a=ssrc:12345
				// cname:x" gives 12345. Non-numeric text throws NumberFormatException.
				this.ssrc = Long.parseLong(lines[i].substring(SSRC_TAG_KEY.length()).split("\\s")[0]);
				break;
			}
		}
	}
}
