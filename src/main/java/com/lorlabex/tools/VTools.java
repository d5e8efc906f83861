package com.lorlabex.tools;

import android.view.View;

/**
 * View helpers.
 */
public final class VTools {
    private VTools() {}

    /**
     * A fresh id for a view built in code.
     */
    public static int getId() {
        // Ids from generateViewId do not clash with the build-time R ids.
        return View.generateViewId();
    }
}
