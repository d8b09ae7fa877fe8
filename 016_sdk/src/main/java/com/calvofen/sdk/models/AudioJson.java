/*
 * Jackson model for audio data and duration that keeps its list private. getData returns a fresh
 * copy, and setData copies the elements in and ignores a null argument, so the list never becomes
 * null.
 */
package com.calvofen.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioJson
{
	private List<Double> data = new ArrayList<>();
	private long duration;

	public List<Double> getData()
	{
		List<Double> copy = new ArrayList<>();
		copy.addAll(data);

		return copy;
	}

	public void setData(List<Double> data)
	{
		if (data != null)
		{
			if (this.data == null)
			{
				this.data = new ArrayList<>();
			}
			else
			{
				this.data.clear();
			}

			this.data.addAll(data);
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
