/*
 * Turns a decoded bitmap into a nine-patch drawable, rescaling it first when the configured scale
 * differs noticeably from 1. Subclasses supply the stretch divisions for a given width and height,
 * and the shared decoder from ImgLoader builds the drawable. The source bitmap may be recycled
 * after scaling, depending on the memory cache.
 */
package com.lorlabex.tools.imgloader.transgorm;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.Request;
import com.lorlabex.tools.imgloader.interfaces.ITransformDrawable;

public abstract class TransformTo9Patch implements ITransformDrawable {

    /**
     * Fixed at construction; it drives both the scaling decision and the transform key.
     */
    private final float scale;

    public TransformTo9Patch(float scale) {
        this.scale = scale;
    }

    @Override
    public Drawable transform(Request request, Bitmap bitmap) {
        // Empty, zero-sized or recycled input yields null rather than a drawable.
        if (bitmap == null
                || bitmap.getHeight() <= 0
                || bitmap.getWidth() <= 0
                || bitmap.isRecycled()) {
            return null;
        }

        Drawable d = null;

        // Scaling is skipped within a 0.05 tolerance: scale 1.03 uses the bitmap as is, while 0.9
        // or 1.5 creates a scaled copy.
        if (Math.abs(scale - 1) > 0.05) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Divisions are computed from the scaled size, so stretch regions match the bitmap
            // actually passed to the decoder.
            int[] divx = getDivX(bmp.getWidth());
            int[] divy = getDivY(bmp.getHeight());
            d = ImgLoader.getDecoder().to9Patch(KGTools.getActivity().getResources(), bmp, divx, divy, null);
            // The original is recycled only when the memory cache holds nothing under the
            // request's key, so a bitmap the cache still returns is not freed.
            if (!bitmap.isRecycled() && ImgLoader.getCache().getFromMemoryCache(request.ramCacheKey()) == null) {
                bitmap.recycle();
            }
        } else {
            int[] divx = getDivX(bitmap.getWidth());
            int[] divy = getDivY(bitmap.getHeight());
            d = ImgLoader.getDecoder().to9Patch(KGTools.getActivity().getResources(), bitmap, divx, divy, null);
        }

        return d;
    }

    @Override
    public String getKey(Request request) {
        // The key carries only the scale value; for example, scale 1.5 gives
        // "transform2drawable&scale=1.5".
        return "transform2drawable&scale=" + scale;
    }

    public abstract int[] getDivX(int width);
    public abstract int[] getDivY(int height);
}
