package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Task (play-services-tasks, AAR only): a result or an
 * exception that arrives once. Listeners run on the main looper after completion.
 */
public final class Task<T> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    Task() {
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    /** The result; an exception of the given type is thrown as it is, any other one wrapped. */
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        synchronized (this) {
            if (!complete)
                throw new IllegalStateException("Task is not yet complete");
            if (exception == null)
                return result;
        }
        if (type.isInstance(exception))
            throw type.cast(exception);
        throw new RuntimeException(exception);
    }

    void complete(T result, Exception exception) {
        List<OnCompleteListener<T>> waiting;
        synchronized (this) {
            if (complete)
                throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
            this.exception = exception;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> listener : waiting)
            post(listener);
    }

    private void post(final OnCompleteListener<T> listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }
}
