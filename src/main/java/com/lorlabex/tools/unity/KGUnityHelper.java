package com.lorlabex.tools.unity;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

/**
 * Registers the game's native data handler: a class named by Unity that pushes data updates back
 * to the game.
 */
public final class KGUnityHelper {
    /** The registered handler, kept so it lives as long as the game. */
    private static Object sHandler;

    /**
     * Static only.
     */
    private KGUnityHelper() {}

    /**
     * Implemented by a class named in setUpdateNativeDataHandler; it gets the updater through
     * which it sends its updates to Unity.
     */
    public interface IUpdateNativeDataHandler {
        void setUpdater(Updater updater);
    }

    /**
     * Sends each update to Unity through UnityBridge.notifyUnityUpdateData.
     */
    public static final class Updater {
        /**
         * Only this class creates updaters.
         */
        private Updater() {}

        public void update(String data) {
            UnityBridge.notifyUnityUpdateData(data);
        }
    }

    /**
     * Creates the named class and, when it is an IUpdateNativeDataHandler, hands it an updater.
     */
    public static void setUpdateNativeDataHandler(String className) {
        // sHandler is set only when the class is a handler. Otherwise the earlier handler stays
        // registered.
        Object handler = KGTools.create(className);
        if (handler instanceof IUpdateNativeDataHandler) {
            // The static field is the only reference kept, so it stops the handler from being
            // collected.
            sHandler = handler;
            ((IUpdateNativeDataHandler) handler).setUpdater(new Updater());
        } else {
            KGLog.w("[sdk-log-tools]", "[KGUnityHelper|setUpdateNativeDataHandler]==> not a handler: " + className);
        }
    }
}
