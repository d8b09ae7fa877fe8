/*
 * Covers push and invitation handling: sending or withholding the Firebase token when the session
 * opens, logging a token refresh, inviting with permissions, declining, subscribing to
 * conference-created notifications, and turning invitations into Android notifications.
 * Invitations reach the app in two ways: over the socket after Bob invites through the backend's
 * REST API, or as a Firebase push that push() delivers to the messaging service. ShowsInvitations
 * is the listener registered with the notification center in those tests; it posts and cancels
 * notifications tagged by conference id, and notifications() reads them back from Robolectric's
 * shadow manager. Bus events the tests wait on are collected in posted once the instance
 * registers.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.calvofen.CalvofenSDK;
import com.calvofen.push.firebase.CalvofenFirebaseMessagingService;
import com.calvofen.push.firebase.FirebaseController;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantInvited;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.push.center.invitation.IIncomingInvitationListener;
import com.calvofen.sdk.push.center.invitation.InvitationBundle;
import com.calvofen.sdk.push.center.management.NotificationMode;
import com.calvofen.sdk.push.center.management.PushConferenceDestroyed;
import com.calvofen.sdk.push.center.subscription.event.ConferenceCreatedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.register.BaseSubscription;
import com.calvofen.sdk.push.center.subscription.register.SubscribeConferenceCreated;
import com.calvofen.sdk.push.utils.NotificationHelper;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class NotificationServiceTest extends SdkTestCase {

    /** The app's listener: shows each invitation as a notification and withdraws it when canceled. */
    public static final class ShowsInvitations implements IIncomingInvitationListener {
        @Override
        public void onInvitation(Context context, InvitationBundle invitation) {
            // Creates the channel first, because Android 8 and later drop a notification whose
            // channel does not exist. The title is the inviter's name and the text is the
            // conference alias.
            NotificationHelper.createNotificationChannel(context);
            Notification notification = new NotificationCompat.Builder(context, NotificationHelper.getChannelId(context))
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle(invitation.inviter.getInfo().getName())
                    .setContentText(invitation.conferenceAlias)
                    .build();
            // Uses the conference id as tag and 1 as id; onInvitationCanceled cancels the same
            // pair, and the tests look notifications up by it.
            context.getSystemService(NotificationManager.class).notify(invitation.conferenceId, 1, notification);
        }

        @Override
        public void onInvitationCanceled(Context context, String conferenceId) {
            context.getSystemService(NotificationManager.class).cancel(conferenceId, 1);
        }
    }

    /**
     * Collects conference-created and conference-destroyed events in arrival order; it is filled
     * only after the test registers the instance.
     */
    private final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(ConferenceCreatedNotificationEvent event) {
        posted.add(event);
    }

    @Subscribe
    public void onEvent(PushConferenceDestroyed event) {
        posted.add(event);
    }

    /**
     * Robolectric shadow of the app's NotificationManager, which lets the tests read posted
     * notifications by tag and id and count them.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @Test
    public void enabledPushSendsTheDeviceTokenWhenTheSessionOpens() throws Throwable {
        // Push is enabled before the session opens, so opening must register the device's Firebase
        // token, which the backend stores under Ann's external id.
        calvofen.com.sdk.core.FirebaseController.getInstance().enable(true);
        openSession();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.pushToken("ext-ann"));
    }

    @Test
    public void disabledPushSendsNoToken() throws Throwable {
        FirebaseController.getInstance().enable(false);
        openSession();
        // With push disabled, the backend holds no token for Ann.
        assertNull(backend.pushToken("ext-ann"));
    }

    @Test
    public void aTokenRefreshIsLoggedWithoutTheToken() {
        // Turns logging on; the instance-id service started below handles a token refresh. The
        // exact message match means a line that carried the token itself would not pass.
        calvofen.com.sdk.core.FirebaseController.getInstance().log(true);
        Robolectric.buildService(calvofen.com.sdk.firebase.CalvofenFirebaseInstanceIDService.class).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag("FirebaseController").stream().anyMatch(l -> "Refreshed token: received".equals(l.msg)));
    }

    @Test
    public void inviteSendsTheInvitationWithItsPermissions() throws Throwable {
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        Conference conference = joinConference("weekly");

        // Invites Bob by external id with JOIN and SEND_AUDIO; EnumSet iterates in declaration
        // order, and the string check below relies on that order.
        await(CalvofenSDK.notification().inviteWithPermissions(conference, Collections.singletonList(new ParticipantInvited(
                new ParticipantInfo("Bob", "ext-bob", null), EnumSet.of(ConferencePermission.JOIN, ConferencePermission.SEND_AUDIO)))));

        assertEquals(conference.getId(), bob.awaitMessage("InvitationReceivedEvent").get("conferenceId"));
        // The conference status read from the backend's REST API must list Bob with those two
        // permissions.
        Map<String, Object> status = bob.call("GET", "v1/conferences/" + conference.getId() + "/status", null);
        assertTrue(status.get("participants").toString().contains("permissions=[JOIN, SEND_AUDIO]"));
    }

    @Test
    public void inviteOutsideAConferenceIsRefused() throws Throwable {
        openSession();
        try {
            // Outside a conference, getConferenceId supplies the id; the call must reject with
            // IllegalStateException and this exact message.
            await(CalvofenSDK.conference().inviteWithPermissions(CalvofenSDK.conference().getConferenceId(),
                    Collections.singletonList(new ParticipantInvited(new ParticipantInfo("Bob", "ext-bob", null)))));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("You're not in a conference", expected.getMessage());
        }
    }

    @Test
    public void declineAnswersTheInvitationOnce() throws Throwable {
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        openSession();
        String conferenceId = bob.createAndJoin("standup");
        // Bob invites Ann through the REST API by her external id.
        bob.call("POST", "v1/conferences/" + conferenceId + "/invite", Peer.map("externalIds", Collections.singletonList("ext-ann")));
        Conference conference = CalvofenSDK.conference().getConference(conferenceId);

        // The first decline resolves true, and Bob sees Ann's status turn to DECLINE. A second
        // decline of the same conference rejects with a server error whose origin is DECLINE.
        assertTrue(await(CalvofenSDK.notification().decline(conference)));
        bob.awaitMessage("ParticipantUpdated", "status", "DECLINE");
        try {
            await(CalvofenSDK.notification().decline(conference));
            fail();
        } catch (ServerErrorException expected) {
            assertEquals(ServerErrorOrigin.DECLINE, expected.origin); // no invitation left to decline
        }
    }

    @Test
    public void subscriptionsForwardTheNotificationsOfTheirAlias() throws Throwable {
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        openSession();
        EventBus.getDefault().register(this);

        // Subscribes to two aliases, then drops retro, which leaves only launch.
        assertTrue(await(CalvofenSDK.notification().subscribe(new SubscribeConferenceCreated("launch"), new SubscribeConferenceCreated("retro"))));
        assertTrue(await(CalvofenSDK.notification().unsubscribe(new SubscribeConferenceCreated("retro"))));
        bob.createAndJoin("retro");
        bob.createAndJoin("launch");

        // waitFor returns at the first event; the checks then require it to be the only one and to
        // be for launch.
        waitFor(() -> !posted.isEmpty());
        assertEquals(1, posted.size());
        assertEquals("launch", ((ConferenceCreatedNotificationEvent) posted.get(0)).conferenceAlias);
    }

    @Test
    public void subscribingToNothingIsRefused() throws Throwable {
        openSession();
        try {
            // An empty subscription array rejects with IllegalStateException and this exact
            // message.
            await(CalvofenSDK.notification().subscribe(new BaseSubscription[0]));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Need to have subscribable object", expected.getMessage());
        }
    }

    @Test
    public void anInvitationBySocketIsShownAsANotification() throws Throwable {
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        openSession();
        // Registers the app listener for full-screen incoming calls before the invitation is sent.
        CalvofenSDK.notification().center.register(NotificationMode.FULLSCREEN_INCOMING_CALL, new ShowsInvitations());
        String conferenceId = bob.createAndJoin("standup");

        bob.call("POST", "v1/conferences/" + conferenceId + "/invite", Peer.map("externalIds", Collections.singletonList("ext-ann")));

        // The invitation arrives over the socket, so the test polls until the notification tagged
        // by the conference id appears.
        waitFor(() -> null != notifications().getNotification(conferenceId, 1));
        Notification shown = notifications().getNotification(conferenceId, 1);
        // Shown on the SDK's default channel, with Bob as title and the alias as text.
        assertEquals(NotificationHelper.DEFAULT_ID, shown.getChannelId());
        assertEquals("Bob", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("standup", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anInvitationByPushIsShownThenWithdrawn() throws Throwable {
        openSession();
        CalvofenSDK.notification().center.register(NotificationMode.FULLSCREEN_INCOMING_CALL, new ShowsInvitations());
        EventBus.getDefault().register(this);

        push("1");
        // Read right after the push, without polling: the push of type "1" must already have shown
        // Bob's notification for conf-1.
        assertEquals("Bob", notifications().getNotification("conf-1", 1).extras.getString(Notification.EXTRA_TITLE));
        push("5");
        // The push of type "5" for the same conference must withdraw the notification and post
        // PushConferenceDestroyed for conf-1.
        waitFor(() -> !posted.isEmpty());
        assertEquals(0, notifications().size());
        assertEquals("conf-1", ((PushConferenceDestroyed) posted.get(0)).conferenceId);
    }

    @Test
    public void noInvitationIsShownWithoutAnOpenSession() throws Throwable {
        initialize();
        CalvofenSDK.notification().center.register(NotificationMode.FULLSCREEN_INCOMING_CALL, new ShowsInvitations());

        // Initialized but with no session open, the push must show nothing.
        push("1");
        assertEquals(0, notifications().size());
    }

    /** Delivers a push of the SDK as Firebase does, to the service that the manifest declares. */
    private static void push(String type) {
        // Each push carries the same conference conf-1, alias standup and inviter Bob; only the
        // type varies.
        Intent intent = new Intent().putExtra("NotifType", type).putExtra("ConfId", "conf-1").putExtra("ConfAlias", "standup")
                .putExtra("UserId", "bob-id").putExtra("ExternalId", "ext-bob").putExtra("DisplayName", "Bob");
        // Builds the service with the intent, then runs create and startCommand as the system
        // would, with flags 0 and start id 1.
        Robolectric.buildService(CalvofenFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }
}
