/*
 * Retrofit endpoints for a conference's lifecycle and control: create, demo, replay, join, leave,
 * invite, kick, permission updates, decline, error reports and video forwarding. Most calls
 * address the conference by its id in the path. The nested classes build the @Body payloads from
 * SDK objects. Their public fields form the request, so renaming a field changes what is sent.
 */
package com.calvofen.sdk.network.endpoints;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.sdk.events.restapi.ReplayConferenceResult;
import com.calvofen.sdk.events.restapi.ResumeConference;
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
    @POST("v1/conferences/create")
    @Headers({"Content-Type: application/json", "Accept: application/json",})
    Call<CreateConferenceResult> create(@Body CreateConferenceParams params);

    @GET("v1/conferences/demo")
    Call<CreateConferenceResult> demo();

    @POST("v1/conferences/{id}/replay")
    @Headers({"Content-Type: application/json", "Accept: application/json",})
    Call<ReplayConferenceResult> replay(@Path("id") String conferenceId, @Body SdkConferenceReplayBody body);

    @POST("v1/conferences/{conferenceId}/join")
    Call<ResumeConference> join(@Path("conferenceId") String conferenceId, @Body JoinParameters params);

    @POST("v1/conferences/{conferenceId}/leave")
    Call<ResponseBody> leave(@Path("conferenceId") String conferenceId, @Body LeaveBody body);

    /**
     * The two invite overloads post to the same path. The compile-time type of the body picks one:
     * SdkConferenceInvitation or InvitationNewArch.
     */
    @POST("v1/conferences/{conferenceId}/invite")
    Call<ResponseBody> invite(@Path("conferenceId") String conferenceId, @Body SdkConferenceInvitation body);

    @POST("v1/conferences/{conferenceId}/invite")
    Call<ResponseBody> invite(@Path("conferenceId") String conferenceId, @Body InvitationNewArch body);

    @POST("v1/conferences/{conferenceId}/kick/{peerId}")
    Call<ResponseBody> kick(@Path("conferenceId") String conferenceId, @Path("peerId") String peerId);

    @POST("v1/conferences/{conferenceId}/permissions")
    Call<ResponseBody> updatePermissions(@Path("conferenceId") String conferenceId, @Body PermissionsUpdateCollection peerId);

    @POST("v1/conferences/{id}/decline")
    Call<ResponseBody> decline(@Path("id") String conferenceId);

    @POST("v1/conferences/{id}/error")
    Call<ResponseBody> error(@Path("id") String conferenceId, @Body MediaEngineExceptionBody body);

    @POST("v1/conferences/{id}/videoforwarding")
    Call<ResponseBody> videoForwarding(@Path("id") String conferenceId, @NonNull @Body ForwardingStrategyBody body);

    class LeaveBody {
        /**
         * There is no constructor, so every LeaveBody sends this reason unless a caller overwrites
         * the field.
         */
        public String reason = "hangUp";
    }

    class PermissionsUpdate {
        @NonNull
        public String userId;

        @NonNull
        public Set<ConferencePermission> newPermissions;

        public PermissionsUpdate(@NonNull String userId, @NonNull Set<ConferencePermission> newPermissions) {
            this.userId = userId;
            this.newPermissions = newPermissions;
        }
    }

    class ForwardingStrategyBody {

       public final ForwardingStrategy forwardingStrategy;

        /**
         * The strategy, limit and id list are nested under a single forwardingStrategy member
         * rather than sent at the top level.
         */
        public ForwardingStrategyBody(VideoForwardingStrategy type, int maxVideos, List<String> peerIds) {
             this.forwardingStrategy = new ForwardingStrategy(type, maxVideos, peerIds);
        }
    }

    class ForwardingStrategyParameters {
        /**
         * The constructor of ForwardingStrategy always overwrites this default with its maxVideos
         * argument. For example, maxVideos 4 sends maxActiveStreams 4, so the 16 only remains for
         * instances built elsewhere.
         */
        public int maxActiveStreams = 16;
    }

    class ForwardingStrategy {
        public final VideoForwardingStrategy type;
        public final ForwardingStrategyParameters params;
        public final List<String> forwardingVideoList;

        public ForwardingStrategy(VideoForwardingStrategy type, int maxVideos, List<String> peerIds) {
            this.params = new ForwardingStrategyParameters();
            this.type = type;
            this.params.maxActiveStreams = maxVideos;

            // The caller's list is stored by reference. Changing it before the request is
            // serialized changes the payload.
            forwardingVideoList = peerIds;
        }
    }

    class MediaEngineExceptionBody {

        /**
         * A static constant, so it is shared by every instance rather than set per error.
         */
        @NonNull
        public static final String type = "SendErrorRequest";

        @SuppressWarnings("FieldCanBeLocal") //do not use this but send it
        @Nullable
        public String errorType;

        @SuppressWarnings("FieldCanBeLocal") //do not use this but send it
        @Nullable
        public String errorDescription;

        public MediaEngineExceptionBody(@NonNull MediaEngineException mediaEngineException) {
            // getClass gives the runtime class, so a subclass of MediaEngineException reports its
            // own simple name. The description is the exception's message and may be null.
            errorType = Opt.of(mediaEngineException).then(MediaEngineException::getClass).then(Class::getSimpleName).orNull();
            errorDescription = Opt.of(mediaEngineException).then(Throwable::getMessage).orNull();
        }
    }

    class PermissionsUpdateCollection {
        @NonNull
        public List<PermissionsUpdate> userPermissions;

        public PermissionsUpdateCollection(@NonNull List<ParticipantPermissions> updates) {
            // The provide callback turns each ParticipantPermissions into a PermissionsUpdate. It
            // carries the participant's id from getId() and its permission set unchanged.
            this.userPermissions = Map.map(updates, new Map.Consumer<ParticipantPermissions, PermissionsUpdate>() {
                @NonNull
                @Override
                public PermissionsUpdate provide(@NonNull ParticipantPermissions given) {
                    return new PermissionsUpdate(given.participant.getId(), given.permissions);
                }
            });
        }
    }

    class InvitationNewArch {
        @NonNull
        public List<InvitationParticipant> externalProfiles;

        public InvitationNewArch(@NonNull List<ParticipantInvited> invitations) {
            // Each ParticipantInvited is converted through the InvitationParticipant constructor.
            this.externalProfiles = Map.map(invitations, InvitationParticipant::new);
        }
    }

    class InvitationParticipant {
        @Nullable
        public String externalId;

        @Nullable
        public String externalName;

        @Nullable
        public String externalPhotoUrl;

        @Nullable
        public Set<ConferencePermission> permissions;

        public InvitationParticipant(@NonNull ParticipantInvited participant) {
            // The fields are renamed on the way: getName fills externalName and getAvatarUrl fills
            // externalPhotoUrl. The permission set is passed through as given.
            this.externalId = Opt.of(participant.getParticipant()).then(ParticipantInfo::getExternalId).orNull();
            this.externalName = Opt.of(participant.getParticipant()).then(ParticipantInfo::getName).orNull();
            this.externalPhotoUrl = Opt.of(participant.getParticipant()).then(ParticipantInfo::getAvatarUrl).orNull();
            this.permissions = participant.getPermissions();
        }
    }
}
