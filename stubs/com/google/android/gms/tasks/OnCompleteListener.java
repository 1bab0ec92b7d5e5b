package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnCompleteListener (play-services-tasks, AAR only).
 */
public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
