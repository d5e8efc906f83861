package com.lorlabex.tools.widget;

/**
 * Told when a KG view closes, with what it closed with (e.g. the chosen pay channel).
 */
public interface OnKGViewClosedListener {
    /**
     * The meaning of result is set by the view that closes.
     */
    void onClosed(String result);
}
