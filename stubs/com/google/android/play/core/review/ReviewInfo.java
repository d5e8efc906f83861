package com.google.android.play.core.review;

/**
 * Stand-in for Play's in-app review token (not available here): what requestReviewFlow hands to
 * launchReviewFlow.
 */
public final class ReviewInfo {
    ReviewInfo() {}
}
