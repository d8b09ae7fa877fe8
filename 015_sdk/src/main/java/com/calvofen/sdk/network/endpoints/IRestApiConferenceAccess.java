/*
 * Declares the conference REST endpoints as a Retrofit interface: each method returns a Call the
 * caller runs to send the request. The nested classes are the request bodies, built from SDK
 * models and turned into JSON by the converter. Paths have no leading slash, so Retrofit resolves
 * them under the base URL's path.
 */
package com.calvofen.sdk.network.endpoints;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.sdk.events.restapi.ReplayConferenceResult;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.json.CreateConferenceParams;
import com.calvofen.sdk.json.JoinParameters;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantInvited;
import com.calvofen.sdk.json.SdkConferenceInvitation;
import com.calvofen.sdk.json.SdkConferenceReplayBody;
import com.calvofen.sdk.models.ParticipantPermissions;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v1.JoinConferenceResponse;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IRestApiConferenceAccess {

    // conferences
    @POST("v1/conferences/create")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<CreateConferenceResult> create(@Body CreateConferenceParams body);

    /**
     * A GET with no body, unlike create, which posts parameters to a different path.
     */
    @GET("v1/conferences/demo")
    Call<CreateConferenceResult> demo();

    @POST("v1/conferences/{id}/replay")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ReplayConferenceResult> replay(@Path("id") String conferenceId, @Body SdkConferenceReplayBody body);

    /**
     * No explicit Headers here, so the Content-Type comes from the body converter alone.
     */
    @POST("v1/conferences/{conferenceId}/join")
    Call<JoinConferenceResponse> join(@Path("conferenceId") String conferenceId, @Body JoinParameters body);

    /**
     * The body is always a LeaveBody, whose reason field is sent with it.
     */
    @POST("v1/conferences/{conferenceId}/leave")
    Call<ResponseBody> leave(@Path("conferenceId") String conferenceId, @Body LeaveBody body);

    /**
     * Both invite overloads hit the same URL; Java picks one by the argument's static type, and
     * each sends a different JSON shape.
     */
    @POST("v1/conferences/{conferenceId}/invite")
    Call<ResponseBody> invite(@Path("conferenceId") String conferenceId, @Body SdkConferenceInvitation parameters);

    @POST("v1/conferences/{conferenceId}/invite")
    Call<ResponseBody> invite(@Path("conferenceId") String conferenceId, @Body InvitationNewArch parameters);

    /**
     * The URL placeholder is named peerId but is filled from the userId argument.
     */
    @POST("v1/conferences/{conferenceId}/kick/{peerId}")
    Call<ResponseBody> kick(@Path("conferenceId") String conferenceId, @Path("peerId") String userId);

    @POST("v1/conferences/{conferenceId}/permissions")
    Call<ResponseBody> updatePermissions(@Path("conferenceId") String conferenceId, @Body PermissionsUpdateCollection updates);

    /**
     * Posts with no body; the conference id in the path is the only input.
     */
    @POST("v1/conferences/{id}/decline")
    Call<ResponseBody> decline(@Path("id") String conferenceId);

    @POST("v1/conferences/{id}/error")
    Call<ResponseBody> error(@Path("id") String conferenceId, @Body MediaEngineExceptionBody body);

    @POST("v1/conferences/{id}/videoforwarding")
    Call<ResponseBody> videoForwarding(@Path("id") String conferenceId, @Body @NonNull ForwardingStrategyBody body);

    class LeaveBody {
        /**
         * Defaults to "hangUp"; the field is public and mutable, so a caller can change the reason
         * before the call is made.
         */
        public String reason = "hangUp";
    }

    class PermissionsUpdate {
        /**
         * Pairs one user id with the full permission set that user should have.
         */
        public PermissionsUpdate(@NonNull String userId, @NonNull Set<ConferencePermission> newPermissions) {
            this.userId = userId;
            this.newPermissions = newPermissions;
        }

        @NonNull
        public String userId;
        @NonNull
        public Set<ConferencePermission> newPermissions;
    }

    class PermissionsUpdateCollection {
        public PermissionsUpdateCollection(@NonNull List<ParticipantPermissions> participantPermissions) {
            // Builds one PermissionsUpdate from each entry, taking the participant's id and its
            // permission set.
            this.userPermissions = Map.map(participantPermissions,
                    value -> new PermissionsUpdate(value.participant.getId(), value.permissions));
        }

        @NonNull
        public List<PermissionsUpdate> userPermissions;
    }

    class InvitationNewArch {
        public InvitationNewArch(@NonNull List<ParticipantInvited> participantsInvited) {
            // Builds one InvitationParticipant for each invited entry and sends them as
            // externalProfiles.
            externalProfiles = Map.map(participantsInvited, InvitationParticipant::new);
        }

        @NonNull
        public List<InvitationParticipant> externalProfiles;
    }

    class InvitationParticipant {
        public InvitationParticipant(@NonNull ParticipantInvited invitation) {
            // Each external field is read through an Opt chain, so a missing participant gives
            // null fields instead of an exception.
            this.externalId = Opt.of(invitation.getParticipant())
                    .then(ParticipantInfo::getExternalId)
                    .orNull();
            this.externalName = Opt.of(invitation.getParticipant())
                    .then(ParticipantInfo::getName)
                    .orNull();
            this.externalPhotoUrl = Opt.of(invitation.getParticipant())
                    .then(ParticipantInfo::getAvatarUrl)
                    .orNull();
            // Copied by reference and may be null.
            this.permissions = invitation.getPermissions();
        }

        @Nullable
        public String externalId;
        @Nullable
        public String externalName;
        @Nullable
        public String externalPhotoUrl;
        @Nullable
        public Set<ConferencePermission> permissions;
    }

    class MediaEngineExceptionBody {
        @NonNull
        public static final String type = "SendErrorRequest";

        @Nullable
        public String errorType;
        @Nullable
        public String errorDescription;

        public MediaEngineExceptionBody(@NonNull MediaEngineException exception) {
            // Holds the exception's simple class name; an exception of type MediaEngineException
            // gives "MediaEngineException", and a subclass gives the subclass name.
            errorType = Opt.of(exception).then(MediaEngineException::getClass).then(Class::getSimpleName).orNull();
            // Null when the exception has no message.
            errorDescription = Opt.of(exception).then(MediaEngineException::getMessage).orNull();
        }
    }

    class ForwardingStrategyBody {
        public ForwardingStrategyBody(
                VideoForwardingStrategy type,
                int maxActiveStreams,
                List<String> videoForward
        ) {
            // Nests the values in one object, so the JSON has the form {"forwardingStrategy":
            // {type, params, forwardingVideoList}}.
            this.forwardingStrategy = new ForwardingStrategy(type, maxActiveStreams, videoForward);
        }

        public final ForwardingStrategy forwardingStrategy;
    }

    class ForwardingStrategy {
        public ForwardingStrategy(VideoForwardingStrategy type, int maxActiveStreams, List<String> videoForward) {
            this.type = type;
            // params is created by its field initializer before this body runs, so this line
            // always replaces the default 16; passing 4 gives params.maxActiveStreams = 4.
            this.params.maxActiveStreams = maxActiveStreams;
            this.forwardingVideoList = videoForward;
        }

        public final VideoForwardingStrategy type;
        public final ForwardingStrategyParameters params = new ForwardingStrategyParameters();
        public final List<String> forwardingVideoList;
    }

    class ForwardingStrategyParameters {
        /**
         * Stays 16 only for an instance made directly; ForwardingStrategy always overwrites it.
         */
        public int maxActiveStreams = 16;
    }
}
