/*
 * Mutable holder for an invitation, exposing a user profile and a countdown timestamp through the
 * Invitation interface; Jackson can fill it through the setters, skipping unknown JSON properties
 * instead of failing.
 */
package calvofen.com.sdk.models.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import calvofen.com.sdk.models.abs.Invitation;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultInvitation implements Invitation {

    private DefaultUserProfile profile;

    /**
     * Primitive, so it stays 0 when the JSON omits it.
     */
    private long countDownTimestamp;

    @Override
    public DefaultUserProfile getProfile() {
        return profile;
    }

    public void setProfile(DefaultUserProfile profile) {
        this.profile = profile;
    }

    @Override
    public long getCountDownTimestamp() {
        return countDownTimestamp;
    }

    public void setCountDownTimestamp(long countDownTimestamp) {
        this.countDownTimestamp = countDownTimestamp;
    }
}
