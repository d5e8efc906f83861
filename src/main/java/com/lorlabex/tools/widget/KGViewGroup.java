package com.lorlabex.tools.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorlabex.tools.KGWindowManager;

/**
 * A KG window: a RelativeLayout shown over the activity's content. While attached it is kept by
 * KGWindowManager (unless setIsAddToWindowManager(false), for a view embedded in another).
 */
public class KGViewGroup extends RelativeLayout {
    private String mWindowGroup;
    /**
     * false keeps the view out of back-press handling and closeWindowsByGroup.
     */
    private boolean mIsAddToWindowManager = true;
    private boolean mCancelable = true;

    public KGViewGroup(Context context) {
        super(context);
    }

    public void setWindowGroup(String group) {
        mWindowGroup = group;
    }

    public String getWindowGroup() {
        return mWindowGroup;
    }

    public void setIsAddToWindowManager(boolean isAdd) {
        mIsAddToWindowManager = isAdd;
    }

    /**
     * Whether a back press closes this window.
     */
    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    public boolean isCancelable() {
        return mCancelable;
    }

    /**
     * Removes this window from its parent.
     */
    public void closeCurrentWindow() {
        // No-op without a parent. Removing the view detaches it, and that unregisters it.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIsAddToWindowManager) {
            KGWindowManager.add(this);
        }
        // Runs after registering, so a subclass already counts as shown.
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unconditional: removing a view that was never added changes nothing.
        KGWindowManager.remove(this);
        onDetached();
    }

    /** Called once attached to the window. */
    protected void onAttached() {
    }

    /** Called once detached from the window. */
    protected void onDetached() {
    }
}
