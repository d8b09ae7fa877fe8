/*
 * Forwards notification events to the default EventBus only for what the app subscribed to.
 * Subscriptions are keyed by the runtime class of the subscription object. subscribe and
 * unsubscribe look up a per-class handler that adds or removes a conference alias in
 * subscribed_maps, or sets the invitation flag. Each onEvent checks the alias list for its own
 * subscription class and reposts the same event object when the event's conference alias is
 * present. Invitations are not filtered by alias, only by the flag, which starts true.
 */
package com.calvofen.sdk.push.center;

import androidx.annotation.NonNull;
import android.util.Log;

import com.calvofen.sdk.push.center.subscription.event.ActiveParticipantsEvent;
import com.calvofen.sdk.push.center.subscription.event.ConferenceCreatedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ConferenceEndedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.InvitationReceivedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ParticipantJoinedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ParticipantLeftNotificationEvent;
import com.calvofen.sdk.push.center.subscription.register.BaseSubscription;
import com.calvofen.sdk.push.center.subscription.register.SubscribeActiveParticipants;
import com.calvofen.sdk.push.center.subscription.register.SubscribeConferenceCreated;
import com.calvofen.sdk.push.center.subscription.register.SubscribeConferenceEnded;
import com.calvofen.sdk.push.center.subscription.register.SubscribeInvitation;
import com.calvofen.sdk.push.center.subscription.register.SubscribeParticipantJoined;
import com.calvofen.sdk.push.center.subscription.register.SubscribeParticipantLeft;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class SubscriptionCenter {
    private static final String TAG = SubscriptionCenter.class.getSimpleName();

    /**
     * Keyed by exact class via getClass(), so a subclass of a listed subscription type finds no
     * entry and is ignored.
     */
    private HashMap<Class<? extends BaseSubscription>, Call> subscribe_call = new HashMap<>();
    private HashMap<Class<? extends BaseSubscription>, Call> unsubscribe_call = new HashMap<>();

    /**
     * Alias list per subscription class, created on the first subscribe or unsubscribe for that
     * class.
     */
    private HashMap<Class<? extends BaseSubscription>, CopyOnWriteArrayList<String>> subscribed_maps = new HashMap<>();

    public static final SubscriptionCenter instance = new SubscriptionCenter();
    /**
     * Invitations are forwarded until a SubscribeInvitation is unsubscribed.
     */
    private boolean subscribe_invitations = true;

    /**
     * Each of the five conference-scoped types maps to the same alias add/remove logic.
     * SubscribeInvitation only sets or clears the flag.
     */
    private SubscriptionCenter() {
        //prepare subscribe/unsubscribe hashmaps
        subscribe_call.put(SubscribeConferenceCreated.class, (Call<SubscribeConferenceCreated>) subscription -> {
            apply_sub(subscription, subscription.conferenceAlias);
        });
        subscribe_call.put(SubscribeConferenceEnded.class, (Call<SubscribeConferenceEnded>) subscription -> {
            apply_sub(subscription, subscription.conferenceAlias);
        });
        subscribe_call.put(SubscribeParticipantJoined.class, (Call<SubscribeParticipantJoined>) subscription -> {
            apply_sub(subscription, subscription.conferenceAlias);
        });
        subscribe_call.put(SubscribeParticipantLeft.class, (Call<SubscribeParticipantLeft>) subscription -> {
            apply_sub(subscription, subscription.conferenceAlias);
        });
        subscribe_call.put(SubscribeActiveParticipants.class, (Call<SubscribeActiveParticipants>) subscription -> {
            apply_sub(subscription, subscription.conferenceAlias);
        });
        subscribe_call.put(SubscribeInvitation.class, (Call<SubscribeInvitation>) subscription -> {
            // Only the flag changes; the subscription object's fields are not read.
            subscribe_invitations = true;
        });

        unsubscribe_call.put(SubscribeConferenceCreated.class, (Call<SubscribeConferenceCreated>) subscription -> {
            apply_unsub(subscription, subscription.conferenceAlias);
        });
        unsubscribe_call.put(SubscribeConferenceEnded.class, (Call<SubscribeConferenceEnded>) subscription -> {
            apply_unsub(subscription, subscription.conferenceAlias);
        });
        unsubscribe_call.put(SubscribeParticipantJoined.class, (Call<SubscribeParticipantJoined>) subscription -> {
            apply_unsub(subscription, subscription.conferenceAlias);
        });
        unsubscribe_call.put(SubscribeParticipantLeft.class, (Call<SubscribeParticipantLeft>) subscription -> {
            apply_unsub(subscription, subscription.conferenceAlias);
        });
        unsubscribe_call.put(SubscribeActiveParticipants.class, (Call<SubscribeActiveParticipants>) subscription -> {
            apply_unsub(subscription, subscription.conferenceAlias);
        });
        unsubscribe_call.put(SubscribeInvitation.class, (Call<SubscribeInvitation>) subscription -> {
            subscribe_invitations = false;
        });
    }

    /**
     * Adds the alias only if absent. Example: subscribing SubscribeConferenceEnded with alias "a"
     * twice leaves ["a"], and one unsubscribe removes it.
     */
    private void apply_sub(BaseSubscription o, String filter) {
        CopyOnWriteArrayList<String> aliases = subscribed_maps.get(o.getClass());
        if (null == aliases) {
            aliases = new CopyOnWriteArrayList<>();
            subscribed_maps.put(o.getClass(), aliases);
        }
        // Keeping at most one copy per alias is what lets a single remove in apply_unsub clear it.
        if (!aliases.contains(filter)) {
            aliases.add(filter);
        }
    }

    /**
     * Unsubscribing an alias that was never subscribed just leaves an empty list for that class.
     */
    private void apply_unsub(BaseSubscription o, String filter) {
        CopyOnWriteArrayList<String> aliases = subscribed_maps.get(o.getClass());
        if (null == aliases) {
            aliases = new CopyOnWriteArrayList<>();
            subscribed_maps.put(o.getClass(), aliases);
        }
        aliases.remove(filter);
    }

    public void onEvent(@NonNull ConferenceCreatedNotificationEvent event) {
        // Opt wraps null when nothing was ever subscribed for this class; or(false) then skips the
        // post.
        Opt<CopyOnWriteArrayList<String>> subscribed = Opt.of(subscribed_maps.get(SubscribeConferenceCreated.class));
        if (subscribed.then(aliases -> aliases.contains(event.conferenceAlias)).or(false)) {
            // Reposts the same event object, not a copy, on the default bus.
            EventBus.getDefault().post(event);
        }
    }

    public void onEvent(@NonNull ConferenceEndedNotificationEvent event) {
        Opt<CopyOnWriteArrayList<String>> subscribed = Opt.of(subscribed_maps.get(SubscribeConferenceEnded.class));
        // Same alias check, against the list for SubscribeConferenceEnded.
        if (subscribed.then(aliases -> aliases.contains(event.conferenceAlias)).or(false)) {
            EventBus.getDefault().post(event);
        }
    }

    public void onEvent(@NonNull ParticipantJoinedNotificationEvent event) {
        Opt<CopyOnWriteArrayList<String>> subscribed = Opt.of(subscribed_maps.get(SubscribeParticipantJoined.class));
        // Same alias check, against the list for SubscribeParticipantJoined.
        if (subscribed.then(aliases -> aliases.contains(event.conferenceAlias)).or(false)) {
            EventBus.getDefault().post(event);
        }
    }

    public void onEvent(@NonNull ParticipantLeftNotificationEvent event) {
        Opt<CopyOnWriteArrayList<String>> subscribed = Opt.of(subscribed_maps.get(SubscribeParticipantLeft.class));
        // Same alias check, against the list for SubscribeParticipantLeft.
        if (subscribed.then(aliases -> aliases.contains(event.conferenceAlias)).or(false)) {
            EventBus.getDefault().post(event);
        }
    }

    public void onEvent(@NonNull ActiveParticipantsEvent event) {
        Opt<CopyOnWriteArrayList<String>> subscribed = Opt.of(subscribed_maps.get(SubscribeActiveParticipants.class));
        // Same alias check, against the list for SubscribeActiveParticipants.
        if (subscribed.then(aliases -> aliases.contains(event.conferenceAlias)).or(false)) {
            EventBus.getDefault().post(event);
        }
    }

    public void onEvent(@NonNull InvitationReceivedNotificationEvent event) {
        // Only the flag decides here; the event carries no alias check.
        if (subscribe_invitations)
            EventBus.getDefault().post(event);
        else {
            Log.d(TAG, "onEvent: Invitation Received forward canceled : not subscribe_invitations flag");
        }
    }

    public void subscribe(@NonNull BaseSubscription subscribe) {
        // Lookup by exact runtime class. A type with no handler is ignored without error.
        Call call = subscribe_call.get(subscribe.getClass());
        if (null != call)
            call.call(subscribe);
    }

    public void unsubscribe(@NonNull BaseSubscription subscribe) {
        // Mirrors subscribe. Unsubscribing an unknown type does nothing.
        Call call = unsubscribe_call.get(subscribe.getClass());
        if (null != call)
            call.call(subscribe);
    }

    /**
     * Used raw in the maps, so call receives the BaseSubscription unchecked. Each lambda's cast to
     * its subtype matches the class it is stored under.
     */
    private interface Call<PARAM> {
        void call(PARAM param);
    }
}
