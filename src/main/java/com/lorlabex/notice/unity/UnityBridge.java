/*
 * Static entry points for Unity. init registers a callback that forwards every notice JSON string
 * through UnitySendMessage to the nativeNoticeCallback method of the object set by setGameObject.
 * sendMessage and cleanAllNoticeWindow move onto the UI thread of KGTools' activity before calling
 * KGNotice, while init runs on the caller's thread.
 */
package com.lorlabex.notice.unity;

import com.lorlabex.notice.KGNotice;
import com.lorlabex.notice.NoticeCallback;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.unity3d.player.UnityPlayer;

public class UnityBridge {

    /**
     * Read each time a callback fires, not when init runs. setGameObject may therefore come after
     * init, as long as it precedes the first result.
     */
    private static String gameObject;

    public static void setGameObject(String gameObject) {
        UnityBridge.gameObject = gameObject;
    }

    public static void init(final String configJsonString){
        KGLog.d(KGNotice.TAG, "init|fromUnity ==> with: configJsonString = [" + configJsonString + "]");

        final KGNotice notice = KGNotice.getInstance();
        notice.init(configJsonString, new NoticeCallback() {
            @Override
            public void onNoticeCallback(String s) {
                KGLog.i(KGNotice.TAG, "[to-unity]==> ",s);
                UnityPlayer.UnitySendMessage(gameObject, "nativeNoticeCallback", s);
            }
        });
    }

    public static void sendMessage(final String messageJsonString){
        KGLog.d(KGNotice.TAG, "sendMessage|fromUnity ==> with: messageJsonString = [" + messageJsonString + "]");

        handleInMainThread(new Runnable() {
            @Override
            public void run() {
                KGNotice.getInstance().sendMessage(messageJsonString);
            }
        });
    }

    public static void cleanAllNoticeWindow(){
        KGLog.d(KGNotice.TAG, "cleanAllNoticeWindow|fromUnity ==>");

        handleInMainThread(new Runnable() {
            @Override
            public void run() {
                KGNotice.getInstance().cleanAllNoticeWindow();
            }
        });
    }

    private static void handleInMainThread(Runnable runnable) {
        KGTools.getActivity().runOnUiThread(runnable);
    }
}
