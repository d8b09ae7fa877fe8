/*
 * Routes push invitations and cancellations to one listener, chosen by the enforced notification
 * mode. Listeners and version filters are stored per NotificationMode in Holder objects.
 * getIncomingInvitation walks the enforced mode's list in order and stops at the first mode that
 * has a holder whose filters do not match this device. Remote messages enter through
 * manageRemoteMessage, which dispatches on the "NotifType" key. Bus events enter through
 * ReceiveSpecificEvents, which is subscribed only after init has stored the context and login
 * getter.
 */
package com.calvofen.sdk.push.center;

import android.content.Context;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.calvofen.sdk.push.center.invitation.IIncomingInvitationListener;
import com.calvofen.sdk.push.center.invitation.InvitationBundle;
import com.calvofen.sdk.push.center.management.EnforcedNotificationMode;
import com.calvofen.sdk.push.center.management.NotificationMode;
import com.calvofen.sdk.push.center.management.PushConferenceDestroyed;
import com.calvofen.sdk.push.center.management.VersionFilter;
import com.calvofen.sdk.push.center.subscription.event.ConferenceEndedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.InvitationReceivedNotificationEvent;
import com.calvofen.sdk.push.utils.Annotate;
import com.calvofen.sdk.utils.Getter;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Annotate
public class NotificationCenter {
    private static final String TAG = NotificationCenter.class.getSimpleName();

    /**
     * Shared instance created at class load; the private constructor means every registration and
     * message goes through this object.
     */
    public static NotificationCenter instance = new NotificationCenter();

    /**
     * One Holder per mode. NONE is pre-seeded by the constructor, so a mode list that reaches NONE
     * stops there with NONE's listener, which is null unless one was registered for NONE.
     */
    private Map<NotificationMode, Holder> invitationProviderForModes = new HashMap<>();

    @NonNull
    private EnforcedNotificationMode enforcedNotificationMode = EnforcedNotificationMode.FULLSCREEN_INCOMING_CALL;

    @Nullable
    private Context context;

    @NonNull
    private ReceiveSpecificEvents events = new ReceiveSpecificEvents();

    /**
     * Asked on each invitation; none is shown while no participant is logged in.
     */
    @Nullable
    private Getter<Boolean> isLoggedIn;

    private NotificationCenter() {
        this.invitationProviderForModes.put(NotificationMode.NONE, new Holder());
    }

    public void init(@NonNull EventBus bus, @NonNull Context context, @NonNull Getter<Boolean> isLoggedIn) {
        this.context = context;
        this.isLoggedIn = isLoggedIn;
        // The check lets init be called again to replace the context and login getter without
        // registering the same subscriber twice.
        if (!bus.isRegistered(events)) {
            bus.register(events);
        }
    }

    public NotificationCenter setEnforcedNotificationMode(@NonNull EnforcedNotificationMode enforcedNotificationMode) {
        this.enforcedNotificationMode = enforcedNotificationMode;
        return this;
    }

    /**
     * Creates the holder on first use. Passing null clears the listener but keeps that mode's
     * filters.
     */
    public NotificationCenter register(@NonNull NotificationMode mode, @Nullable IIncomingInvitationListener provider) {
        Holder holder = this.invitationProviderForModes.get(mode);
        if (null == holder) {
            holder = new Holder();
            this.invitationProviderForModes.put(mode, holder);
        }
        holder.invitationHolder = provider;
        return this;
    }

    /**
     * Filters are deduplicated by contains (equals). Adding a filter to a mode with no listener
     * yet leaves a holder with a null listener; that holder still ends the search when not
     * filtered.
     */
    public NotificationCenter register(@NonNull NotificationMode mode, @NonNull VersionFilter filter) {
        Holder holder = this.invitationProviderForModes.get(mode);
        if (null == holder) {
            holder = new Holder();
            this.invitationProviderForModes.put(mode, holder);
        }

        if (!holder.filters.contains(filter))
            holder.filters.add(filter);
        return this;
    }

    /**
     * Goes through the private map-based path, so the login check applies here too.
     */
    public void onInvitationReceived(@NonNull Context context, @NonNull InvitationBundle invitationBundle) {
        onInvitationReceived(context, invitationBundle.asMap());
    }

    /**
     * Notifies the listener of the first enforced mode not filtered out that the invitation was canceled.
     *
     * @param context      the application context
     * @param conferenceId the id of the canceled conference
     * @return the given conference id
     */
    @NonNull
    public String onInvitationCanceledReceived(@NonNull Context context, @NonNull String conferenceId) {
        // Unlike invitations, cancellations are forwarded whatever the login state.
        IIncomingInvitationListener listener = getIncomingInvitation();
        if (null != listener)
            listener.onInvitationCanceled(context, conferenceId);
        return conferenceId;
    }

    /**
     * Passes the invitation to the listener of the first enforced mode not filtered out.
     *
     * @param context the application context
     * @param message the remote push associated
     */
    private void onInvitationReceived(@NonNull Context context, @NonNull Map<String, String> message) {
        IIncomingInvitationListener listener = getIncomingInvitation();
        // A null getter, as before init, lets the invitation through; a getter returning false or
        // null drops it.
        if (null != listener && (null == isLoggedIn || Boolean.TRUE.equals(isLoggedIn.get()))) {
            InvitationBundle invitationBundle = new InvitationBundle(message);
            listener.onInvitation(context, invitationBundle);
        }
    }

    /**
     * Behaviour of onInvitationReceived depends on the enforced mode.
     *
     * @param context the application context
     * @param message the remote push associated.
     * @return true if the message carried a notification type
     */
    boolean manageRemoteMessage(@NonNull Context context, @NonNull Map<String, String> message) {
        // Messages without the key return false, so the caller can treat them as not handled here.
        if (message.containsKey("NotifType")) {
            //we have calvofen remote message :)
            String notification_type = message.get("NotifType");
            // A null or empty type becomes "" and falls to default, which still returns true.
            if (null == notification_type || TextUtils.isEmpty(notification_type))
                notification_type = "";
            // "1" is an invitation and "5" a cancellation; any other type is consumed silently.
            switch (notification_type) {
                case "1":
                    onInvitationReceived(context, message);
                    break;
                case "5":

                    //forwards canceled invitation
                    String conferenceId = Opt.of(new InvitationBundle(message))
                            .then(value -> value.conferenceId)
                            .or("");

                    // The id falls back to "" when the bundle yields none. The destroyed event is
                    // posted on the default bus even when no listener was found.
                    conferenceId = onInvitationCanceledReceived(context, conferenceId);
                    EventBus.getDefault()
                            .post(new PushConferenceDestroyed(conferenceId));

                    break;
                default:
                    break;
            }

            return true;
        }

        return false;
    }

    @Nullable
    private IIncomingInvitationListener getIncomingInvitation() {
        // Example: modes [A, B], where A has no holder and B's filters don't match this device,
        // gives B's listener.
        for (NotificationMode mode : enforcedNotificationMode.getModes()) {
            Holder holder = this.invitationProviderForModes.get(mode);
            // A mode is skipped when it has no holder or any of its filters matches this device's
            // manufacturer and SDK level.
            if (null == holder || holder.mustFilter(android.os.Build.MANUFACTURER, Build.VERSION.SDK_INT))
                continue;
            // Returned even when null, which ends the search without trying later modes.
            return holder.invitationHolder;
        }
        return null;
    }

    /**
     * Inner class, so its handlers read the outer instance's context and login getter and run on
     * the main thread.
     */
    public class ReceiveSpecificEvents {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull ConferenceEndedNotificationEvent event) {
            onInvitationCanceledReceived(context, event.conferenceId);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull InvitationReceivedNotificationEvent event) {
            onInvitationReceived(context, event.invitation);
        }
    }

    private class Holder {
        @Nullable
        IIncomingInvitationListener invitationHolder;

        @NonNull
        public List<VersionFilter> filters = new CopyOnWriteArrayList<>();

        /**
         * Returns true as soon as one filter matches; an empty list never filters.
         */
        public boolean mustFilter(@NonNull String manufacturer, int systemAPIVersion) {
            for (VersionFilter filter : filters) {
                if (filter.mustFilter(manufacturer, systemAPIVersion))
                    return true;
            }
            return false;
        }
    }
}
