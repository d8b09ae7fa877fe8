/*
 * Stand-in for the promise library eu.codlab.simplepromise, which no registry serves: written
 * from the calls the older SDK layers make; it runs on the com.calvofen.promise stand-in.
 */
package eu.codlab.simplepromise;

import android.os.Handler;

import androidx.annotation.NonNull;

import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

/**
 * A promise settled once by its executor, with the same rules as com.calvofen.promise.Promise:
 * it starts when a handler is attached or execute() is called, and its executor and handlers run
 * on the handler's looper (the main looper unless setHandler gave another).
 */
public class Promise<T> {
    private final com.calvofen.promise.Promise<T> promise;

    public Promise(@NonNull PromiseSolver<T> solver) {
        this(new com.calvofen.promise.Promise<>(
                (com.calvofen.promise.solve.PromiseSolver<T>) settle -> solver.onCall(solver(settle))));
    }

    private Promise(@NonNull com.calvofen.promise.Promise<T> promise) {
        this.promise = promise;
    }

    public static void setHandler(@NonNull Handler handler) {
        com.calvofen.promise.Promise.setHandler(handler);
    }

    @NonNull
    public <R> Promise<R> then(@NonNull PromiseExec<T, R> then) {
        return new Promise<>(promise.then(
                (com.calvofen.promise.solve.PromiseExec<T, R>) (value, settle) -> then.onCall(value, solver(settle))));
    }

    @NonNull
    public Promise<T> error(@NonNull ErrorPromise onError) {
        return new Promise<>(promise.error(onError::onError));
    }

    public void execute() {
        promise.execute();
    }

    private static <X> Solver<X> solver(@NonNull com.calvofen.promise.solve.Solver<X> settle) {
        return new Solver<X>() {
            @Override
            public void resolve(X value) {
                settle.resolve(value);
            }

            @Override
            public void reject(@NonNull Throwable error) {
                settle.reject(error);
            }
        };
    }
}
