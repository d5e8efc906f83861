package com.lorlabex.tools.imgloader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.imgloader.interfaces.ITransformDrawable;

/**
 * One image load built by {@link ImgLoader#load(String)}. into() decodes at once on the calling
 * (UI) thread: an ImageView gets the image, any other view the image as its background.
 */
public class Request {
    private static final String TAG = "[sdk-log-imgloader]";

    private final String url;
    private int width;
    private int height;
    private boolean skipMemoryCache;
    private boolean asDrawable;
    private ITransformDrawable transform;

    Request(String url) {
        this.url = url;
    }

    /** Neither reads nor fills the memory cache. */
    public Request skipMemoryCache() {
        skipMemoryCache = true;
        return this;
    }

    public Request size(int size) {
        return size(size, size);
    }

    /** The size the image is needed at; decoding subsamples down towards it. */
    public Request size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** An ImageView gets a drawable (setImageDrawable) instead of the bitmap. */
    public Request asDrawable() {
        asDrawable = true;
        return this;
    }

    /** Turns the bitmap into the drawable shown (e.g. a nine-patch); implies asDrawable. */
    public Request transformDrawable(ITransformDrawable transform) {
        this.transform = transform;
        asDrawable = true;
        return this;
    }

    /** The memory-cache key of the decoded bitmap: url and size. */
    public String ramCacheKey() {
        return url + "&w=" + width + "&h=" + height;
    }

    public void into(View view) {
        if (view == null) return;
        // The cache holds the decoded bitmap, not the drawable, so a transform runs on every
        // into().
        Bitmap bitmap = skipMemoryCache ? null : ImgLoader.getCache().getFromMemoryCache(ramCacheKey());
        if (bitmap == null) {
            bitmap = decode();
            if (bitmap == null) {
                KGLog.w(TAG, "[Request|into]==> load failed: " + url);
                return;
            }
            if (!skipMemoryCache) {
                ImgLoader.getCache().put(ramCacheKey(), bitmap);
            }
        }

        // asDrawable set, or a view that is not an ImageView, goes through a drawable.
        if (!asDrawable && view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
            return;
        }
        Drawable drawable;
        if (transform != null) {
            KGLog.d(TAG, "[Request|into]==> transform: " + transform.getKey(this));
            drawable = transform.transform(this, bitmap);
            // The view keeps whatever it showed before.
            if (drawable == null) return;
        } else {
            drawable = new BitmapDrawable(view.getResources(), bitmap);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    private Bitmap decode() {
        if (url == null || !url.startsWith(ImgLoader.ASSET_SCHEME)) {
            KGLog.w(TAG, "[Request|decode]==> unsupported url: " + url);
            return null;
        }
        String name = url.substring(ImgLoader.ASSET_SCHEME.length());
        // A width and height of 0 by default decodes the whole image.
        return ImgLoader.getDecoder().decodeFromAssets(name, Bitmap.Config.ARGB_8888, width, height);
    }
}
