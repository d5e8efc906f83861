package com.lorlabex.push.impl;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlabex.push.KGPush;
import com.lorlabex.push.KGPushUtil;
import com.lorlabex.tools.KGLog;

/**
 * The app's Firebase messaging service (registered in the manifest for MESSAGING_EVENT): hands
 * each remote message's data to KGPushUtil.handleRemotePush and each new token to
 * KGPush.helper.refreshPushToken.
 */
public class KGFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The sender is appended only while KGLog debug is on.
        KGLog.i(KGPush.TAG, "[KGFirebaseMessagingService|onMessageReceived]==> from: ", remoteMessage.getFrom());
        // Only the data map is passed on; a notification part of the message is not.
        KGPushUtil.handleRemotePush(this, remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        // Called for the first token and for every later rotation.
        KGPush.helper.refreshPushToken(token);
    }
}
