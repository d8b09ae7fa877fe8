/*
 * Stand-in for the maker's promise library (com.calvofen.promise), which no registry serves:
 * written from the calls the SDK makes.
 */
package com.calvofen.promise;

import androidx.annotation.NonNull;

import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs the executors given to it one after the other, each once the one before has settled, in
 * the order their promises start.
 */
public class PromiseQueue {
    private final Queue<Runnable> waiting = new ArrayDeque<>();
    private boolean busy;

    @NonNull
    public <T> Promise<T> enqueue(@NonNull PromiseSolver<T> executor) {
        return new Promise<>((PromiseSolver<T>) solver -> {
            boolean idle;
            synchronized (this) {
                waiting.add(() -> new Promise<>(executor)
                        .then((ThenVoid<T>) value -> {
                            solver.resolve(value);
                            next();
                        })
                        .error(error -> {
                            solver.reject(error);
                            next();
                        }));
                idle = !busy;
                busy = true;
            }
            if (idle) next();
        });
    }

    private void next() {
        Runnable run;
        synchronized (this) {
            run = waiting.poll();
            busy = null != run;
        }
        if (null != run) run.run();
    }
}
