package com.google.android.play.core.review;

import android.content.Context;

/**
 * Stand-in for Play's review manager factory (not available here).
 */
public final class ReviewManagerFactory {
    private ReviewManagerFactory() {}

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
