/*
 * Stand-in for the promise library eu.codlab.simplepromise, which no registry serves: written
 * from the calls the older SDK layers make; it runs on the com.calvofen.promise stand-in.
 */
package eu.codlab.simplepromise.solve;

import androidx.annotation.NonNull;

/** Receives the value and settles the next promise through the solver. */
public interface PromiseExec<T, R> {
    void onCall(T value, @NonNull Solver<R> solver) throws Throwable;
}
