/*
 * Manages push-notification subscriptions and relays conference notifications that arrive over the
 * web socket. Construction starts the shared NotificationCenter and registers an inner Events
 * listener on the SDK event bus. subscribe and unsubscribe both go through apply, which updates
 * the shared SubscriptionCenter either at once or only after the backend request succeeds. Events
 * re-subscribes to invitations each time the socket reports CONNECTED, converts socket conference
 * and participant events for the SubscriptionCenter, and republishes status notifications as
 * public events. The invite and decline methods hand their work to the conference service or to a
 * decline promise object.
 */
package com.calvofen.sdk.services;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.exceptions.CalvofenSDKNotInitializedException;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantInvited;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.network.endpoints.IRestApiSubscribe;
import com.calvofen.sdk.push.center.NotificationCenter;
import com.calvofen.sdk.push.center.SubscriptionCenter;
import com.calvofen.sdk.push.center.subscription.register.BaseSubscription;
import com.calvofen.sdk.push.center.subscription.register.SubscribeInvitation;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.promises.DeclinePromise;
import com.calvofen.sdk.services.notification.events.ConferenceStatusNotificationEvent;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceActiveParticipants;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceCreated;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceEnded;
import com.calvofen.sdk.services.notification.internal.WebSocketParticipantJoined;
import com.calvofen.sdk.services.notification.internal.WebSocketParticipantLeft;
import com.calvofen.sdk.services.notification.internal.WebsocketConferenceStatusNotificationEvent;
import com.calvofen.sdk.utils.Callback;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.Getter;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class NotificationService extends AbstractCalvofenService {


    @NonNull
    private Events events = new Events();

    /**
     * Both centers are process-wide singletons, so every NotificationService instance shares the
     * same notification and subscription state.
     */
    public final NotificationCenter center = NotificationCenter.instance;
    final SubscriptionCenter subscription = SubscriptionCenter.instance;

    public NotificationService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);

        //startUp the center
        this.center.init(instance.getEventBus(),
                instance.getApplicationContext(),
                this::isUserLoggedIn);

        //register for local event to manage the subscription
        getEventBus().register(this.events);
    }

    /**
     * Copies the varargs into a mutable ArrayList before delegating to the list overload.
     */
    public Promise<Boolean> subscribe(@NonNull final BaseSubscription... subscriptions) {
        return subscribe(new ArrayList<>(Arrays.asList(subscriptions)));
    }

    public Promise<Boolean> subscribe(@NonNull final List<BaseSubscription> subscriptions) {

        final SubscriptionCenter instance = SubscriptionCenter.instance;

        // The endpoint getter is evaluated lazily inside apply; when the REST service cannot be
        // obtained it yields null and the promise rejects with CalvofenSDKNotInitializedException.
        return apply(subscriptions,
                instance::subscribe,
                () -> Opt.of(getWebService(IRestApiSubscribe.class))
                                .then(rest -> rest.subscribe(new IRestApiSubscribe.Subscriptions(subscriptions)))
                                .orNull(),
                ServerErrorOrigin.SUBSCRIBE);
    }

    public Promise<Boolean> unsubscribe(@NonNull final BaseSubscription... subscriptions) {
        return unsubscribe(new ArrayList<>(Arrays.asList(subscriptions)));
    }

    public Promise<Boolean> unsubscribe(@NonNull final List<BaseSubscription> subscriptions) {

        final SubscriptionCenter instance = SubscriptionCenter.instance;


        return apply(subscriptions,
                instance::unsubscribe,
                () -> Opt.of(getWebService(IRestApiSubscribe.class))
                        .then(rest -> rest.unsubscribe(new IRestApiSubscribe.Subscriptions(subscriptions)))
                        .orNull(),
                ServerErrorOrigin.UNSUBSCRIBE);
    }

    /**
     * Shared body of subscribe and unsubscribe: centerApply is the local SubscriptionCenter
     * operation, endpoint builds the backend call, and origin tags server errors. It rejects on a
     * null or empty list and resolves true once every item has been applied locally.
     */
    private Promise<Boolean> apply(@NonNull final List<BaseSubscription> subscriptions,
                                   @NonNull final Callback<BaseSubscription> centerApply,
                                   @Nullable final Getter<Call<ResponseBody>> endpoint,
                                   @NonNull final ServerErrorOrigin origin) {
        if (null == endpoint) {
            return Promise.reject(new CalvofenSDKNotInitializedException());
        }

        if (Opt.of(subscriptions).then(List::size).or(0) == 0) {
            return Promise.reject(new IllegalStateException("Need to have subscribable object"));
        }
        //check if we need to call the back end

        // if at least one require the network, the call will be done
        // all elements will be subscribed



        boolean needNetworkCall = Map.find(subscriptions, item -> Opt.of(item).then(BaseSubscription::isNetworkCall).or(false)) != null;
        // If no item asks for a network call (null items count as not asking), the center is
        // updated synchronously and the promise resolves at once; a single item that needs the
        // network sends the whole list to the backend.
        if (!needNetworkCall) {
            Map.safeApply(subscriptions, centerApply);

            return Promise.resolve(true);
        }

        return new Promise<>(solver -> {
            // The call is built only when the promise runs, not when apply is entered.
            Call<ResponseBody> call = endpoint.get();
            if (null == call) {
                solver.reject(new CalvofenSDKNotInitializedException());
                return;
            }

            HttpHelper.promise(call, origin)
                    .then(answer -> {
                        // Local state changes only after the backend accepts the request; on
                        // failure the error reaches the caller and the SubscriptionCenter is left
                        // untouched.
                        Map.safeApply(subscriptions, centerApply);
                        //we have waited for the operation
                        solver.resolve(true);
                    }).error(solver::reject);
        });
    }

    /**
     * Logged in means the session has a non-empty participant id; the NotificationCenter polls
     * this through the supplier given at construction.
     */
    private boolean isUserLoggedIn() {
        SessionService service = getSDKService(SessionService.class);
        String participantId = service.getParticipantId();
        return !TextUtils.isEmpty(participantId);
    }

    @Deprecated
    @DeprecatedSince("3.6")
    @NonNull
    public Promise<Void> invite(@NonNull final String conferenceId,
                                @NonNull final List<ParticipantInfo> participantOptions) {
        // Kept for compatibility; the conference service does the work.
        return CalvofenSDK.conference().invite(conferenceId, participantOptions);
    }

    @NonNull
    public Promise<Void> invite(@NonNull final Conference conference,
                                @NonNull final List<ParticipantInfo> participantOptions) {
        return invite(conference.getId(), participantOptions);
    }

    @NonNull
    public Promise<Void> inviteWithPermissions(@NonNull final Conference conference,
                                @NonNull final List<ParticipantInvited> participantsInvited) {
        // Passes the conference id and the per-participant permissions to the conference service.
        return CalvofenSDK.conference().inviteWithPermissions(conference.getId(), participantsInvited);
    }

    @NonNull
    public Promise<Boolean> decline(@NonNull final Conference conference) {
        // Extracts the id without failing on a null conference or a missing id.
        String conferenceId = Opt.of(conference)
                .then(Conference::getId)
                .or("");

        // The conference information selects which conference-access web service the decline
        // request uses.
        ConferenceInformation conferenceInformation = getSDKService(ConferenceService.class).getConferenceInformation(conferenceId);
        return new DeclinePromise(
                CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiConferenceAccess.class, conferenceInformation),
                CalvofenSDK.conference().getConferenceInformation(conferenceId),
                getEventBus(),
                conferenceId).createPromise();
    }

    @Deprecated
    @DeprecatedSince("3.6")
    @NonNull
    public Promise<Boolean> decline(@Nullable final String conferenceId) {
        // Resolves the conference by id and defers to the Conference overload, so both entry
        // points share one decline flow.
        Conference conference = CalvofenSDK.conference().getConference(Opt.of(conferenceId).or(""));
        return decline(conference);
    }

    @SuppressWarnings("UnusedDeclaration")
    public class Events {
        /**
         * Every handler in this listener runs on the main thread.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull SocketStateChangeEvent event) {
            // Runs on each transition to CONNECTED, so the invitation subscription is restored
            // after every reconnect; execute starts the promise without the result being observed.
            if (WebSocketState.CONNECTED.equals(event.getState())) {
                subscribe(new SubscribeInvitation()).execute();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull WebSocketConferenceCreated event) {
            // Each socket event is converted with to() into the form the SubscriptionCenter
            // handles; the next four handlers follow the same pattern.
            subscription.onEvent(event.to());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull WebSocketConferenceEnded event) {
            subscription.onEvent(event.to());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull WebSocketParticipantJoined event) {
            subscription.onEvent(event.to());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull WebSocketParticipantLeft event) {
            subscription.onEvent(event.to());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull WebSocketConferenceActiveParticipants event) {
            subscription.onEvent(event.to());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(final @NonNull WebsocketConferenceStatusNotificationEvent event) {
            // Rewraps the internal socket event as the public ConferenceStatusNotificationEvent,
            // converting participants with asParticipants, and posts it on the same bus.
            getEventBus().post(new ConferenceStatusNotificationEvent(
                    event.conferenceId,
                    event.conferenceAlias,
                    event.isLive,
                    event.startTimestamp,
                    event.asParticipants()));
        }
    }
}
