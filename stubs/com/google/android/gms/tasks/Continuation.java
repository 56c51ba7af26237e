package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Continuation: turns a finished Task into the next result.
 */
public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}
