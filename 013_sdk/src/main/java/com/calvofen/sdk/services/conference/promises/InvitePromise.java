/*
 * Invites a list of participants to a given conference. The request body is chosen by the manifest
 * metadata flag "calvofen_invitation_old_arch": when it reads "true", the old
 * SdkConferenceInvitation body is sent with external ids; otherwise the InvitationNewArch body is
 * sent with the full invited list. Timeout callbacks are reset at the start of every attempt. The
 * promise resolves with null once the call returns without an exception, and rejects with an error
 * mapped to INVITE when it fails.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.sdk.json.ParticipantInvited;
import com.calvofen.sdk.json.SdkConferenceInvitation;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.AndroidManifest;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class InvitePromise extends AbstractPromiseable<Void, IRestApiConferenceAccess>
{

    private final String TAG = InvitePromise.class.getSimpleName();
    private final List<ParticipantInvited> participantsInvited;
    private final String conferenceId;

    public InvitePromise(@NonNull ConferenceService parent,
                         @NonNull MediaDeviceService mediaDeviceService,
                         @Nullable IRestApiConferenceAccess provider,
                         @Nullable ConferenceInformation information,
                         @NonNull EventBus eventBus,
                         @NonNull String conferenceId,
                         @NonNull List<ParticipantInvited> participantsInvited)
    {
        super(parent, mediaDeviceService, provider, information, eventBus);
        this.participantsInvited = participantsInvited;
        this.conferenceId = conferenceId;
    }

    @Override
    protected @NonNull
    Promise<Void> createPromise(@NonNull IRestApiConferenceAccess api)
    {
        return new Promise<>((PromiseSolver<Void>) solver -> {
            // The callbacks are reset before the null-id check, so the reset happens even for a
            // call that is rejected immediately.
            removeTimeoutCallbacks();
            sendTimeoutCallbacks();

            // conferenceId is annotated NonNull but still checked; a null id rejects with
            // IllegalStateException, and the return stops any request from being sent.
            if (null == conferenceId)
            {
                Promise.reject(solver, new IllegalStateException("You're not in a conference"));
                return;
            }

            // The old body is used only when the metadata value is exactly "true". A missing key
            // reads as the "false" default, and any exception while reading leaves the flag false.
            boolean useOldArch = false;

            try
            {
                useOldArch = "true".equals(AndroidManifest.readMetadata(getParent().getContext(), "calvofen_invitation_old_arch", "false"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // For each invited participant, the external id becomes an empty string when the
            // participant or its id is null. This list is built on both paths but is used only by
            // the old body.
            List<String> externalIds = Map.map(participantsInvited, invitedParticipant -> Opt.of(invitedParticipant.getParticipant())
                    .then(info -> info.getExternalId())
                    .or(""));

            Call<ResponseBody> user;

            if (useOldArch)
            {
                // The old body takes null as its first argument and the external ids as its
                // second.
                user = api
                        .invite(conferenceId, new SdkConferenceInvitation(null, externalIds));
            }
            else {

                // The new body sends the full ParticipantInvited objects instead of just their
                // external ids.
                user = api.invite(conferenceId, new IRestApiConferenceAccess.InvitationNewArch(participantsInvited));
            }

            HttpHelper.enqueue(user, (response, object, exc) -> {
                if (null != exc) {
                    solver.reject(HttpHelper.manageThrowableOrServerError(exc, ServerErrorOrigin.INVITE));
                } else {
                    // The response body is ignored, and success resolves with null because the
                    // result type is Void.
                    solver.resolve((Void) null);
                }
            });
        });
    }
}
