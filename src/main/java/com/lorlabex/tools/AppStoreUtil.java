package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * The app store: Play's in-app review flow and the app's store page.
 */
public final class AppStoreUtil {
    private static final String TAG = "[sdk-log-tools]";

    private AppStoreUtil() {}

    /**
     * Whether the device can show an in-app review: it needs the Play Store app.
     */
    public static boolean isSupportedInAppReview() {
        Context context = KGTools.getAppContext();
        if (context == null) return false;
        try {
            // Throws NameNotFoundException when the Play Store app is absent.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Requests the review flow and launches it over the current activity; a failure is logged.
     */
    public static void openInAppReview() {
        Activity activity = KGTools.getActivity();
        if (activity == null) return;
        // A new manager is created on each call.
        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow()
                .addOnSuccessListener(info -> manager.launchReviewFlow(activity, info))
                .addOnFailureListener(e -> KGLog.w(TAG, "[AppStoreUtil|openInAppReview]==> request failed", e));
    }

    /**
     * Opens the app's page in the store app (market://), or the store's web page when no app
     * handles that.
     */
    public static void openAppStore() {
        Activity activity = KGTools.getActivity();
        Context context = activity != null ? activity : KGTools.getAppContext();
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + KGTools.pkgName));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + KGTools.pkgName));
        }
        // Only the app context is available, and starting an activity from it needs a new task.
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Catches the case where even the web link has no handler.
            context.startActivity(intent);
        } catch (Exception e) {
            KGLog.w(TAG, "[AppStoreUtil|openAppStore]==> open store failed", e);
        }
    }
}
