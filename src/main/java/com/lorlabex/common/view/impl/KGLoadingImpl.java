/*
 * Shows a scaled loading overlay: two stacked 160-unit images and a "LOADING...." label, all
 * centred, with only the inner image spinning. The spin follows the view's state. Attaching to a
 * window or becoming VISIBLE builds and starts a fresh RotateAnimation, while detaching or any
 * other visibility clears it and drops the reference. A non-null mRotateAnimation marks a running
 * spin, so each stop path nulls it and each start path cancels any old one first.
 */
package com.lorlabex.common.view.impl;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.common.view.KGLoading;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class KGLoadingImpl extends KGLoading {
    private ImageView iv_outside, iv_center;
    private RotateAnimation mRotateAnimation;
    /**
     * Made once in initView and reused by every animation built later, so initView has to run
     * before any start path.
     */
    private LinearInterpolator mRotateInterpolator;

    public KGLoadingImpl() {
        super(KGTools.getActivity());
    }

    public KGLoadingImpl(float scale) {
        super(KGTools.getActivity(), scale);
    }

    @Override
    public float calculateScale() {
        // This view scales from a 1280 by 720 pair, unlike the 1136 by 640 used by the other views
        // here.
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    protected void initView() {
        iv_outside = new ImageView(getContext());
        iv_outside.setScaleType(ImageView.ScaleType.FIT_XY);
        int loading_bg_h_w = realSize(160);
        LayoutParams layoutParams = new LayoutParams(loading_bg_h_w, loading_bg_h_w);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(iv_outside, layoutParams);
        ImgLoader.load("android_asset://kg-common-view/sdk__loading.png").skipMemoryCache().size(loading_bg_h_w).into(iv_outside);
        iv_center = new ImageView(getContext());
        iv_center.setScaleType(ImageView.ScaleType.FIT_XY);
        int loading_h_w = realSize(160);
        LayoutParams centerLayoutParams = new LayoutParams(loading_h_w, loading_h_w);
        centerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(iv_center, centerLayoutParams);
        ImgLoader.load("android_asset://kg-common-view/sdk__loading_center.png").skipMemoryCache().size(loading_h_w).into(iv_center);

        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.parseColor("#B1AFAC"));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(22));
        // Typeface.createFromAsset throws if the font file is absent from assets, which would
        // abort initView.
        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/FranklinGothicDemiRegular.ttf"));
        // The label box is 30 wider than the images, 190 by 30 at scale 1, and is centred so it
        // lies across the middle of the spinner.
        LayoutParams textLayoutParams = new LayoutParams(loading_h_w + realSize(30), realSize(30));
        textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(textView, textLayoutParams);
        textView.setText("LOADING....");
        ImgLoader.load("android_asset://kg-common-view/sdk__txt_bg.png").asDrawable().skipMemoryCache().into(textView);

        mRotateInterpolator = new LinearInterpolator();
    }

    private void initAnimationAndStart() {
        // The pivot is the view's own centre (0.5, 0.5 relative to itself). Ending at 359 rather
        // than 360 means the last frame of one turn and the first frame of the next are not the
        // same angle.
        mRotateAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(mRotateInterpolator);
        // The spin only stops through clearAnimation.
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setFillAfter(false);
        // One turn takes 2000 ms at constant speed because of the linear interpolator.
        mRotateAnimation.setDuration(2000);
        iv_center.startAnimation(mRotateAnimation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The old animation is cancelled before it is replaced, so only one instance is ever live.
        if (mRotateAnimation != null) {
            mRotateAnimation.cancel();
        }
        initAnimationAndStart();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check makes a second detach, or a detach before any start, do nothing.
        if (mRotateAnimation != null) {
            iv_center.clearAnimation();
            mRotateAnimation = null;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // VISIBLE restarts the spin from angle 0 even if it was already running; INVISIBLE and
        // GONE both stop it.
        if (visibility == View.VISIBLE) {
            if (mRotateAnimation != null) {
                mRotateAnimation.cancel();
            }
            initAnimationAndStart();
        } else {
            if (mRotateAnimation != null) {
                iv_center.clearAnimation();
                mRotateAnimation = null;
            }
        }
    }
}
