/*
 * Turns socket state events into a one-time Promise<Boolean> that resolves true on CONNECTED and
 * false on CLOSED. Call init() early to register with the EventBus, then await(). An event that
 * arrives before await() is stored and replayed once the solver exists.
 */
package com.calvofen.sdk.network.websocket;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import org.greenrobot.eventbus.EventBus;

public abstract class WaitForSocket {

    private final EventBus eventBus;
    @Nullable
    protected Solver<Boolean> solver;
    @Nullable
    protected SocketStateChangeEvent socketStateBeforeSolver;

    protected WaitForSocket(EventBus eventBus) {
        super();
        this.eventBus = eventBus;
    }

    public WaitForSocket init() {
        //initiate the subscriber as soon as possible
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        return this;
    }

    public Promise<Boolean> await() {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            this.solver = solver;

            if (null != socketStateBeforeSolver) {
                // Replays the stored event, so a socket that was already CONNECTED resolves the
                // promise at once.
                onEvent(socketStateBeforeSolver);
            }
        });
    }

    protected void unregister() {
        if (!eventBus.isRegistered(this)) return;
        eventBus.unregister(this);
    }

    public void onEvent(@NonNull SocketStateChangeEvent socketStateChangeEvent) {
        if (null == solver) {
            socketStateBeforeSolver = socketStateChangeEvent;
            return;
        }

        // States other than CONNECTED and CLOSED are ignored and the promise stays pending.
        if (WebSocketState.CONNECTED.equals(socketStateChangeEvent.getState())) {
            // Unregisters before resolving so no later event reaches this solver.
            unregister();
            solver.resolve(true);
        } else if (WebSocketState.CLOSED.equals(socketStateChangeEvent.getState())) {
            unregister();
            solver.resolve(false);
        }
    }
}
