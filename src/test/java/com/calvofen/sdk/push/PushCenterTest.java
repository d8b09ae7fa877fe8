/*
 * Checks how push payloads are routed. RemoteMessageFactory reads a map of strings.
 * NotificationCenter hands invitations and cancellations to the listener registered for a mode
 * only while its login supplier returns true. SubscriptionCenter forwards conference-created and
 * invitation events to EventBus's default bus only for what is subscribed. Both centers are
 * process-wide singletons, so unregister puts back the state that the next test needs.
 */
package com.calvofen.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.annotation.NonNull;

import com.calvofen.sdk.push.center.NotificationCenter;
import com.calvofen.sdk.push.center.RemoteMessageFactory;
import com.calvofen.sdk.push.center.SubscriptionCenter;
import com.calvofen.sdk.push.center.invitation.IIncomingInvitationListener;
import com.calvofen.sdk.push.center.invitation.InvitationBundle;
import com.calvofen.sdk.push.center.management.NotificationMode;
import com.calvofen.sdk.push.center.management.PushConferenceDestroyed;
import com.calvofen.sdk.push.center.subscription.event.ConferenceCreatedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.InvitationReceivedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.register.SubscribeConferenceCreated;
import com.calvofen.sdk.push.center.subscription.register.SubscribeInvitation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PushCenterTest {

    /**
     * Subscriber on the default bus. Each event is reduced to a string, so whole sequences compare
     * with one assertEquals.
     */
    public static class Posted {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(PushConferenceDestroyed event) {
            events.add("destroyed " + event.conferenceId);
        }

        @Subscribe
        public void on(ConferenceCreatedNotificationEvent event) {
            events.add("created " + event.conferenceAlias);
        }

        @Subscribe
        public void on(InvitationReceivedNotificationEvent event) {
            events.add("invited " + event.invitation.conferenceId);
        }
    }

    private final Posted posted = new Posted();

    /**
     * The centers are process-wide and keep their registrations: the device filter of the test
     * only applies while this is set.
     */
    private final AtomicBoolean filtered = new AtomicBoolean(false);

    @Before
    public void register() {
        EventBus.getDefault().register(posted);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(posted);
        filtered.set(false);
        // Subscribes to invitations again, since the second test unsubscribes them and the
        // singleton keeps that.
        SubscriptionCenter.instance.subscribe(new SubscribeInvitation());
    }

    @Test
    public void invitationPushesReachTheFirstModeTheDeviceAllowsWhileLoggedIn() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> shown = new ArrayList<>();
        AtomicBoolean loggedIn = new AtomicBoolean(false);
        // Login is read through the supplier on each push, so setting loggedIn later changes
        // routing without another init.
        NotificationCenter.instance.init(new EventBus(), context, loggedIn::get);
        NotificationCenter.instance.register(NotificationMode.FULLSCREEN_INCOMING_CALL, new IIncomingInvitationListener() {
            @Override
            public void onInvitation(@NonNull Context context, @NonNull InvitationBundle invitation) {
                shown.add("invitation " + invitation.conferenceId + " from " + invitation.inviter.getId());
            }

            @Override
            public void onInvitationCanceled(@NonNull Context context, @NonNull String conferenceId) {
                shown.add("canceled " + conferenceId);
            }
        });
        // NotifType "1" with a conference and an inviter is routed as an invitation.
        Map<String, String> invitation = Map.of("NotifType", "1", "ConfId", "conf", "UserId", "inviter");

        // Returns true even while logged out, though the listener is not called.
        assertTrue(RemoteMessageFactory.manageRemoteMessage(context, invitation));
        assertEquals(List.of(), shown);

        loggedIn.set(true);
        RemoteMessageFactory.manageRemoteMessage(context, invitation);
        // NotifType "5" cancels the invitation for that conference.
        RemoteMessageFactory.manageRemoteMessage(context, Map.of("NotifType", "5", "ConfId", "conf"));
        assertEquals(List.of("invitation conf from inviter", "canceled conf"), shown);
        // The cancellation also posts PushConferenceDestroyed on the default bus.
        assertEquals(List.of("destroyed conf"), posted.events);

        // Filtered out on this device, the mode gives way to NONE, which shows nothing.
        NotificationCenter.instance.register(NotificationMode.FULLSCREEN_INCOMING_CALL, (manufacturer, api) -> filtered.get());
        filtered.set(true);
        RemoteMessageFactory.manageRemoteMessage(context, invitation);
        // Still two entries: the third invitation reached no listener.
        assertEquals(2, shown.size());

        // Without NotifType the message is not handled and the call returns false.
        assertFalse(RemoteMessageFactory.manageRemoteMessage(context, Map.of("ConfId", "conf")));
    }

    @Test
    public void notificationsAreForwardedOnlyForSubscribedAliasesAndInvitationsUntilUnsubscribed() {
        SubscriptionCenter center = SubscriptionCenter.instance;
        InvitationReceivedNotificationEvent invitation =
                new InvitationReceivedNotificationEvent(new InvitationBundle("inviter", null, null, "conf", null));

        // Nothing is subscribed for this alias yet, so this event is dropped. The invitation right
        // after it goes through, because invitations are subscribed.
        center.onEvent(new ConferenceCreatedNotificationEvent("id", "alias"));
        center.onEvent(invitation);
        center.subscribe(new SubscribeConferenceCreated("alias"));
        center.onEvent(new ConferenceCreatedNotificationEvent("id", "alias"));
        // Only the subscribed alias is forwarded; this one is dropped.
        center.onEvent(new ConferenceCreatedNotificationEvent("other", "other"));
        // Unsubscribing with a new but equal object works, so subscriptions are matched by value.
        center.unsubscribe(new SubscribeConferenceCreated("alias"));
        center.unsubscribe(new SubscribeInvitation());
        center.onEvent(new ConferenceCreatedNotificationEvent("id", "alias"));
        center.onEvent(invitation);

        // Only the invitation and the single subscribed create come through, in that order.
        assertEquals(List.of("invited conf", "created alias"), posted.events);
    }
}
