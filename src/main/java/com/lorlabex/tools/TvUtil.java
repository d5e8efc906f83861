package com.lorlabex.tools;

import android.graphics.Paint;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView helpers.
 */
public final class TvUtil {
    private TvUtil() {}

    /**
     * Sets the text and shrinks its pixel size until one line of it fits width x height (less the
     * view's padding).
     */
    public static void autoFitText(TextView textView, String text, int width, int height) {
        textView.setText(text);
        if (text == null) return;
        int boxW = width - textView.getPaddingLeft() - textView.getPaddingRight();
        int boxH = height - textView.getPaddingTop() - textView.getPaddingBottom();
        // Measures with a copy so the view's own paint is left alone.
        TextPaint paint = new TextPaint(textView.getPaint());
        float size = textView.getTextSize();
        // Steps down 1px at a time and never goes below 1px. For example, 40px text that first
        // fits at 32px takes 8 steps.
        while (size > 1f) {
            paint.setTextSize(size);
            Paint.FontMetrics fm = paint.getFontMetrics();
            if (paint.measureText(text) <= boxW && fm.descent - fm.ascent <= boxH) break;
            size -= 1f;
        }
        // Pixels, because getTextSize returns pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
