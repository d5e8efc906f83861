/*
 * Static methods that give the Unity game device details, dialogs, notification settings, social
 * sign-in and Google Play billing. Synchronous queries pass through to KGDevice, KGUtils or KGSDK,
 * mostly with KGSDK's current activity as the context. Asynchronous results go back with
 * UnityPlayer.UnitySendMessage, which calls a method by name on the GameObject stored by
 * setGameObjectName. That name is read each time a callback fires, so it must be set before any
 * results arrive.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.lorlabex.sdk.Payment.KGGooglePlayIAP;
import com.lorlabex.sdk.Social.KGAppleHelper;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sdk.Social.twitter.KGTwitterSDK;
import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.sdk.Utils.KGUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityBridge {
    private static final String LOG_TAG = UnityBridge.class.getSimpleName();
    /**
     * Target GameObject for every UnitySendMessage in this class, read at send time rather than
     * when a handler is installed.
     */
    private static String gameObjectName;
    private static MaterialDialog materialDialog;


    public static void setGameObjectName(String name) {
        gameObjectName = name;
    }

    /**
     * These getters pass KGSDK's current activity as the context.
     */
    public static String getDeviceId() {
        return KGDevice.getDeviceUUID(KGSDK.getInstance().getContext());
    }

    public static String getDeviceType() {
        return KGDevice.getDeviceType();
    }

    public static String getDeviceName() {
        return KGDevice.getDeviceName();
    }

    public static String getOsName() {
        return KGDevice.getOsName();
    }

    public static String getOsVersion() {
        return KGDevice.getOsVersion();
    }

    public static String getDeviceLanguage() {
        return KGDevice.getLanguage(Locale.getDefault());
    }

    public static String getCountryCode() {
        return KGDevice.getCountryCode(Locale.getDefault());
    }

    public static String getAndroidId() {
        return KGDevice.getAndroidId(KGSDK.getInstance().getContext());
    }

    public static String getAndroidIMEI() {
        return KGDevice.getAndroidIMEI(KGSDK.getInstance().getContext());
    }

    public static String getMacAddress() {
        return KGDevice.getMacAddress(KGSDK.getInstance().getContext());
    }

    public static String getAndroidGAID() {
        return KGDevice.getGooglePlayAdId(KGSDK.getInstance().getContext());
    }

    public static String getCurrentTimeZone() {
        return KGDevice.getCurrentTimeZone();
    }

    public static String getAndroidKeyStoreMD5() {
        return KGDevice.getAndroidKeyStoreMD5();
    }

    public static int judgeDeviceLevel() {
        return KGDevice.judgeDeviceLevel();
    }

    /**
     * These four return values that KGDevice holds in static fields, with no fresh query of the
     * device.
     */
    public static String getBatteryInfo() {
        return KGDevice.BATTERY_INFO;
    }

    public static String getNetworkInfo() {
        return KGDevice.NETWORK_INFO;
    }

    public static String getResolutionInfo() {
        return KGDevice.RESOLUTION_INFO;
    }

    public static String getDisplaySize() {
        return KGDevice.DISPLAY_SIZE;
    }

    /**
     * Integer values are returned as decimal strings.
     */
    public static String getRomGB() {
        return Integer.toString(KGDevice.ROM_GB);
    }

    public static String getCPUMaxFreqKHz() {
        return Integer.toString(KGDevice.getCPUMaxFreqKHz());
    }

    public static String getRamMB() {

        // Two integer divisions by 1024 truncate: 3221225471 becomes 3145727 and then 3071.
        return Long.toString(KGDevice.getTotalMemory() / 1024 / 1024);
    }

    public static String getClientIp() {
        return KGDevice.CLIENT_IP;
    }

    /**
     * 显示弹窗
     */
    public static void showMessageBox(final String title, final String message, final String okButtonTitle, String extraText) {
        final Activity activity = KGSDK.getInstance().getContext();
        KGSDK.getInstance().getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the latest dialog is kept in the static field; each button dismisses its
                // own dialog.
                final MaterialDialog dialog = new MaterialDialog(activity);
                materialDialog = dialog
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(okButtonTitle, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                materialDialog.show();
            }
        });
    }

    /**
     * 查询推送通知是否打开
     */
    public static boolean isNotificationEnable() {
        return KGUtils.isNotificationEnable(KGSDK.getInstance().getContext());
    }

    public static void openNotificationSetting() {
        KGUtils.goToSetting(KGSDK.getInstance().getContext());
    }

    /**
     * 读取assets内文件数据
     */
    public static String getAssetsJsonConfig(String path) {
        if (path != null) {
            // A null path returns null without calling KGUtils.
            return KGUtils.getAssetsJsonConfig(path);
        }
        return null;
    }

    /**
     * miui 预安装
     */
    public static boolean isMiuiPreinstallApp() {
        return KGUtils.isMiuiPreinstallApp(KGSDK.getInstance().getContext().getPackageName());
    }

//======================================SDK=============================================//

    /**
     * SDK初始化
     */
    public static void initNativeSDK(String unityConfigString) {
        // The config string is passed on unparsed; KGSDK.initWithConfig interprets it.
        KGSDK.getInstance().initWithConfig(unityConfigString);
    }

    /**
     * log开关
     */
    public static void setLogEnable(boolean isEnable) {
        KGSDK.getInstance().setLogEnable(isEnable);
    }

    /**
     * deeplink 回调
     */
    public static void setDeepLinkHandler() {
        KGLogger.i(LOG_TAG, "setDeepLinkHandler");
        // Each call installs a new handler that forwards every deep-link message unchanged to
        // receiveDeepLinkMessage on the Unity object.
        KGSDK.getInstance().setDeepLinkHandler(new KGSDK.DeepLinkHandler() {
            @Override
            public void receiveDeepLinkMessage(String deepLinkMessage) {
                KGLogger.i(LOG_TAG, "receiveDeepLinkMessage deepLinkMessage = " + deepLinkMessage);
                UnityPlayer.UnitySendMessage(gameObjectName, "receiveDeepLinkMessage", deepLinkMessage);
            }
        });
    }

    /**
     * SDK log回调 (对原生sdk的日志监听)
     */

    public static void setKGSDKLogHandler() {
        KGLogger.i(LOG_TAG, "setKGSDKLogHandler");
        // Each native SDK log line is logged here again and forwarded to nativeSDKLogCallback.
        KGSDK.getInstance().setKGSDKLogHandler(new KGSDK.KGSDKLogHandler() {
            @Override
            public void sdkLogCallback(String sdkLogMessage) {
                KGLogger.i(LOG_TAG, "sdkLogCallback sdkLogMessage = " + sdkLogMessage);
                UnityPlayer.UnitySendMessage(gameObjectName, "nativeSDKLogCallback", sdkLogMessage);
            }
        });
    }

    /**
     * 账号认证，结果通过 socialAuthCallback 返回
     * @param authType   auth type key  = ['google', 'vk', 'wechat', 'twitter', 'apple']
     */

    public static void socialAuth(String authType) {
        KGLogger.i(LOG_TAG, "socialAuth");

        // Every provider gets this same handler, so all sign-in results land in
        // socialAuthCallback; the Unity side tells outcomes apart by the JSON they carry.
        final KGSDK.SocialAuthHandler socialAuthHandle = new KGSDK.SocialAuthHandler() {
            @Override
            public void socialAuthFinish(String resultJsonString) {
                UnityPlayer.UnitySendMessage(gameObjectName, "socialAuthCallback", resultJsonString);
            }
        };

        // A null or empty type returns with no callback, as does an unknown type through the
        // default case.
        if (authType == null || authType.isEmpty()) {
            return;
        }

        switch (authType) {
            case "google":
                KGGooglePlusHelper.getInstance().googleLogin(socialAuthHandle);
                break;
            case "vk":
                KGVKHelper.getInstance().vkLogin(socialAuthHandle);
                break;
            case "wechat":
                KGWechatHelper.getInstance().wechatLogin(socialAuthHandle);
                break;
            case "twitter":
                KGTwitterSDK.getInstance().auth(socialAuthHandle);
                break;
            case "apple":
                // Needs KGAppleHelper.init to have run, since login uses the FirebaseAuth instance
                // that init sets.
                KGAppleHelper.getInstance().login(socialAuthHandle);
                break;
            default:
                break;
        }
    }

    /**
     * 支付上报初始化
     * @param paymentInitListJson Json格式的 所有产品价格信息
     */
    public static void paymentInit(String paymentInitListJson) {
        KGLogger.i(LOG_TAG, "paymentInit");
        // An empty list returns before any handler is made. A string that is not a JSON array
        // throws at parsing, so googlePlayIAPInit is never called.
        if (paymentInitListJson == null || paymentInitListJson.isEmpty()) {
            return;
        }

        // Each of the three billing events is logged and goes to its own Unity method, carrying
        // the result JSON unchanged.
        final KGSDK.PaymentHandler paymentHandler = new KGSDK.PaymentHandler() {
            @Override
            public void initFinish(String resultJsonString) {
                KGLogger.i(LOG_TAG, "payment initFinish resultJsonString = " + resultJsonString);
                UnityPlayer.UnitySendMessage(gameObjectName, "paymentInitFinishCallback", resultJsonString);
            }

            @Override
            public void payFinish(String resultJsonString) {
                KGLogger.i(LOG_TAG, "payment payFinish resultJsonString = " + resultJsonString);
                UnityPlayer.UnitySendMessage(gameObjectName, "payFinishCallback", resultJsonString);
            }

            @Override
            public void consumePuchaseFinish(String resultJsonString) {
                KGLogger.i(LOG_TAG, "payment consumePuchaseFinish resultJsonString = " + resultJsonString);
                UnityPlayer.UnitySendMessage(gameObjectName, "consumePuchaseFinishCallback", resultJsonString);
            }
        };

        try {
            JSONArray productList = new JSONArray(paymentInitListJson);
            KGGooglePlayIAP.getInstance().googlePlayIAPInit(productList, paymentHandler);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * 支付
     */
    public static void pay(String skuDetail, String productsJson) {
        KGLogger.i(LOG_TAG, "pay");
        // Both strings pass to KGGooglePlayIAP unparsed.
        KGGooglePlayIAP.getInstance().pay(skuDetail, productsJson);
    }

    /**
     * 消耗商品
     * @param consume_iap_json Json格式的购买信息
     */
    public static void consumePurchase(String consume_iap_json) {
        KGLogger.i(LOG_TAG, "consumePurchase");
        try {
            // Invalid JSON throws here and is only printed, so consumePurchase is not called.
            JSONObject consume_iap_jsonObject = new JSONObject(consume_iap_json);
            KGGooglePlayIAP.getInstance().consumePurchase(consume_iap_jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNotchScreen() {
        KGLogger.i(LOG_TAG, "isNotchScreen");
        return KGUtils.isNotchScreen(KGSDK.getInstance().getContext());
    }

    public static int getNotchWidth() {
        KGLogger.i(LOG_TAG, "getNotchWidth");
        return KGUtils.getNotchWidth(KGSDK.getInstance().getContext());
    }


    public static int getAndroidVersion() {
        KGLogger.i(LOG_TAG, "getAndroidVersion = " + Build.VERSION.SDK_INT);
        // Returns the numeric API level, not a release name.
        return Build.VERSION.SDK_INT;
    }

    /**
     * 检测设备是否存在 google play service
     */
    public static boolean checkGooglePlayServices(){
        // Passes the current activity to KGDevice.checkPlayServices and returns its result.
        return KGDevice.checkPlayServices(KGSDK.getInstance().getContext());
    }
}
