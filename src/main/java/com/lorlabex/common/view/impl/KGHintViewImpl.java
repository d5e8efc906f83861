/*
 * Builds a modal hint dialog: a background image centred on screen, a title strip across its top,
 * a button row near its bottom and a message area filling the gap between them. Every size goes
 * through realSize, so the whole dialog scales together from the factor calculateScale returns.
 * initView must run before createCloseButton and layoutViews, because those read tv_title's layout
 * params and add buttons to rl_btns, both of which initView creates. createBtnView only builds a
 * sized button, which layoutViews later places in the row.
 */
package com.lorlabex.common.view.impl;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class KGHintViewImpl extends KGHintView {

    public KGHintViewImpl() {
        super(KGTools.getActivity());
        setCancelable(false);
    }

    @Override
    public float calculateScale() {
        // UIUtil derives the scale factor from the 1136 by 640 pair; at a factor of 1 the numbers
        // below are used unchanged, e.g. a 608 by 370 background.
        return UIUtil.calculateScale(new int[]{1136, 640});
    }

    @Override
    protected void initView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setId(VTools.getId());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams imageParams = new LayoutParams(realSize(608), realSize(370));
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(imageView, imageParams);
        // The background is decoded at exactly the view's pixel size and kept out of the loader's
        // memory cache.
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_window_bg.png").skipMemoryCache().size(imageParams.width, imageParams.height).into(imageView);
        int padding5 = realSize(5);
        int bottomMargin = realSize(10);
        // The side inset reuses the bottom margin value, 10 at scale 1, so the message is inset 10
        // on each side.
        int leftMarginAndRightMargin = bottomMargin;
        final int titleViewHeight = realSize(40);
        tv_title = new TextView(getContext());
        tv_title.setId(VTools.getId());
        tv_title.setSingleLine();
        tv_title.setTextColor(Color.rgb(230, 216, 188));
        tv_title.setGravity(Gravity.CENTER);
        // The horizontal padding equals the title height, which is also the side of the square
        // close button that createCloseButton puts at the title's right end. Centred text
        // therefore stays clear of that button, and the matching left padding keeps the text
        // centred.
        tv_title.setPadding(titleViewHeight, 0, titleViewHeight, 0);
        LayoutParams titleParams = new LayoutParams(imageParams.width, titleViewHeight);
        titleParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
        titleParams.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
        addView(tv_title, titleParams);
        rl_btns = new RelativeLayout(getContext());
        rl_btns.setId(VTools.getId());
        LayoutParams btnParams = new LayoutParams(imageParams.width, realSize(64));
        btnParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
        btnParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
        // The button row sits 35 units (10 + 25) above the background's bottom edge at scale 1.
        btnParams.bottomMargin = bottomMargin + realSize(25);
        addView(rl_btns, btnParams);
        tv_message = new TextView(getContext());
        tv_message.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tv_message.setTextColor(Color.rgb(173, 164, 147));
        final int messagePadding = realSize(50);
        tv_message.setPadding(messagePadding, 0, messagePadding, 0);
        // Message fills the space left between the title and the button row
        final int messageHeight = imageParams.height - padding5 - bottomMargin - titleParams.height - titleParams.topMargin - titleParams.bottomMargin - btnParams.height - btnParams.topMargin - btnParams.bottomMargin;
        // At scale 1 the height is 370 − 5 − 10 − 40 − 0 − 0 − 64 − 0 − 35 = 216, and the width is
        // 608 − 2 × 10 = 588. The zero terms are margins never set above; they keep the sum right
        // if those margins change.
        LayoutParams messageParams = new LayoutParams(imageParams.width - leftMarginAndRightMargin * 2, messageHeight);
        messageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        messageParams.addRule(RelativeLayout.BELOW, tv_title.getId());
        messageParams.addRule(RelativeLayout.ABOVE, rl_btns.getId());
        addView(tv_message, messageParams);
    }

    @Override
    protected void createCloseButton() {
        iv_close = new ImageView(getContext());
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewGroup.LayoutParams titleParams = tv_title.getLayoutParams();
        // The close button is a square whose side is the title height, so tv_title must already
        // have layout params from initView. It sits at the title's top-right corner, 2 units in
        // from the right.
        LayoutParams imgLayoutParams = new LayoutParams(titleParams.height, titleParams.height);
        imgLayoutParams.addRule(RelativeLayout.ALIGN_TOP, tv_title.getId());
        imgLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, tv_title.getId());
        imgLayoutParams.rightMargin = realSize(2);
        addView(iv_close, imgLayoutParams);
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png").skipMemoryCache().size(imgLayoutParams.width, imgLayoutParams.height).into(iv_close);
    }

    @Override
    protected TextView createBtnView() {
        TextView view = new TextView(getContext());
        view.setId(VTools.getId());
        view.setSingleLine();
        view.setTextColor(Color.rgb(235, 229, 217));
        view.setGravity(Gravity.CENTER);
        int padding = realSize(10);
        view.setPadding(padding, padding, padding, realSize(15));
        // Each button is 259 by 64. layoutViews reads this width to centre a pair, and the 64
        // matches the height of rl_btns.
        LayoutParams viewParams = new LayoutParams(realSize(259), realSize(64));
        view.setLayoutParams(viewParams);
        return view;
    }

    @Override
    protected void layoutViews() {
        // With two buttons, the first keeps default left alignment and gets a left margin that
        // centres the pair, while the second is pinned right with mirrored margins. At scale 1,
        // (608 − 20 − 259 − 259) / 2 = 35, so the row reads 35, 259, 10 + 10, 259, 35, which
        // totals 608.
        if (tv_first != null && tv_second != null) {
            LayoutParams firstParams = (LayoutParams) tv_first.getLayoutParams();
            LayoutParams secondParams = (LayoutParams) tv_second.getLayoutParams();
            int width = rl_btns.getLayoutParams().width;
            int margin = realSize(20);
            firstParams.leftMargin = (width - margin - firstParams.width - secondParams.width) / 2;
            firstParams.rightMargin = margin / 2;
            rl_btns.addView(tv_first, firstParams);
            secondParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            secondParams.leftMargin = firstParams.rightMargin;
            secondParams.rightMargin = firstParams.leftMargin;
            rl_btns.addView(tv_second, secondParams);
        } else if (tv_first != null) {
            LayoutParams firstParams = (LayoutParams) tv_first.getLayoutParams();
            firstParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_btns.addView(tv_first, firstParams);
        } else if (tv_second != null) {
            LayoutParams secondParams = (LayoutParams) tv_second.getLayoutParams();
            secondParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_btns.addView(tv_second, secondParams);
        }
    }
}
