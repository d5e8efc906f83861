package com.lorlabex.common.view;

import android.app.Activity;

import com.lorlabex.tools.ICalRealScale;

/**
 * Base of the loading implementations: holds the scale that design sizes are multiplied by and
 * builds the view through initView().
 */
public abstract class KGLoading extends KGLoadingView implements ICalRealScale {
    private final float scale;

    public KGLoading(Activity activity) {
        this(activity, 0f);
    }

    /**
     * A scale of 0 means calculateScale() from the implementation's design size.
     */
    public KGLoading(Activity activity, float scale) {
        super(activity);
        // Only 0 asks for calculateScale(); any other value, negative included, is used as given.
        this.scale = (scale == 0f) ? calculateScale() : scale;
        // Runs after scale is set, so realSize works inside initView.
        initView();
    }

    protected abstract void initView();

    @Override
    public float currentScale() {
        return scale;
    }
}
