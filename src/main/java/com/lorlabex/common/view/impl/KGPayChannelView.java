/*
 * Builds a full-screen pay-channel picker: a dimmed backdrop, a centred panel with a title, and a
 * row into which setPayChannel adds one tappable tile per supported channel. Every size goes
 * through realSize, which multiplies by mScale, fixed once in the constructor. Tapping a tile
 * passes its channel string to the listener from setOnClickItemListener. That listener is read at
 * tap time, so it may be set before or after the tiles. Tapping elsewhere closes the view, and
 * detaching empties ImgLoader's memory cache.
 */
package com.lorlabex.common.view.impl;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.util.List;

public class KGPayChannelView extends KGViewGroup implements ICalRealScale {
    private final LinearLayout ll_pay_channel;
    private OnKGViewClosedListener mListener;
    /**
     * Chosen once in the constructor; a 0 argument, as the no-argument constructor passes, means
     * the value from calculateScale is used instead.
     */
    private float mScale;

    public KGPayChannelView() {
        this(0f);
    }

    public KGPayChannelView(float scale) {
        super(KGTools.getActivity());
        this.setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_180"));
        // mScale must be set before any realSize call below, since every size is multiplied by it.
        this.mScale = (scale == 0f) ? calculateScale() : scale;

        final int bg_w = realSize(580);
        final int bg_h = realSize(349);
        ImageView bgImg = new ImageView(getContext());
        bgImg.setId(VTools.getId());
        bgImg.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams imgParams = new LayoutParams(bg_w, bg_h);
        imgParams.addRule(CENTER_IN_PARENT);
        this.addView(bgImg, imgParams);

        final int title_h = realSize(60);
        TextView tv_title = new TextView(getContext());
        tv_title.setId(VTools.getId());
        final int padding = realSize(10);
        final int padding_B = realSize(10);
        final int padding_LR = realSize(15);
        tv_title.setPadding(padding_LR, padding, padding_LR, padding_B);
        tv_title.setSingleLine();
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        tv_title.setTextColor(Color.rgb(251, 215, 155));
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setIncludeFontPadding(false);
        tv_title.setShadowLayer(0.5f, 0.5f, realSizeF(2), Color.argb(127, 0, 0, 0));
        LayoutParams titleParams = new LayoutParams(imgParams.width, title_h);
        titleParams.addRule(CENTER_HORIZONTAL);
        titleParams.addRule(ALIGN_TOP, bgImg.getId());

        final int ll_margin = realSize(30);
        final int ll_height = imgParams.height - title_h - realSize(7);
        // The row is wide enough for exactly two tiles: 2 × 156 plus a 30 margin on each side of
        // each tile (4 × 30) gives 432 at scale 1. Its height is 349 − 60 − 7 = 282.
        final int ll_width = realSize(156) * 2 + ll_margin * 4;
        ll_pay_channel = new LinearLayout(getContext());
        ll_pay_channel.setGravity(Gravity.CENTER);
        LayoutParams ll_params = new LayoutParams(ll_width, ll_height);
        ll_params.addRule(BELOW, tv_title.getId());
        ll_params.addRule(CENTER_HORIZONTAL);
        // A negative top margin pulls the row up by half the title height (30 at scale 1), so it
        // overlaps the title's lower half.
        ll_params.topMargin = -titleParams.height / 2;
        this.addView(ll_pay_channel, ll_params);
        ImgLoader.load("android_asset://kg-common-view/sdk__pay_channel_bg.png")
                .asDrawable()
                .transformDrawable(new TransformTo9Patch(mScale) {
                    @Override
                    public int[] getDivX(int imgWidth) {
                        // The returned pairs mark a one-pixel band at the middle of each axis,
                        // e.g. 50 and 51 for a 100-pixel side.
                        return new int[]{imgWidth / 2, (imgWidth / 2 + 1)};
                    }

                    @Override
                    public int[] getDivY(int imgHeight) {
                        return new int[]{imgHeight / 2, (imgHeight / 2 + 1)};
                    }
                })
                .size(ll_params.width, ll_params.height).into(ll_pay_channel);

        // The title is added after the row so it is drawn above the overlapping part. The row's
        // BELOW rule names the title's id and is resolved at layout time, so adding the title
        // later still works.
        this.addView(tv_title, titleParams);
        tv_title.setText("选择支付方式");

        // Taps on the backdrop or on empty panel areas close the view. Tiles carry their own click
        // listeners and so take their own taps.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
    }

    /**
     * Tiles are added in a fixed order, wechat then alipay, whatever the order of the list. Other
     * strings are ignored, a duplicate entry adds nothing extra, and calling again appends more
     * tiles. A null list throws NullPointerException.
     */
    public KGPayChannelView setPayChannel(List<String> payChannelList) {
        final int ll_margin = realSize(30);
        if (payChannelList.contains("wechat")) {
            addChannelView(ll_margin, "android_asset://kg-common-view/sdk__wechat.png", "kg_common__wechat_zh", "wechat");
        }
        if (payChannelList.contains("alipay")) {
            addChannelView(ll_margin, "android_asset://kg-common-view/sdk__alipay.png", "kg_common__alipay", "alipay");
        }
        return this;
    }

    @Override
    public float calculateScale() {
        return UIUtil.calculateScale(new int[]{1136, 640});
    }

    @Override
    public float currentScale() {
        return mScale;
    }

    @Override
    public int realSize(float size) {
        // The cast truncates toward zero: at scale 0.5, 147 becomes 73.5 and then 73.
        return (int) (mScale * size);
    }

    @Override
    public float realSizeF(float size) {
        return mScale * size;
    }

    private void addChannelView(int margin, String iconUrl, String strId, final String payChannel) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        // Each tile is 156 by 147 with the given margin on both sides, matching the width sum used
        // for ll_pay_channel.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(realSize(156), realSize(147));
        linearLayoutParams.rightMargin = margin;
        linearLayoutParams.leftMargin = margin;
        ll_pay_channel.addView(linearLayout, linearLayoutParams);
        ImgLoader.load("android_asset://kg-common-view/sdk__pay_channel_item_bg.png").size(linearLayoutParams.width, linearLayoutParams.height).asDrawable().into(linearLayout);

        ImageView iconImg = new ImageView(getContext());
        iconImg.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams iconParams = new LayoutParams(realSize(92), realSize(96));
        linearLayout.addView(iconImg, iconParams);
        ImgLoader.load(iconUrl).size(iconParams.width, iconParams.height).into(iconImg);

        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(20));
        textView.setSingleLine();
        final int padding = realSize(2);
        textView.setPadding(padding, padding, padding, padding);
        LayoutParams textParams = new LayoutParams(iconParams.width, realSize(30));
        linearLayout.addView(textView, textParams);
        // The label shows the string resource named by strId, fitted by TvUtil into a 92 by 30 box
        // at scale 1.
        TvUtil.autoFitText(textView, UIUtil.getString(getContext(), strId), textParams.width, textParams.height);
        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only reports the channel; this view does not close itself here, so any
                // dismissal is up to the listener.
                if (mListener != null) {
                    mListener.onClosed(payChannel);
                }
            }
        });
    }

    public KGPayChannelView setOnClickItemListener(OnKGViewClosedListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        KGTools.showKGView(this);
    }

    @Override
    protected void onDetached() {
        // Clears all of ImgLoader's memory cache, not only the images this view loaded.
        ImgLoader.getCache().clearAllMemoryCache();
    }
}
