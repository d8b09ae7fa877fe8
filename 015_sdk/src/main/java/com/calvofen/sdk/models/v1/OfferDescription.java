package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A session description sent by the backend: SDP type, SDP text and the offer id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferDescription {
    public String type;
    public String sdp;
    public String oid;

    /**
     * Jackson needs this no-argument constructor to deserialize.
     */
    public OfferDescription() {
    }

    public OfferDescription(String type, String sdp, String oid) {
        this.type = type;
        this.sdp = sdp;
        this.oid = oid;
    }
}
