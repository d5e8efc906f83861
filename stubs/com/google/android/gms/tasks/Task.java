package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' Task (not available here): the result of an asynchronous call. The
 * stand-in that starts the work finishes it with setResult or setException; listeners run on the
 * main looper, also when they are added after the task has finished. A listener bound to an
 * activity is dropped if that activity is finishing or destroyed when the result arrives.
 */
public class Task<T> {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mWaiting = new ArrayList<>();
    private boolean mComplete;
    private T mResult;
    private Exception mException;

    /** Finishes the task with a result. */
    public void setResult(T result) {
        finish(result, null);
    }

    /** Finishes the task with a failure. */
    public void setException(Exception e) {
        finish(null, e);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return whenDone(() -> {
            // Checked only when the result arrives; Play services drops the listener as soon as
            // the activity stops.
            boolean gone = activity != null && (activity.isFinishing() || activity.isDestroyed());
            if (mException == null && !gone) {
                listener.onSuccess(mResult);
            }
        });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return whenDone(() -> {
            if (mException != null) {
                listener.onFailure(mException);
            }
        });
    }

    private synchronized void finish(T result, Exception e) {
        if (mComplete) {
            throw new IllegalStateException("Task is already complete");
        }
        mComplete = true;
        mResult = result;
        mException = e;
        for (Runnable r : mWaiting) {
            mHandler.post(r);
        }
        mWaiting.clear();
    }

    private synchronized Task<T> whenDone(Runnable r) {
        if (mComplete) {
            mHandler.post(r);
        } else {
            mWaiting.add(r);
        }
        return this;
    }
}
