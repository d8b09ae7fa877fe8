/*
 * Stand-in for the promise library eu.codlab.simplepromise, which no registry serves: written
 * from the calls the older SDK layers make; it runs on the com.calvofen.promise stand-in.
 */
package eu.codlab.simplepromise.solve;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Settles a promise once; later calls are ignored. */
public interface Solver<T> {
    void resolve(@Nullable T value);

    void reject(@NonNull Throwable error);
}
