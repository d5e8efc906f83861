/*
 * Exposes static entry points that Unity calls for native tools: picking a picture, registering a
 * data handler, app review and store pages, saving to the album and exiting. Results go back
 * through UnitySendMessage to the game object stored by setGameObject, so that must be called
 * before any callback is expected. Saving a picture may first ask for storage permission. In that
 * case, the result comes through a stored permission callback, which is replaced on each call.
 */
package com.lorlabex.tools.unity;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.lorlabex.tools.AppStoreUtil;
import com.lorlabex.tools.AppUtil;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.image_picker.ImageImportActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONObject;

public final class UnityBridge {
    private static final int REQUEST_CODE = 1005;

    /**
     * Remains null until setGameObject runs; every message back to Unity targets this name.
     */
    private static String GAME_OBJECT_NAME;

    /**
     * Holds at most one registered handler, which is unregistered before a new one is set.
     */
    private static ActivityCompat.OnRequestPermissionsResultCallback savePictureCallback;


    public static void setGameObject(String gameObjectName) {
        GAME_OBJECT_NAME = gameObjectName;
    }


    /**
     * 打开Activity选择图片
     */
    public static void selectPicture(int imageFromType, int outputWidth, int outputHeight) {
        KGLog.i_F("[sdk-log-tools]", "[selectPicture|from-unity] type={0}, width={1}, height={2}",
                                     imageFromType, outputWidth, outputHeight);
        Intent intent = new Intent(KGTools.getActivity(), ImageImportActivity.class);
        intent.putExtra("image_from_type", imageFromType);
        intent.putExtra("output_width", outputWidth);
        intent.putExtra("output_height", outputHeight);
        KGTools.getActivity().startActivity(intent);
    }


    /**
     * 在unity中注册数据更新的Handler
     */
    public static void setUpdateNativeDataHandler(String className) {
        KGLog.i("[sdk-log-tools]", "[setUpdateNativeDataHandler|from-unity]");
        // The handler is registered on the UI thread, whichever thread Unity calls from.
        ThreadUtil.runOnUI(() -> KGUnityHelper.setUpdateNativeDataHandler(className));
    }


    /**
     * 通知unity原生工具方法执行结果
     */
    public static void notifyUnity(String msg) {
        KGLog.i( "[sdk-log-tools]", "[notifyUnity|to-unity] msg: ", msg);
        sendMsgToUnity(GAME_OBJECT_NAME, "nativeKGToolsCallback", msg);
    }


    /**
     * 通知unity更新数据
     */
    public static void notifyUnityUpdateData(String data) {
        KGLog.i( "[sdk-log-tools]", "[notifyUnityUpdateData|to-unity] data: ", data);
        sendMsgToUnity(GAME_OBJECT_NAME, "nativeKGToolsUpdateDataCallback", data);
    }


    /**
     * Any Throwable from Unity is logged and swallowed, so callers never see a failure.
     */
    public static void sendMsgToUnity(String gameObjectName, String methodName, String msg) {
        try {
            UnityPlayer.UnitySendMessage(gameObjectName, methodName, msg);
        } catch (Throwable t) {
            KGLog.w("[sdk-log]", "[KGTools.UnityBridge] send msg to unity failed", t);
        }
    }


    /**
     * 通过全类名在应用中查找类的实现路径
     */
    public static String findImplClassPath(String originClassPath) {
        return UIUtil.getString(KGTools.getActivity(), originClassPath);
    }


    public static boolean isSupportedInAppReview() {
        return AppStoreUtil.isSupportedInAppReview();
    }


    public static void openInAppReview() {
        KGLog.i("[sdk-log]", "[KGTools.UnityBridge] openInAppReview");
        AppStoreUtil.openInAppReview();
    }


    public static void openAppStore() {
        KGLog.i("[sdk-log]", "[KGTools.UnityBridge] openAppStore");
        AppStoreUtil.openAppStore();
    }


    /**
     * 保存图片至相册
     */
    public static void savePicture2Album(String path) {
        Activity activity = KGTools.getActivity();

        // The callback is registered before the check, so a permission prompt raised by it finds
        // the handler already in place; results with other request codes are ignored. The last
        // call's callback is replaced, so an earlier picture is not saved on a later answer.
        KGPermissions.unregisterRequestPermissionsResultCallback(savePictureCallback);
        savePictureCallback = (requestCode, permissions, grantResults) -> {
            if (REQUEST_CODE == requestCode) {
                boolean allGranted = true;

                // An empty grantResults array leaves allGranted true, so the save still runs.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }

                if (allGranted) {
                    callbackSavePictureResult(FileUtil.saveImageToSystemAlbum(new File(path)));
                } else {
                    // Code 1 reports denied permission; codes 0 and 2 come from
                    // callbackSavePictureResult.
                    sendMsgToUnity(GAME_OBJECT_NAME, "nativeKGToolsSavePictureCallback",
                                   getCallback(1, "no permission"));
                }
            }
        };
        KGPermissions.registerRequestPermissionsResultCallback(savePictureCallback);

        // When no request is needed, the picture is saved at once; otherwise the result arrives
        // later through the registered callback.
        if (!KGPermissions.isNeedRequestPermissions(activity, new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_CODE)) {
            callbackSavePictureResult(FileUtil.saveImageToSystemAlbum(new File(path)));
        }
    }

    public static void exitApp() {
        AppUtil.exitApp();
    }

    /**
     * Sends code 0 on success and 2 on failure. It calls UnitySendMessage directly, so unlike
     * sendMsgToUnity, a throw here is not caught.
     */
    private static void callbackSavePictureResult(boolean isSuccess) {
        if (isSuccess) {
            UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME,"nativeKGToolsSavePictureCallback",
                                         getCallback(0, "success"));
        } else {
            UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativeKGToolsSavePictureCallback",
                                         getCallback(2, "save fail"));
        }
    }

    /**
     * Builds the JSON payload Unity receives, for example code 0 with message "success".
     */
    private static String getCallback(int code, String tip) {
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "code", code);
        JsonUtil.put(data, "message", tip);
        return data.toString();
    }
}
