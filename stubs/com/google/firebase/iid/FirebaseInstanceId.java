package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase's token service (not available here): makes the device's push token on the
 * first request, keeps it for the life of the process and answers every request with it.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        synchronized (this) {
            if (mToken == null) {
                mToken = UUID.randomUUID().toString().replace("-", "");
            }
        }
        Task<InstanceIdResult> task = new Task<>();
        task.setResult(new InstanceIdResult(mToken));
        return task;
    }
}
