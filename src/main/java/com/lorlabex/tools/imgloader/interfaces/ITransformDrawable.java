package com.lorlabex.tools.imgloader.interfaces;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.lorlabex.tools.imgloader.Request;

/**
 * Turns the decoded bitmap of a request into the drawable that is shown.
 */
public interface ITransformDrawable {
    /**
     * Null when the bitmap cannot be used; the loader then shows nothing new.
     */
    Drawable transform(Request request, Bitmap bitmap);

    /**
     * Names the transform and its settings, so the request's log tells transforms apart.
     */
    String getKey(Request request);
}
