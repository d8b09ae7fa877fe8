/*
 * Stand-in for the maker's promise library (com.calvofen.promise), which no registry serves:
 * written from the calls the SDK makes.
 */
package com.calvofen.promise;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.solve.ErrorPromise;
import com.calvofen.promise.solve.PromiseExec;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ResolveReject;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;

import java.util.ArrayList;
import java.util.List;

/**
 * A promise settled once by its executor. The executor starts when a handler is attached or
 * execute() is called; the executor and the handlers run on the handler's looper (the main looper
 * unless setHandler gave another). A rejection skips the then handlers down to the first error
 * handler; a throw in the executor or in a handler rejects.
 */
public class Promise<T> {
    private static final int PENDING = 0, RESOLVED = 1, REJECTED = 2;

    private static Handler handler;

    private final PromiseSolver<T> executor;
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean started;
    private boolean claimed;
    private int state = PENDING;
    private T value;
    private Throwable error;

    public Promise(@NonNull PromiseSolver<T> executor) {
        this.executor = executor;
    }

    public Promise(@NonNull ResolveReject<T> executor) {
        this((PromiseSolver<T>) solver -> executor.onCall(solver::resolve, solver::reject));
    }

    public static void setHandler(@NonNull Handler handler) {
        Promise.handler = handler;
    }

    @NonNull
    public static <T> Promise<T> resolve(@Nullable T value) {
        return new Promise<>((PromiseSolver<T>) solver -> solver.resolve(value));
    }

    @NonNull
    public static <T> Promise<T> reject(@NonNull Throwable error) {
        return new Promise<>((PromiseSolver<T>) solver -> solver.reject(error));
    }

    public static <T> void reject(@NonNull Solver<T> solver, @NonNull Throwable error) {
        solver.reject(error);
    }

    /** Starts a promise that has no handler. */
    public void execute() {
        synchronized (this) {
            if (started) return;
            started = true;
        }
        Settle solver = new Settle();
        post(() -> {
            try {
                executor.onCall(solver);
            } catch (Throwable e) {
                solver.reject(e);
            }
        });
    }

    @NonNull
    public Promise<Void> then(@NonNull ThenVoid<? super T> then) {
        return next((value, solver) -> {
            then.onCall(value);
            solver.resolve((Void) null);
        }, null);
    }

    @NonNull
    public <R> Promise<R> then(@NonNull ThenPromise<? super T, R> then) {
        return next((value, solver) -> solver.resolve(then.onCall(value)), null);
    }

    @NonNull
    public <R> Promise<R> then(@NonNull PromiseExec<? super T, R> then) {
        return next(then, null);
    }

    /** Once this one resolves, starts the given promise and takes its outcome. */
    @NonNull
    public <R> Promise<R> then(@NonNull Promise<R> promise) {
        return next((value, solver) -> solver.resolve(promise), null);
    }

    /** The returned promise takes this one's value, or null once the handler has run. */
    @NonNull
    public Promise<T> error(@NonNull ErrorPromise onError) {
        return next((value, solver) -> solver.resolve(value), onError);
    }

    private <R> Promise<R> next(@NonNull PromiseExec<? super T, R> onValue, @Nullable ErrorPromise onError) {
        Promise<R> next = new Promise<>((PromiseSolver<R>) solver -> { });
        next.started = true;
        Promise<R>.Settle solver = next.new Settle();
        whenSettled(() -> {
            try {
                if (state == RESOLVED) {
                    onValue.onCall(value, solver);
                } else if (null == onError) {
                    solver.reject(error);
                } else {
                    onError.onError(error);
                    solver.resolve((R) null);
                }
            } catch (Throwable e) {
                solver.reject(e);
            }
        });
        return next;
    }

    private void whenSettled(@NonNull Runnable listener) {
        synchronized (this) {
            if (state == PENDING) {
                listeners.add(listener);
                listener = null;
            }
        }
        if (null != listener) post(listener);
        execute();
    }

    private void settle(int state, @Nullable T value, @Nullable Throwable error) {
        List<Runnable> settled;
        synchronized (this) {
            if (this.state != PENDING) return;
            this.state = state;
            this.value = value;
            this.error = error;
            settled = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : settled) post(listener);
    }

    private static void post(@NonNull Runnable runnable) {
        if (null == handler) handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /** The solver of this promise: the first call wins. */
    private class Settle implements Solver<T> {
        private boolean claim() {
            synchronized (Promise.this) {
                if (claimed) return false;
                claimed = true;
                return true;
            }
        }

        @Override
        public void resolve(@Nullable T value) {
            if (claim()) settle(RESOLVED, value, null);
        }

        @Override
        public void resolve(@Nullable Promise<T> promise) {
            if (!claim()) return;
            if (null == promise) {
                settle(RESOLVED, null, null);
                return;
            }
            promise.whenSettled(() -> settle(promise.state, promise.value, promise.error));
        }

        @Override
        public void reject(@NonNull Throwable error) {
            if (claim()) settle(REJECTED, null, error);
        }
    }
}
