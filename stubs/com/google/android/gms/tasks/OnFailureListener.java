package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' task listener (not available here): told the exception of a task that failed.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
