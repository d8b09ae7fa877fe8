/*
 * Base for services that run presentation requests as promises against an API object that the
 * subclass supplies through service(). createPromise checks that service() is available, then
 * hands it and a solver to a RunnablePresentation. internalCall wraps a Retrofit call so that only
 * 2xx responses resolve. consumeInternalCall parks a solver in a map or a list once the request
 * promise succeeds. The matching tryUnlock later resolves the parked solvers when a presentation
 * arrives, so the request must succeed before the event that unlocks its waiter.
 */
package com.calvofen.sdk.services.abstracts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.exceptions.CalvofenSDKNotInitializedException;
import com.calvofen.sdk.services.AbstractCalvofenService;
import com.calvofen.sdk.services.SdkEnvironmentHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AbstractPresentationService<CONSUME_EVENT_TYPE, API_CLASS> extends AbstractCalvofenService {

    protected List<CONSUME_EVENT_TYPE> presentations = new ArrayList<>();

    protected AbstractPresentationService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
    }

    /**
     * Returning null makes createPromise reject with CalvofenSDKNotInitializedException instead of
     * running the request.
     */
    @Nullable
    protected abstract API_CLASS service();

    /**
     * Reads the id from the SDK conference service on each call; internalCall treats a null id as
     * being outside a conference.
     */
    protected String getConferenceId() {
        return CalvofenSDK.conference().getConferenceId();
    }

    /**
     * The conference check runs inside the promise body, so a null id rejects before the call is
     * enqueued and no request is sent. Otherwise enqueue runs the call asynchronously and the
     * callback settles the solver.
     */
    protected Promise<Response<ResponseBody>> internalCall(Call<ResponseBody> observable_caller) {
        return new Promise<>((PromiseSolver<Response<ResponseBody>>) solver -> {
            String conference_id = CalvofenSDK.conference().getConferenceId();
            if (null == conference_id) {
                solver.reject(new IllegalStateException("Not in conference"));
                return;
            }

            observable_caller.enqueue(new Callback<ResponseBody>() {
                /**
                 * Invoked for a received HTTP response.
                 *
                 * <p>Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
                 * Call {@link Response#isSuccessful()} to determine if the response indicates success.
                 *
                 * @param call
                 * @param response
                 */
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    // For example, 204 resolves with the full response, while 304 or 404 reject
                    // with an IllegalStateException that carries no status code.
                    if (response.code() >= 200 && response.code() < 300) { //we only accept status code in the 2xx range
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
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    // Transport-level failures, such as a lost connection, reject with the
                    // original throwable.
                    solver.reject(t);
                }
            });
        });
    }

    /**
     * Stores solver under key only after promise succeeds. If the promise fails, solver is
     * rejected with the same error and is never stored. A second put with the same key replaces
     * the earlier solver, which tryUnlock can then no longer reach.
     */
    protected <PROMISE_RETURN_TYPE, EVENT_TYPE> void consumeInternalCall(Solver<EVENT_TYPE> solver,
                                                                         String key, HashMap<String, Solver<EVENT_TYPE>> list,
                                                                         Promise<PROMISE_RETURN_TYPE> promise) {
        promise.then((result, internal_solver) -> list.put(key, solver)
        ).error(solver::reject);
    }

    /**
     * Same flow, but it appends to a list, so several callers can wait for the next presentation
     * and the same solver can be added twice.
     */
    protected <PROMISE_RETURN_TYPE, EVENT_TYPE> void consumeInternalCall(Solver<CONSUME_EVENT_TYPE> solver,
                                                                         List<Solver<CONSUME_EVENT_TYPE>> list,
                                                                         Promise<PROMISE_RETURN_TYPE> promise) {
        promise.then((result, internal_solver) -> list.add(solver)
        ).error(solver::reject);
    }

    /**
     * Resolves and removes only the solver registered for file_id. An id with no waiter does
     * nothing, and the presentation is dropped for this map.
     */
    protected <PRESENTATION> void tryUnlock(String file_id, PRESENTATION presentation, HashMap<String, Solver<PRESENTATION>> solver_list) {
        Solver<PRESENTATION> solver = solver_list.get(file_id);
        if (null != solver) {
            solver.resolve(presentation);

            if (solver_list.containsKey(file_id)) {
                solver_list.remove(file_id);
            }
        }
    }

    /**
     * Resolves every waiting solver with the same presentation and skips null entries. It then
     * clears the list, so each waiter is settled once per call.
     */
    protected <PRESENTATION> void tryUnlock(PRESENTATION presentation, List<Solver<PRESENTATION>> solver_list) {
        Solver<PRESENTATION> solver;
        for (Iterator<Solver<PRESENTATION>> iterator = solver_list.iterator(); iterator.hasNext(); ) {
            solver = iterator.next();

            if (null != solver) {
                solver.resolve(presentation);
            }
        }

        solver_list.clear();
    }

    /**
     * When service() is null, rejects with CalvofenSDKNotInitializedException before the runnable
     * runs. The runnable therefore always gets a non-null service and must settle the solver
     * itself.
     */
    protected Promise<CONSUME_EVENT_TYPE> createPromise(@NonNull RunnablePresentation<CONSUME_EVENT_TYPE, API_CLASS> runnable) {
        // service() is read once here, so the runnable receives the instance seen when the promise
        // was created.
        API_CLASS service = service();
        if (null == service) return Promise.reject(new CalvofenSDKNotInitializedException());

        return new Promise<>((PromiseSolver<CONSUME_EVENT_TYPE>) solver -> runnable.execute(service,
                solver));
    }

    /**
     * Performs the actual request. createPromise invokes it inside the promise body with the
     * non-null service and the promise's solver.
     */
    protected interface RunnablePresentation<CONSUME_EVENT_TYPE, API_CLASS> {

        void execute(@NonNull API_CLASS service, @NonNull Solver<CONSUME_EVENT_TYPE> solver);
    }
}
