package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app object (not available here): initializeApp makes the one app of the
 * process on its first call and hands back the same app afterwards.
 */
public class FirebaseApp {

    private static FirebaseApp sDefault;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            sDefault = new FirebaseApp();
        }
        return sDefault;
    }
}
