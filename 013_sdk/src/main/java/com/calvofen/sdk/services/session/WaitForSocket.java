/*
 * Turns the next connected or closed WebSocket state posted on the EventBus into a Promise of true
 * or false. init must be called so the object is subscribed; await then stores the solver. An
 * event that arrives before await is kept and replayed once the solver exists. After a connected
 * or closed state the object unsubscribes itself.
 */
package com.calvofen.sdk.services.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaitForSocket {

    private final EventBus eventBus;

    @Nullable
    private Solver<Boolean> solver;

    /**
     * Only the latest event seen before await is kept; each new one replaces the previous.
     */
    @Nullable
    private SocketStateChangeEvent socketStateBeforeSolver;

    public WaitForSocket(
            EventBus eventBus
    ) {
        this.eventBus = eventBus;
    }

    public WaitForSocket init() {
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        return this;
    }

    public Promise<Boolean> await() {
        return new Promise<>(solver -> {
            this.solver = solver;
            // Replays the stored event right away, so a socket that connected before await still
            // resolves the promise with true.
            if (null != socketStateBeforeSolver) onEvent(socketStateBeforeSolver);
        });
    }

    private void unregister() {
        if (!eventBus.isRegistered(this)) return;
        eventBus.unregister(this);
    }

    //socket state will be called on the main thread
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull SocketStateChangeEvent event) {
        if (null == solver) {
            //keep the socket event to be dispatched once the solver is available
            socketStateBeforeSolver = event;
            return;
        }

        // Any other state leaves the promise pending and the subscription active until a connected
        // or closed state arrives.
        if (WebSocketState.CONNECTED.equals(event.getState())) {
            solver.resolve(true);
            unregister();
        } else if (WebSocketState.CLOSED.equals(event.getState())) {
            solver.resolve(false);
            unregister();
        }
    }
}
