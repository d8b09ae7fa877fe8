/*
 * Jackson model of a phone number in raw and E.164 form, with validated, validable and default
 * flags; unknown JSON fields are ignored during binding.
 */
package com.calvofen.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Phone
{
	private String rawPhoneNumber;
	private String e164PhoneNumber;
	private boolean validated;
	private boolean validable;

	/**
	 * The JSON key is "default", which is a Java keyword, so the annotation maps it to the
	 * isDefault field.
	 */
	@JsonProperty("default")
	private boolean isDefault;

	public String getRawPhoneNumber()
	{
		return rawPhoneNumber;
	}

	public void setRawPhoneNumber(String rawPhoneNumber)
	{
		this.rawPhoneNumber = rawPhoneNumber;
	}

	public String getE164PhoneNumber()
	{
		return e164PhoneNumber;
	}

	public void setE164PhoneNumber(String e164PhoneNumber)
	{
		this.e164PhoneNumber = e164PhoneNumber;
	}

	public boolean isValidated()
	{
		return validated;
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}

	public boolean isValidable()
	{
		return validable;
	}

	public void setValidable(boolean validable)
	{
		this.validable = validable;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean aDefault)
	{
		isDefault = aDefault;
	}
}
