package com.calvofen.sdk.services;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.push.center.NotificationCenterFactory;
import com.calvofen.push.center.invitation.IIncomingInvitationListener;
import com.calvofen.push.center.invitation.InvitationBundle;
import com.calvofen.push.center.management.EnforcedNotificationMode;
import com.calvofen.push.center.management.NotificationMode;
import com.calvofen.push.center.management.VersionFilter;
import com.calvofen.push.utils.Annotate;
import com.calvofen.sdk.AbstractCalvofenService;
import com.calvofen.sdk.CalvofenSdk;
import com.calvofen.sdk.json.UserInfo;
import com.calvofen.sdk.models.User;
import com.calvofen.sdk.services.holder.ServiceProviderHolder;
import com.calvofen.sdk.services.notification.INotificationTokenProvider;
import com.calvofen.sdk.services.notification.NotificationTokenHolderFactory;
import com.calvofen.sdk.utils.NoDocumentation;

import eu.codlab.simplepromise.Promise;

import java.util.List;

/**
 * A facade over the static NotificationTokenHolderFactory.provider and
 * NotificationCenterFactory.instance. Every setting here is process-wide, not tied to this service
 * instance.
 */
@Annotate
public class NotificationService extends AbstractCalvofenService {
    @NoDocumentation
    public NotificationService(@NonNull CalvofenSdk instance) {
        super(instance, ServiceProviderHolder.DEFAULT);
    }

    @Nullable
    public INotificationTokenProvider getNotificationTokenProvider() {
        // Reads the shared static field, so it returns whatever any caller set last, or null.
        return NotificationTokenHolderFactory.provider;
    }

    /**
     * Set the Notification registration credentials provider
     *
     * @param provider a {@link INotificationTokenProvider}
     * @return this service
     */
    @NonNull
    public NotificationService setNotificationTokenProvider(@Nullable INotificationTokenProvider provider) {
        // Overwrites the shared static provider for the whole process. Passing null removes it.
        NotificationTokenHolderFactory.provider = provider;
        return this;
    }

    /**
     * Set the notification to be enforced
     *
     * @param enforcedNotificationMode the notification mode
     * @return this service
     */
    @NonNull
    public NotificationService setEnforcedNotificationMode(@NonNull final EnforcedNotificationMode enforcedNotificationMode) {
        // Returns this so that configuration calls can be chained.
        NotificationCenterFactory.instance.setEnforcedNotificationMode(enforcedNotificationMode);
        return this;
    }

    /**
     * Register a mode of the notification center along with a provider for incoming notification, if required
     *
     * @param mode     a {@link NotificationMode}
     * @param provider an {@link IIncomingInvitationListener} or null
     * @return this service
     */
    @NonNull
    public NotificationService register(@NonNull NotificationMode mode, @Nullable IIncomingInvitationListener provider) {
        // A literal null as the second argument does not compile because it matches both register
        // overloads. A typed variable or a cast picks one.
        NotificationCenterFactory.instance.register(mode, provider);
        return this;
    }

    /**
     * Register a mode of the notification center along with a version filter
     *
     * @param mode     a {@link NotificationMode}
     * @param provider a {@link VersionFilter} to know which device to filter in your notification adapter
     * @return this service
     */
    @NonNull
    public NotificationService register(@NonNull NotificationMode mode, @NonNull VersionFilter provider) {
        // Same mode registration as the listener overload, but with a VersionFilter instead.
        NotificationCenterFactory.instance.register(mode, provider);
        return this;
    }

    /**
     * Notify that an incoming notification has been received
     *
     * @param context          the application context
     * @param invitationBundle the invitation bundle
     */
    public void onInvitationReceived(@NonNull Context context, @NonNull InvitationBundle invitationBundle) {
        // The bundle is converted to a map, and this device's manufacturer and API level are sent
        // along with it.
        NotificationCenterFactory.instance.onInvitationReceived(context, invitationBundle.asMap(), Build.MANUFACTURER, Build.VERSION.SDK_INT);
    }

    @NonNull
    public String onInvitationCanceledReceived(@NonNull Context context, @NonNull InvitationBundle invitationBundle) {
        // Same inputs as onInvitationReceived. The notification center's String result is returned
        // unchanged.
        return NotificationCenterFactory.instance.onInvitationCanceledReceived(context, invitationBundle.asMap(), Build.MANUFACTURER, Build.VERSION.SDK_INT);
    }

    /**
     * Invite users to the given conference
     *
     * @param conferenceId   the conferenceId
     * @param participantIds the users to invite
     * @return the promise to be resolved
     */
    @NonNull
    public Promise<List<User>> invite(final String conferenceId, List<UserInfo> participantIds) {
        // Delegates to the conference service and uses no state of this service.
        return CalvofenSdk.conference().invite(conferenceId, participantIds);
    }

}
