package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Screen scale and by-name resource lookups in the app's package.
 */
public final class UIUtil {
    private UIUtil() {}

    /**
     * The scale of a landscape design size {width, height} against the current activity's screen:
     * the smaller of the two ratios, so the design fits both ways.
     */
    public static float calculateScale(int[] designWidthHeight) {
        // Falls back to the app context when there is no activity, and to a scale of 1 when there
        // is neither.
        Activity activity = KGTools.getActivity();
        Context context = activity != null ? activity : KGTools.getAppContext();
        if (context == null) return 1f;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Long side is width and short side is height, so portrait metrics give the same result.
        int screenW = Math.max(dm.widthPixels, dm.heightPixels);
        int screenH = Math.min(dm.widthPixels, dm.heightPixels);
        // For example, design {1920,1080} on a 2400x1080 screen gives min(1.25, 1.0) = 1.0.
        return Math.min((float) screenW / designWidthHeight[0], (float) screenH / designWidthHeight[1]);
    }

    /**
     * The color resource of that name; 0 when there is none.
     */
    public static int getColor(Context context, String name) {
        int id = identifier(context, name, "color");
        return id == 0 ? 0 : context.getResources().getColor(id, context.getTheme());
    }

    /**
     * The drawable resource of that name; null when there is none.
     */
    public static Drawable getDrawable(Context context, String name) {
        int id = identifier(context, name, "drawable");
        return id == 0 ? null : context.getResources().getDrawable(id, context.getTheme());
    }

    /**
     * The id resource of that name; 0 when there is none.
     */
    public static int getId(Context context, String name) {
        return identifier(context, name, "id");
    }

    /**
     * The string resource of that name; null when there is none.
     */
    public static String getString(Context context, String name) {
        int id = identifier(context, name, "string");
        return id == 0 ? null : context.getString(id);
    }

    /**
     * Lookup is in the app's own package only. getIdentifier returns 0 when nothing of that name
     * and type exists, which the callers map to 0 or null.
     */
    private static int identifier(Context context, String name, String type) {
        if (context == null || name == null) return 0;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
