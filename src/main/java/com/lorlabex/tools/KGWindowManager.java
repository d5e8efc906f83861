package com.lorlabex.tools;

import android.app.Activity;
import android.view.ViewGroup;

import com.lorlabex.tools.widget.KGViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the KG windows that are shown, newest last. A window is added over the current activity's
 * content and kept while it is attached.
 */
public final class KGWindowManager {
    /**
     * Newest last; isConsumeBackPressed walks it from the end so the newest window gets the back
     * press first.
     */
    private static final List<KGViewGroup> sWindows = new ArrayList<>();

    private KGWindowManager() {}

    /**
     * Adds the window over the current activity's content, filling it.
     */
    static void show(KGViewGroup view) {
        Activity activity = KGTools.getActivity();
        // A view that already has a parent is skipped, because addView would throw for it.
        // Registration happens later, in KGViewGroup.onAttachedToWindow.
        if (activity == null || view == null || view.getParent() != null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Called by KGViewGroup when it is attached. */
    public static void add(KGViewGroup view) {
        // The contains check keeps a window from being listed twice if it is attached again.
        if (!sWindows.contains(view)) sWindows.add(view);
    }

    /** Called by KGViewGroup when it is detached. */
    public static void remove(KGViewGroup view) {
        sWindows.remove(view);
    }

    /**
     * Closes every shown window of that group.
     */
    public static void closeWindowsByGroup(String group) {
        // Iterates a copy: closeCurrentWindow detaches the view, and detaching calls remove() on
        // this list.
        for (KGViewGroup view : new ArrayList<>(sWindows)) {
            // A null group closes nothing.
            if (group != null && group.equals(view.getWindowGroup())) {
                view.closeCurrentWindow();
            }
        }
    }

    /**
     * True while a window is shown over the current activity, so the back press goes no further;
     * the top one is closed only when it is cancelable.
     */
    public static boolean isConsumeBackPressed() {
        Activity activity = KGTools.getActivity();
        for (int i = sWindows.size() - 1; i >= 0; i--) {
            KGViewGroup top = sWindows.get(i);
            // Windows of other activities are skipped.
            if (top.getContext() != activity) continue; // shown over another activity
            // A non-cancelable window still consumes the press; it just stays open.
            if (top.isCancelable()) top.closeCurrentWindow();
            return true;
        }
        return false;
    }
}
