package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import c.c.a.a.i.e_2;

/**
 * Stand-in for Play services' Task, with the members the app calls. A stand-in task is complete
 * from the start, with a result or as a failure. Listeners are posted to the main thread;
 * continueWith runs its continuation at once.
 */
public class Task<T> {
    private final boolean successful;
    private final T result;

    public Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }

    /** Completion listener; the stand-in does not tie it to the activity's life. */
    public Task<T> a(Activity activity, final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    /** Success listener: hears the result when the task succeeded. */
    public Task<T> a(final e_2<T> listener) {
        if (successful)
            new Handler(Looper.getMainLooper()).post(() -> listener.a(result));
        return this;
    }

    /** A continuation that throws gives a failed task. */
    public <R> Task<R> continueWith(Continuation<T, R> continuation) {
        try {
            return new Task<>(true, continuation.then(this));
        } catch (Exception e) {
            return new Task<>(false, null);
        }
    }
}
