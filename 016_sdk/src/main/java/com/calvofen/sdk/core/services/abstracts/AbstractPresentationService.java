/*
 * Base for presentation services that send a REST call and then wait for a matching event before
 * they answer the caller. internalCall wraps a Retrofit call in a Promise that needs an active
 * conference. consumeInternalCall parks the caller's solver in a map or list once the HTTP call
 * succeeds. tryUnlock later resolves the parked solvers with the event that arrives. Subclasses
 * own that map or list, which is the state linking the two halves.
 */
package com.calvofen.sdk.core.services.abstracts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.core.AbstractCalvofenService;
import com.calvofen.sdk.core.CalvofenSdkTemplate;
import com.calvofen.sdk.core.abs.ConferenceService;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AbstractPresentationService<KLASS> extends AbstractCalvofenService<KLASS> {
    private final CalvofenSdkTemplate mInstance;

    protected AbstractPresentationService(@NonNull CalvofenSdkTemplate instance, @Nullable Class<KLASS> service_klass) {
        super(instance, service_klass);
        mInstance = instance;
    }

    /**
     * Returns whatever the conference service holds; internalCall treats a null id as not being in
     * a conference.
     */
    protected String getConferenceId() {
        ConferenceService service = mInstance.getConferenceService();
        return service.getConferenceId();
    }

    protected CalvofenSdkTemplate getCalvofenSdkInstance() {
        return mInstance;
    }

    protected Promise<Response<ResponseBody>> internalCall(final Call<ResponseBody> observable_caller) {
        return new Promise<>(new PromiseSolver<Response<ResponseBody>>() {
            @Override
            public void onCall(@NonNull final Solver<Response<ResponseBody>> solver) {
                ConferenceService conference_service = mInstance.getConferenceService();
                String conference_id = conference_service.getConferenceId();

                // Without a conference the call is never enqueued and the promise fails at once.
                if (null == conference_id) {
                    solver.reject(new IllegalStateException("Not in conference"));
                } else {
                    observable_caller.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                            // Only a 2xx status resolves. A 404 or 500, for example, rejects with
                            // IllegalStateException and the body is not read.
                            if (response.code() >= 200 && response.code() < 300) {
                                solver.resolve(response);
                            } else {
                                try {
                                    throw new IllegalStateException("Exception while managing presentation, invalid state ?");
                                } catch (IllegalStateException exception) {
                                    solver.reject(exception);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            solver.reject(t);
                        }
                    });
                }
            }
        });
    }

    /**
     * The HTTP success does not resolve the solver; it waits under key until tryUnlock receives
     * the event for that key. A second call with the same key replaces the earlier solver in the
     * map, so the earlier one can no longer be resolved from it. Conference and HTTP errors reject
     * the solver directly.
     */
    protected <PROMISE_RETURN_TYPE, EVENT_TYPE> void consumeInternalCall(final Solver<EVENT_TYPE> solver, final String key, final HashMap<String, Solver<EVENT_TYPE>> list, Promise<PROMISE_RETURN_TYPE> responseBodyResponsePromise) {
        responseBodyResponsePromise.then(new PromiseExec<PROMISE_RETURN_TYPE, EVENT_TYPE>() {
            @Override
            public void onCall(@Nullable PROMISE_RETURN_TYPE responseBodyResponse, @NonNull Solver<EVENT_TYPE> internal_solver) {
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
     * List variant of the keyed method: any number of solvers can wait, and one later event
     * releases them all.
     */
    protected <PROMISE_RETURN_TYPE, EVENT_TYPE> void consumeInternalCall(final Solver<EVENT_TYPE> solver, final List<Solver<EVENT_TYPE>> list, Promise<PROMISE_RETURN_TYPE> responseBodyResponsePromise) {
        responseBodyResponsePromise.then(new PromiseExec<PROMISE_RETURN_TYPE, EVENT_TYPE>() {
            @Override
            public void onCall(@Nullable PROMISE_RETURN_TYPE responseBodyResponse, @NonNull Solver<EVENT_TYPE> internal_solver) {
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
     * Resolves the solver parked under key and removes it, so a repeated event for the same key
     * does nothing; an unknown key is ignored.
     */
    protected <PRESENTATION> void tryUnlock(String key, PRESENTATION event, HashMap<String, Solver<PRESENTATION>> list) {
        Solver<PRESENTATION> solver = list.get(key);

        if (null != solver) {
            solver.resolve(event);

            if (list.containsKey(key)) {
                list.remove(key);
            }
        }
    }

    /**
     * Resolves every waiting solver with the same event, skipping null entries, then empties the
     * list.
     */
    protected <PRESENTATION> void tryUnlock(PRESENTATION event, List<Solver<PRESENTATION>> list) {
        for (Solver<PRESENTATION> solver : list) {
            if (null != solver) {
                solver.resolve(event);
            }
        }

        list.clear();
    }
}
