package com.calvofen.sdk.authent.token;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.json.ConferencePermission;

import java.util.Set;

/**
 * Unknown claims in the decoded payload are ignored. iat and exp are primitive longs, so an absent
 * claim reads as 0; exp is read as seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessTokenBody
{
    @Nullable
    public String iss;

    @Nullable
    public String sub;

    // issue at
    @Nullable
    public long iat;

    // expires at
    @Nullable
    public long exp;

    // set of authorities (tokens scopes)
    @Nullable
    private Set<ConferencePermission> authorities;

    @Nullable
    public String scope;

    // external user id
    @Nullable
    public String external_user_id;

    // internal user id
    @Nullable
    public String user_id;

    @Nullable
    public Set<ConferencePermission> getAuthorities() {
        return authorities;
    }

    /**
     * The received set is kept and changed in place, not copied.
     */
    public void setAuthorities(@Nullable Set<ConferencePermission> authorities) {
        this.authorities = authorities;

        // drop null entries from the received permissions
        if (null != this.authorities) this.authorities.remove(null);
    }
}
