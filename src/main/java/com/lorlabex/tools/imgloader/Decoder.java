/*
 * Decodes bitmaps from a file descriptor, an app resource or an asset through one two-pass
 * routine, and builds nine-patch drawables from plain bitmaps. Each source is wrapped so the
 * routine can read it twice, once for bounds and once for pixels. Any decoding exception is logged
 * and gives null.
 */
package com.lorlabex.tools.imgloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.interfaces.IDecoder;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * {@link IDecoder} over BitmapFactory. A requested size only subsamples (by powers of two, never
 * below the size); a size of 0 or less decodes the whole image.
 */
public class Decoder implements IDecoder {
    private static final String TAG = "[sdk-log-imgloader]";
    /** Res_png_9patch's marker for a region with no single colour. */
    private static final int NO_COLOR = 0x00000001;

    /**
     * Lets the routine read a source once per pass; the asset source opens a new stream on each
     * call.
     */
    private interface Source {
        Bitmap decode(BitmapFactory.Options options) throws Exception;
    }

    @Override
    public Bitmap decodeFD(FileDescriptor fd, Bitmap.Config min, int w, int h) {
        return decode(options -> BitmapFactory.decodeFileDescriptor(fd, null, options), min, w, h);
    }

    @Override
    public Bitmap decodeFromRes(int id, Bitmap.Config min, int w, int h) {
        Resources res = KGTools.getAppContext().getResources();
        return decode(options -> BitmapFactory.decodeResource(res, id, options), min, w, h);
    }

    @Override
    public Bitmap decodeFromAssets(String name, Bitmap.Config min, int w, int h) {
        return decode(options -> {
            InputStream in = KGTools.getAppContext().getAssets().open(name);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                KGTools.closeIO(in);
            }
        }, min, w, h);
    }

    private Bitmap decode(Source source, Bitmap.Config min, int w, int h) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Without a positive width and height, only one full decode runs, with no bounds pass.
            if (w > 0 && h > 0) {
                options.inJustDecodeBounds = true;
                source.decode(options);
                options.inJustDecodeBounds = false;
                int sample = 1;
                // A 1000x800 image asked for at 200x200: 500x400 passes, 250x200 passes, 125x100
                // fails, so the sample is 4 and the decode is 250x200.
                while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
                    sample *= 2;
                }
                options.inSampleSize = sample;
            }
            options.inPreferredConfig = min;
            return source.decode(options);
        } catch (Exception e) {
            KGLog.w(TAG, "[Decoder|decode]==> decode failed", e);
            return null;
        }
    }

    /**
     * Builds the serialized Res_png_9patch chunk (stretch regions divx/divy, content padding pads)
     * and wraps the bitmap in a NinePatchDrawable.
     */
    @Override
    public Drawable to9Patch(Resources resources, Bitmap bitmap, int[] divx, int[] divy, Rect pads) {
        Rect padding = pads == null ? new Rect() : pads;
        // One colour entry per cell of the grid the divs cut: 2 x-divs and 2 y-divs give 3 x 3 =
        // 9.
        int colors = (divx.length + 1) * (divy.length + 1);
        // A 32-byte header plus four bytes per div and per colour; with 2, 2 and 9 that is 32 + 52
        // = 84 bytes.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (divx.length + divy.length + colors))
                .order(ByteOrder.nativeOrder());
        chunk.put((byte) 1).put((byte) divx.length).put((byte) divy.length).put((byte) colors);
        // After the four count bytes come two zero ints, the four padding values and one zero int,
        // which makes the 32-byte header.
        chunk.putInt(0).putInt(0);
        chunk.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
        chunk.putInt(0);
        for (int x : divx) chunk.putInt(x);
        for (int y : divy) chunk.putInt(y);
        // Every cell is marked as having no single colour.
        for (int i = 0; i < colors; i++) chunk.putInt(NO_COLOR);
        return new NinePatchDrawable(resources, bitmap, chunk.array(), padding, null);
    }
}
