/*
 * Holds a conference invitation, meaning the conference id, the alias and the inviter as a
 * ParticipantNotification, and converts it between an Android Bundle, a string map and that object
 * form. The Bundle and Map constructors read the same six string keys and pass them to the
 * six-argument constructor, which builds the inviter. asMap and asBundle write those keys back out
 * from the conference fields and from the inviter's id and info.
 */
package com.calvofen.sdk.push.center.invitation;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.ParticipantNotification;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;
import java.util.Map;

public class InvitationBundle {

    /**
     * These keys are shared by both readers and both writers. Renaming one breaks round trips with
     * data written under the old key.
     */
    private static final String USER_ID = "UserId";
    private static final String CONFERENCE_ID = "ConfId";
    private static final String CONFERENCE_ALIAS = "ConfAlias";
    private static final String EXTERNAL_ID = "ExternalId";
    private static final String DISPLAY_NAME = "DisplayName";
    private static final String AVATAR_URL = "AvatarUrl";
    @Nullable
    public String conferenceId;
    @Nullable
    public String conferenceAlias;
    @NonNull
    public ParticipantNotification inviter;

    /**
     * Same as the full constructor but with no conference alias.
     */
    public InvitationBundle(@Nullable String userId,
                            @Nullable String displayName,
                            @Nullable String externalId, @Nullable String conferenceId, @Nullable String avatarUrl) {
        this(userId, displayName, externalId, conferenceId, avatarUrl, null);
    }

    public InvitationBundle(@Nullable String userId,
                            @Nullable String displayName,
                            @Nullable String externalId,
                            @Nullable String conferenceId,
                            @Nullable String avatarUrl,
                            @Nullable String conferenceAlias) {
        this.conferenceId = conferenceId;
        this.conferenceAlias = conferenceAlias;


        // A null userId is replaced by an empty string, so the inviter gets a non-null id. Name,
        // external id and avatar stay nullable. The status is always UNKNOWN because the payload
        // carries no status.
        inviter = new ParticipantNotification(Opt.of(userId).or(""),
                new ParticipantInfo(Opt.of(displayName).orNull(),
                        Opt.of(externalId).orNull(),
                        Opt.of(avatarUrl).orNull()),
                ConferenceParticipantStatus.UNKNOWN);
    }

    public InvitationBundle(@NonNull Bundle content) {
        // getString with a null default yields null both for a missing key and for a key stored
        // with a null value, which asBundle can produce.
        this(content.getString(USER_ID, null),
                content.getString(DISPLAY_NAME, null),
                content.getString(EXTERNAL_ID, null),
                content.getString(CONFERENCE_ID, null),
                content.getString(AVATAR_URL, null),
                content.getString(CONFERENCE_ALIAS, null));
    }

    public InvitationBundle(@NonNull Map<String, String> content) {
        this(get(content, USER_ID),
                get(content, DISPLAY_NAME),
                get(content, EXTERNAL_ID),
                get(content, CONFERENCE_ID),
                get(content, AVATAR_URL),
                get(content, CONFERENCE_ALIAS));
    }

    @Nullable
    private static String get(@NonNull Map<String, String> content, @NonNull String id) {
        // A missing key maps to null, the same result as the Bundle path.
        return content.containsKey(id) ? content.get(id) : null;
    }

    @NonNull
    public Map<String, String> asMap() {
        String userId = inviter.getId();
        String externalId = Opt.of(inviter.getInfo())
                .then(info -> info.getExternalId()).orNull();
        String displayName = Opt.of(inviter.getInfo())
                .then(info -> info.getName()).orNull();
        String avatarUrl = Opt.of(inviter.getInfo())
                .then(info -> info.getAvatarUrl()).orNull();

        // Only non-null values are written, so an absent field stays absent instead of appearing
        // with a null value. The constructors here store an empty string in place of a null user
        // id, so USER_ID is written for inviters built by them.
        Map<String, String> output = new HashMap<>();

        if (null != conferenceId)
            output.put(CONFERENCE_ID, conferenceId);
        if (null != conferenceAlias)
            output.put(CONFERENCE_ALIAS, conferenceAlias);
        if (null != externalId)
            output.put(EXTERNAL_ID, externalId);
        if (null != userId)
            output.put(USER_ID, userId);
        if (null != displayName)
            output.put(DISPLAY_NAME, displayName);
        if (null != avatarUrl)
            output.put(AVATAR_URL, avatarUrl);

        return output;
    }

    @NonNull
    public Bundle asBundle() {
        Bundle data = new Bundle();
        // Unlike asMap, these keys are written even when their value is null, and only the alias
        // is skipped when absent. Reading the result back through the Bundle constructor treats
        // both cases the same way.
        data.putString(CONFERENCE_ID, conferenceId);
        if (null != conferenceAlias)
            data.putString(CONFERENCE_ALIAS, conferenceAlias);
        data.putString(USER_ID, inviter.getId());
        data.putString(EXTERNAL_ID, Opt.of(inviter.getInfo())
                .then(info -> info.getExternalId()).orNull());
        data.putString(DISPLAY_NAME, Opt.of(inviter.getInfo())
                .then(info -> info.getName()).orNull());
        data.putString(AVATAR_URL, Opt.of(inviter.getInfo())
                .then(info -> info.getAvatarUrl()).orNull());
        return data;
    }

}
