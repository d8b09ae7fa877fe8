package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An ICE candidate as exchanged with the backend; mLine is the media line index as a decimal
 * string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferCandidate {
    @JsonProperty("mid")
    private String mid;

    @JsonProperty("mLine")
    private String mLine;

    @JsonProperty("sdp")
    private String sdp;

    /**
     * Jackson needs this no-argument constructor to deserialize.
     */
    public OfferCandidate() {
    }

    public OfferCandidate(String mid, String mLine, String sdp) {
        this.mid = mid;
        this.mLine = mLine;
        this.sdp = sdp;
    }

    public String getMid() {
        return mid;
    }

    public String getmLine() {
        return mLine;
    }

    public String getSdp() {
        return sdp;
    }
}
