package com.calvofen.sdk.push.center.invitation;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Registered by the application for a notification mode, to show invitations and withdraw them.
 */
public interface IIncomingInvitationListener {
    void onInvitation(@NonNull Context context, @NonNull InvitationBundle invitation);

    void onInvitationCanceled(@NonNull Context context, @NonNull String conferenceId);
}
