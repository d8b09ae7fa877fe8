/*
 * Stand-in for the promise library eu.codlab.simplepromise, which no registry serves: written
 * from the calls the older SDK layers make; it runs on the com.calvofen.promise stand-in.
 */
package eu.codlab.simplepromise.solve;

import androidx.annotation.NonNull;

/** The executor of a promise: settles it through the given solver; a throw rejects it. */
public interface PromiseSolver<T> {
    void onCall(@NonNull Solver<T> solver) throws Throwable;
}
