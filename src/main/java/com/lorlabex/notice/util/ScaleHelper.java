package com.lorlabex.notice.util;

import com.lorlabex.tools.UIUtil;

/**
 * Scales the notice views' design sizes, given for a 1136x640 landscape screen, to the current
 * activity's screen.
 */
public final class ScaleHelper {

    private ScaleHelper() {
    }

    public static int realSize(float size) {
        // Recomputed on each call and truncated: a factor of 1.5 turns 25 into 37.
        return (int) (UIUtil.calculateScale(new int[]{1136, 640}) * size);
    }
}
