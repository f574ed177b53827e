// Stand-in for Play services' com.google.android.gms.tasks.Task: a finished task (a result or
// an exception) whose listeners run on the main thread while their activity lives.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        if (exception == null)
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!activity.isDestroyed())
                    listener.onSuccess(result);
            });
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (exception != null)
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!activity.isDestroyed())
                    listener.onFailure(exception);
            });
        return this;
    }
}
