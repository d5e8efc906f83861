/*
 * Relays activity lifecycle events and activity results, from whatever code calls these methods,
 * to callbacks in a keyed map, and keeps a rough static foreground flag. One lazily created
 * instance holds the map. Registration and dispatch lock on the map, and each event walks a
 * snapshot of the callbacks. The activity started last is held through a weak reference, so
 * tracking it doesn't keep it alive.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class KGActivityLifecycle {

    private static KGActivityLifecycle INSTANCE;
    /**
     * Static, so it can be read without going through instance(); every lifecycle event method
     * writes it.
     */
    public static boolean isAppInForeground;
    /**
     * Keys are chosen by the caller; putting an existing key replaces its callback, so each key
     * maps to one callback.
     */
    private final ArrayMap<Object, ILifecycleCallback> mLifecycleCallbacks = new ArrayMap<>();
    /**
     * The activity started last; the stop or destroy of an earlier one keeps the flag.
     */
    private WeakReference<Activity> mStartedActivity = new WeakReference<>(null);

    private KGActivityLifecycle() {}

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static KGActivityLifecycle instance() {
        if (INSTANCE == null) {
            synchronized (KGActivityLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new KGActivityLifecycle();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The callback doubles as its key, so registering the same object twice keeps one entry, and
     * unregisterLifecycle(callback) removes it.
     */
    public void registerLifecycle(ILifecycleCallback callback) {
        synchronized (mLifecycleCallbacks) {
            mLifecycleCallbacks.put(callback, callback);
        }
    }

    /**
     * Pairs with unregisterLifecycle(key); a key already present has its callback replaced, not
     * added.
     */
    public void registerLifecycle(Object key, ILifecycleCallback callback) {
        synchronized (mLifecycleCallbacks) {
            mLifecycleCallbacks.put(key, callback);
        }
    }

    /**
     * Removing a key that isn't registered does nothing.
     */
    public void unregisterLifecycle(Object key) {
        synchronized (mLifecycleCallbacks) {
            mLifecycleCallbacks.remove(key);
        }
    }

    public void onCreated(Activity activity, Bundle savedInstanceState) {
        // Created, started, restarted and resumed set the flag true; paused, stopped and destroyed
        // set it false, so it reflects the latest event only; a stop or destroy clears it only for
        // the activity started last.
        isAppInForeground = true;
        // Callbacks run in the map's iteration order, which need not match registration order.
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (ILifecycleCallback callback : callbacks) {
                callback.onCreated(activity, savedInstanceState);
            }
        }
    }

    public void onStarted(Activity activity) {
        isAppInForeground = true;
        // Remembered so a later stop or destroy can tell whether it concerns the newest started
        // activity; once that activity is collected, get() returns null.
        mStartedActivity = new WeakReference<>(activity);
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (ILifecycleCallback callback : callbacks) {
                callback.onStarted(activity);
            }
        }
    }

    public void onRestarted(Activity activity) {
        isAppInForeground = true;
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (ILifecycleCallback callback : callbacks) {
                callback.onRestarted(activity);
            }
        }
    }

    public void onResumed(Activity activity) {
        isAppInForeground = true;
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (ILifecycleCallback callback : callbacks) {
                callback.onResumed(activity);
            }
        }
    }

    public void onPaused(Activity activity) {
        // Any pause clears the flag, so while switching between the app's own activities it reads
        // false until the next start or resume.
        isAppInForeground = false;
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (ILifecycleCallback callback : callbacks) {
                callback.onPaused(activity);
            }
        }
    }

    public void onStopped(Activity activity) {
        // Example: A starts, then B starts, then A stops; A isn't mStartedActivity, so the flag
        // stays true, and it turns false only when B stops. Once false, a stop never sets it back.
        isAppInForeground = isAppInForeground && activity != mStartedActivity.get();
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (ILifecycleCallback callback : callbacks) {
                callback.onStopped(activity);
            }
        }
    }

    public void onDestroyed(Activity activity) {
        // If the started activity was already collected, get() is null and no destroyed activity
        // matches, so the flag keeps its value.
        isAppInForeground = isAppInForeground && activity != mStartedActivity.get();
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (ILifecycleCallback callback : callbacks) {
                callback.onDestroyed(activity);
            }
        }
    }

    /**
     * Leaves the foreground flag unchanged; every callback receives every result, whatever its
     * requestCode.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Collection<ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (ILifecycleCallback callback : callbacks) {
                callback.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Returns null when nothing is registered; otherwise a copy of the map's values, which callers
     * iterate outside the lock, so registering or unregistering during dispatch does not change
     * the collection being iterated.
     */
    private Collection<ILifecycleCallback> collectLifecycleCallbacks() {
        synchronized (mLifecycleCallbacks) {
            return mLifecycleCallbacks.size() > 0 ? new ArrayList<>(mLifecycleCallbacks.values()) : null;
        }
    }

    /**
     * Callers needing only some events can extend LifecycleCallback below and override just those.
     */
    public interface ILifecycleCallback {
        void onCreated(Activity activity, Bundle savedInstanceState);

        void onStarted(Activity activity);

        void onRestarted(Activity activity);

        void onResumed(Activity activity);

        void onPaused(Activity activity);

        void onStopped(Activity activity);

        void onDestroyed(Activity activity);

        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /**
     * 未实现处理逻辑的LifecycleCallback，主要是为了方便调用时使用方法
     */
    public static class LifecycleCallback implements ILifecycleCallback {
        @Override
        public void onCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onStarted(Activity activity) {

        }

        @Override
        public void onRestarted(Activity activity) {

        }

        @Override
        public void onResumed(Activity activity) {

        }

        @Override
        public void onPaused(Activity activity) {

        }

        @Override
        public void onStopped(Activity activity) {

        }

        @Override
        public void onDestroyed(Activity activity) {

        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        }
    }
}
