/*
 * Base for presentation services that wraps Retrofit calls in promises and parks each caller's
 * solver until a matching server event arrives. internalCall rejects when there is no current
 * conference and resolves only on a 2xx status. consumeInternalCall chains on that promise: on
 * success it stores the caller's solver in a keyed map or a list, and on failure it rejects the
 * caller. The matching tryUnlock later resolves and removes the stored solvers, so a caller's
 * promise completes when the event comes in, not when the HTTP response does. The maps and lists
 * are owned by subclasses and passed in on each call.
 */
package com.calvofen.sdk.services.abstracts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.AbstractCalvofenService;
import com.calvofen.sdk.CalvofenSdk;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AbstractPresentationService<KLASS, CONSUME_EVENT_TYPE> extends AbstractCalvofenService<KLASS> {

    protected List<CONSUME_EVENT_TYPE> presentations = new ArrayList<>();

    private final CalvofenSdk mInstance;

    protected AbstractPresentationService(@NonNull CalvofenSdk instance, @Nullable Class<KLASS> service_klass) {
        super(instance, service_klass);
        mInstance = instance;
    }

    /**
     * Reads the id from the static conference service, not from mInstance.
     */
    protected String getConferenceId() {
        return CalvofenSdk.conference().getConferenceId();
    }

    protected CalvofenSdk getCalvofenSdkInstance() {
        return mInstance;
    }

    /**
     * The conference check and the enqueue both run inside the solver, so the conference state is
     * read when the promise executes its solver.
     */
    protected Promise<Response<ResponseBody>> internalCall(Call<ResponseBody> observable_caller) {
        return new Promise<>(new PromiseSolver<retrofit2.Response<ResponseBody>>() {
            @Override
            public void onCall(@NonNull final Solver<retrofit2.Response<ResponseBody>> solver) {
                String current_conference_id = CalvofenSdk.conference().getConferenceId();

                // With no conference the request is never enqueued.
                if (null == current_conference_id) {
                    solver.reject(new IllegalStateException("Not in conference"));
                    return;
                }

                observable_caller.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                        // For example 204 resolves, while 304 or 404 rejects with an
                        // IllegalStateException; the response body is never read here.
                        if (response.code() >= 200 && response.code() < 300) {
                            solver.resolve(response);
                        } else {
                            try {
                                throw new IllegalStateException("Exception while managing presentation, invalid state ?");
                            } catch (IllegalStateException e) {
                                solver.reject(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Transport failures, such as no connection, reject with Retrofit's
                        // throwable unchanged.
                        solver.reject(t);
                    }
                });
            }
        });
    }

    /**
     * On success the caller's solver is stored under key. A second call with the same key replaces
     * the first solver, which tryUnlock then can no longer reach.
     */
    protected <PROMISE_RETURN_TYPE, EVENT_TYPE> void consumeInternalCall(final Solver<EVENT_TYPE> solver,
                                                                         final String key,
                                                                         final HashMap<String, Solver<EVENT_TYPE>> list,
                                                                         Promise<PROMISE_RETURN_TYPE> promise) {
        promise.then(new PromiseExec<PROMISE_RETURN_TYPE, EVENT_TYPE>() {
            @Override
            public void onCall(@Nullable PROMISE_RETURN_TYPE response, @NonNull Solver<EVENT_TYPE> internal_solver) {
                // internal_solver is never resolved, so only the outer solver stored here ever
                // completes.
                list.put(key, solver);
            }
        }).error(new ErrorPromise() {
            @Override
            public void onError(@NonNull Throwable error) {
                solver.reject(error);
            }
        });
    }

    /**
     * List variant: each solver added on success waits for the next tryUnlock on the same list,
     * which resolves them all together.
     */
    protected <PROMISE_RETURN_TYPE, EVENT_TYPE> void consumeInternalCall(final Solver<CONSUME_EVENT_TYPE> solver,
                                                                         final List<Solver<CONSUME_EVENT_TYPE>> list,
                                                                         Promise<PROMISE_RETURN_TYPE> promise) {
        promise.then(new PromiseExec<PROMISE_RETURN_TYPE, EVENT_TYPE>() {
            @Override
            public void onCall(@Nullable PROMISE_RETURN_TYPE response, @NonNull Solver<EVENT_TYPE> internal_solver) {
                list.add(solver);
            }
        }).error(new ErrorPromise() {
            @Override
            public void onError(@NonNull Throwable error) {
                solver.reject(error);
            }
        });
    }

    /**
     * Resolves and removes the solver stored under fileId, so each key unlocks at most once; with
     * no stored solver the event is ignored.
     */
    protected <PRESENTATION> void tryUnlock(String fileId, PRESENTATION event, HashMap<String, Solver<PRESENTATION>> solvers) {
        Solver<PRESENTATION> internalSolver = solvers.get(fileId);
        if (null != internalSolver) {
            internalSolver.resolve(event);

            if (solvers.containsKey(fileId)) {
                solvers.remove(fileId);
            }
        }
    }

    /**
     * Resolves every waiting solver with the same event, skipping null entries, then empties the
     * list so later events do not reach them.
     */
    protected <PRESENTATION> void tryUnlock(PRESENTATION event, List<Solver<PRESENTATION>> list) {
        for (Solver<PRESENTATION> solver : list) {
            if (null != solver) solver.resolve(event);
        }
        list.clear();
    }
}
