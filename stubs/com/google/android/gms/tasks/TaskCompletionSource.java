package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' TaskCompletionSource (play-services-tasks, AAR only): the
 * side that completes a Task.
 */
public final class TaskCompletionSource<T> {

    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
