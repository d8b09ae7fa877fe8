/*
 * Stand-in for the promise library eu.codlab.simplepromise, which no registry serves: written
 * from the calls the older SDK layers make; it runs on the com.calvofen.promise stand-in.
 */
package eu.codlab.simplepromise.solve;

import androidx.annotation.NonNull;

/** Receives the rejection of the chain above it. */
public interface ErrorPromise {
    void onError(@NonNull Throwable error) throws Throwable;
}
