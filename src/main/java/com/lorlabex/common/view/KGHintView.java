package com.lorlabex.common.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * Hint dialog shown as a KG window over a dimmed backdrop. Subclasses build the title, message,
 * button row and close view; callers fill them through the setters and then call show().
 */
public abstract class KGHintView extends KGViewGroup implements ICalRealScale {
    protected TextView tv_title, tv_message, tv_first, tv_second;
    protected RelativeLayout rl_btns;
    protected ImageView iv_close;
    private final float scale;

    public KGHintView(Activity activity) {
        super(activity);
        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__transparent_180"));
        // Swallows taps on the backdrop so they do not reach the game underneath.
        setClickable(true);
        // Computed before initView so that realSize and currentScale already give the final scale
        // while subclasses size their views.
        scale = calculateScale();
        initView();
        // Runs after initView, so the close view can be placed against views that initView has
        // already added.
        createCloseButton();
        // A subclass may add no close view; then only the buttons close the dialog.
        if (iv_close != null) {
            iv_close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCurrentWindow();
                }
            });
        }
    }

    /** Adds the background, tv_title, tv_message and rl_btns. */
    protected abstract void initView();

    /** Adds iv_close; runs after initView. */
    protected abstract void createCloseButton();

    /** A new, not yet added button view with its layout params set. */
    protected abstract TextView createBtnView();

    /** Places tv_first and/or tv_second in rl_btns; runs in show(). */
    protected abstract void layoutViews();

    public KGHintView setTitle(CharSequence title) {
        tv_title.setText(title);
        return this;
    }

    public KGHintView setMessage(CharSequence message) {
        tv_message.setText(message);
        return this;
    }

    public KGHintView setFirstButton(CharSequence text, OnClickListener listener) {
        // A second call replaces the view in tv_first. Nothing is added to the layout here;
        // layoutViews places the buttons in show().
        tv_first = createButton(text, listener);
        return this;
    }

    public KGHintView setSecondButton(CharSequence text, OnClickListener listener) {
        tv_second = createButton(text, listener);
        return this;
    }

    /**
     * A tap runs the listener (if any) and then closes the dialog.
     */
    private TextView createButton(CharSequence text, final OnClickListener listener) {
        TextView button = createBtnView();
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Runs only after the listener returns, and runs when the listener is null too.
                closeCurrentWindow();
            }
        });
        return button;
    }

    public void show() {
        // Placed here rather than in the constructor, so buttons set after construction are laid
        // out.
        layoutViews();
        KGTools.showKGView(this);
    }

    @Override
    public float currentScale() {
        return scale;
    }
}
