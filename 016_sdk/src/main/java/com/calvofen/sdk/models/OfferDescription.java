/*
 * Jackson-bindable SDP type and body; the empty constructor allows deserialization, and the other
 * builds an instance directly.
 */
package com.calvofen.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferDescription
{
	public String type;
	public String sdp;

	public OfferDescription()
	{
	}

	public OfferDescription(String type, String sdp)
	{
		this.type = type;
		this.sdp = sdp;
	}
}
