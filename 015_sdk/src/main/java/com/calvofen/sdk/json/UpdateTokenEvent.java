package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A new conference access token; amu is echoed back in the AckMessage.
 */
@JsonTypeName(EventNames.UPDATE_TOKEN)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateTokenEvent extends Event {
    public String conferenceId;
    public String amu;
    public Content content;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Content {
        public String access_token;
    }

    @Override
    public String getType() {
        return EventNames.UPDATE_TOKEN;
    }
}
