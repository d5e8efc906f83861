package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play's in-app review service (not available here). By default the store has no
 * review to offer, so requestReviewFlow fails; only a test's own call to setReviewAvailable(true)
 * changes that. A launched flow is logged under the tag "PlayReview".
 */
public class ReviewManager {
    private static volatile boolean sReviewAvailable;

    ReviewManager() {}

    /** Test control: whether the store offers a review. */
    public static void setReviewAvailable(boolean available) {
        sReviewAvailable = available;
    }

    /** Asks the store for a review flow; fails when none is available. */
    public Task<ReviewInfo> requestReviewFlow() {
        Task<ReviewInfo> task = new Task<>();
        if (sReviewAvailable) {
            task.setResult(new ReviewInfo());
        } else {
            task.setException(new IllegalStateException("in-app review not available"));
        }
        return task;
    }

    /** Shows the review flow over the activity (here: logs it). */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        Log.i("PlayReview", "review flow shown over " + activity.getClass().getName());
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
