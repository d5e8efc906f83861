/*
 * Bridges calls from Unity scripts into the KGGooglePayment singleton and returns its results to a
 * Unity game object that it names. setGameObject must run before any result arrives, because every
 * callback passes GAME_OBJECT_NAME to UnityPlayer.UnitySendMessage. Each entry point logs its
 * input and then runs the payment call on the UI thread through ThreadUtil.runOnUI. paymentInit
 * passes the only callback object built here. That callback sends product-list, purchase and
 * consume results to three fixed Unity method names, each with the result JSON as a string.
 */
package com.lorlabex.payment.google.unity;

import com.lorlabex.payment.google.KGGooglePayCallback;
import com.lorlabex.payment.google.KGGooglePayment;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityBridge {

    /**
     * Static and shared by all three callbacks. It stays null until setGameObject runs, so any
     * result sent before then carries a null target name.
     */
    private static String GAME_OBJECT_NAME;

    public static void setGameObject(String gameObject) {
        KGLog.i("[sdk-log-gp-pay]", "[from-unity|setGameObject]==> gameObject: ", gameObject);
        GAME_OBJECT_NAME = gameObject;
    }

    public static void paymentInit(String itemIdsJson) {
        KGLog.i("[sdk-log-gp-pay]", "[from-unity|paymentInit]==> itemIdsJsonString: ", itemIdsJson);

        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().initProductList(itemIdsJson, new KGGooglePayCallback() {
            @Override
            public void onGetProductList(JSONObject json) {
                String content = json.toString();
                KGLog.i("[sdk-log-gp-pay]", "[to-unity|onGetProductList]==> ", content);
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativeInitFinishCallback", content);
            }

            @Override
            public void onPayResult(JSONObject json) {
                String content = json.toString();
                KGLog.i("[sdk-log-gp-pay]", "[to-unity|onPayResult]==> ", content);
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativePayFinishCallback", content);
            }

            @Override
            public void onConsumeResult(JSONObject json) {
                String content = json.toString();
                KGLog.i("[sdk-log-gp-pay]", "[to-unity|onConsumeResult]==> ", content);
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativeConsumeFinishCallback", content);
            }
        }));
    }

    public static void pay(String productId, String extendInfo) {
        KGLog.i_F("[sdk-log-gp-pay]", "[from-unity|pay]==> productId:{0}, developerPayload:{1}", productId, extendInfo);

        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().pay(productId, extendInfo));
    }

    public static void consumePurchase(String purchaseToken) {
        KGLog.i("[sdk-log-gp-pay]", "[from-unity|consumePurchase]==> ", purchaseToken);

        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().consumePurchase(purchaseToken));
    }
}
