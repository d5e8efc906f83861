/*
 * Fetches the device's push token through Firebase Instance ID and passes it to the caller's
 * listener, serving as the concrete token source behind KGPush. Firebase is initialized from the
 * application context first, and the token is requested only when that returns an app.
 */
package com.lorlabex.push.impl;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorlabex.push.KGPush;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

public final class KGPushImpl extends KGPush {

    @Override
    protected void getDevicePushToken(final OnPushTokenSuccessListener listener) {
        try {
            // A null app is only logged, and no token request is made, so the listener is never
            // called in that case.
            FirebaseApp firebaseApp = FirebaseApp.initializeApp(KGTools.getAppContext());
            if (null == firebaseApp) {
                KGLog.w("[sdk-log-push]", "[KGPushImpl|getDevicePushToken]==> FirebaseApp is null");
            } else {
                // The success listener is tied to the current activity, so it is dropped when that
                // activity stops. No failure listener is attached, so a failed request also leaves
                // the caller without a callback.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(KGTools.getActivity(), new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        KGLog.i("[sdk-log-push]", "[KGPushImpl|getDevicePushToken|onSuccess]==> token: ", token);
                        listener.onToken(token);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception thrown during setup is logged and swallowed here, and the listener is
            // not called.
            KGLog.e("[sdk-log-push]", "[KGPushImpl|getDevicePushToken]==> firebaseApp init failed", e);
        }
    }

}
