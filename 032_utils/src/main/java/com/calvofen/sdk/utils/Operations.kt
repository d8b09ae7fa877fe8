/*
 * Runs asynchronous operations keyed by name so that only one run per name is in flight at a time.
 * Calls made while a run is active are queued under that name. When the run ends, every queued
 * call with the same input receives its result. Of the remaining calls, only the trailing run that
 * shares the newest input is kept; older ones are rejected with InterruptedException and the
 * newest is started.
 */
package com.calvofen.sdk.utils

import com.calvofen.promise.Promise
import com.calvofen.promise.solve.PromiseSolver
import com.calvofen.promise.solve.Solver
import com.calvofen.promise.solve.ThenVoid

class Operations {
    /**
     * Holds each name's queue of callers; the list stays non-empty while a run for that name is
     * active.
     */
    private val running: MutableMap<String, List<Operation<*, *>>> = LinkedHashMap()

    fun <I, O> submit(name: String, input: I, operation: PromiseSolver<O>): Promise<O> {
        val promise = Promise(PromiseSolver<O> { solver: Solver<O> ->
            synchronized(this) {
                // The operation is started only when it is the sole entry for its name; otherwise
                // the caller just waits in the queue.
                running[name] = running.getOrPut(name) { emptyList() } + Operation(input, operation, solver)
                if (running[name]?.size == 1) start(name, input, operation)
            }
        })
        return promise
    }

    private fun <I, O> start(name: String, input: I, operation: PromiseSolver<O>) {
        // Success and failure both report back with the input that was run, which completed uses
        // to match waiting callers.
        Promise(operation).then(ThenVoid<O> { result: O ->
            completed(name, input, Result.success(result))
        }).error { throwable: Throwable ->
            completed(name, input, Result.failure<O>(throwable))
        }
    }

    private fun <I, O> completed(name: String, input: I, result: Result<O>) {
        synchronized(this) {
            running[name]?.let { operations ->

                // Queued operations sharing the finished input get its result; of the others
                // only the trailing run with the latest input is kept, the rest are interrupted
                val identical = operations.takeWhile { it.input == input }
                // For example, with [A(x), B(x), C(y), D(z), E(z)] and x finished, A and B get the
                // result, C is rejected and [D, E] remain.
                val remaining = operations.subList(identical.size, operations.size)
                val next = remaining.lastOrNull()
                val waiting = next?.let { last ->
                    val following = remaining.takeLastWhile { it.input == last.input }
                    val discarded = remaining.subList(0, remaining.size - following.size)
                    discarded to following
                } ?: (emptyList<Operation<*, *>>() to emptyList())

                identical.forEach { operation ->
                    result.fold(
                        { (operation.solver as Solver<O>).resolve(it) },
                        { operation.solver.reject(it) }
                    )
                }

                val discarded = waiting.first
                val following = waiting.second

                discarded.forEach {
                    it.solver.reject(InterruptedException(INTERRUPTED_ERROR_MESSAGE.format(name, it.input)))
                }

                // Keeping the survivors, which include next, makes new calls queue; an empty list
                // lets the next submit start at once.
                running.put(name, following)

                if (next != null) {
                    // Only the last caller's exec runs, and earlier callers with the same input
                    // share its result.
                    start(name, next.input, next.exec)
                }
            }
        }
    }

    private class Operation<I, O>(val input: I, val exec: PromiseSolver<O>, val solver: Solver<O>)

    companion object {
        private const val INTERRUPTED_ERROR_MESSAGE = "Operation [%s] with args %s was interupted by new call"
    }
}
