/*
 * Loads bundled assets with ImgLoader under Robolectric's native graphics into an ImageView, into
 * view backgrounds and through a nine-patch transform, then checks bitmap sizes, memory-cache
 * entries and drawn pixels. Each test starts from an empty memory cache, so a cache hit or miss
 * seen in one test cannot come from another.
 */
package com.lorlabex.tools.imgloader;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.*;
import android.graphics.drawable.*;
import android.widget.*;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** ImgLoader as the common views use it: into ImageViews, as backgrounds, as nine-patches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgLoaderTest {
    private static final String ASSETS = "android_asset://kg-common-view/";
    private Activity activity;

    @Before
    public void setUp() {
        // KGTools is given this activity before any load runs, and the cache is emptied so the
        // cache assertions below only see entries made in the current test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(activity);
        ImgLoader.getCache().clearAllMemoryCache();
    }

    /**
     * Throws ClassCastException when the view holds any drawable other than a BitmapDrawable,
     * which also fails the test.
     */
    private static Bitmap bitmapOf(Drawable d) { return ((BitmapDrawable) d).getBitmap(); }

    @Test
    public void loadsIntoImageViewAndAsBackground() {
        ImageView image = new ImageView(activity);
        Request request = ImgLoader.load(ASSETS + "sdk__pop_window_bg.png").size(64, 40);
        request.into(image);
        Bitmap shown = bitmapOf(image.getDrawable());
        assertEquals(64, shown.getWidth());
        // The bitmap on screen and the one cached under the request's key are the same instance,
        // not a copy.
        assertSame(shown, ImgLoader.getCache().getFromMemoryCache(request.ramCacheKey()));

        // Half the size or less subsamples; skipMemoryCache leaves the cache alone.
        Request skipped = ImgLoader.load(ASSETS + "sdk__loading_center.png").skipMemoryCache().size(12);
        skipped.into(image);
        assertEquals(12, bitmapOf(image.getDrawable()).getWidth());
        assertNull(ImgLoader.getCache().getFromMemoryCache(skipped.ramCacheKey()));

        TextView text = new TextView(activity);
        ImgLoader.load(ASSETS + "sdk__txt_bg.png").asDrawable().into(text);
        // The load of the missing asset must leave the earlier background in place, so the height
        // checked next still comes from sdk__txt_bg.png.
        ImgLoader.load(ASSETS + "missing.png").into(text);
        assertEquals(16, bitmapOf(text.getBackground()).getHeight());
    }

    @Test
    public void ninePatchStretchesOnlyTheDivisions() {
        // As KGPayChannelView does: a scaled nine-patch background; the cached source survives.
        LinearLayout panel = new LinearLayout(activity);
        Request request = ImgLoader.load(ASSETS + "sdk__pay_channel_bg.png").asDrawable()
                .transformDrawable(center(2f)).size(200, 100);
        request.into(panel);
        assertTrue(panel.getBackground() instanceof NinePatchDrawable);
        assertEquals(80, panel.getBackground().getIntrinsicWidth());
        // Building the scaled nine-patch must not recycle the cached source bitmap.
        assertFalse(ImgLoader.getCache().getFromMemoryCache(request.ramCacheKey()).isRecycled());

        // Red | green | blue, only green stretches: drawn 30 wide the ends stay one pixel.
        Bitmap src = Bitmap.createBitmap(new int[]{Color.RED, Color.GREEN, Color.BLUE}, 3, 1, Bitmap.Config.ARGB_8888);
        // For the 3x1 source, center gives divX {1, 2} and divY {0, 1}, so only column 1 (green)
        // stretches; at scale 1 and 30 wide, pixel 0 stays red, 1 to 28 are green and 29 is blue.
        Drawable d = center(1f).transform(request, src);
        Bitmap out = Bitmap.createBitmap(30, 1, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 30, 1);
        d.draw(new Canvas(out));
        assertArrayEquals(new int[]{Color.RED, Color.GREEN, Color.GREEN, Color.BLUE},
                new int[]{out.getPixel(0, 0), out.getPixel(1, 0), out.getPixel(28, 0), out.getPixel(29, 0)});
    }

    /**
     * Marks a one-pixel stretch band in the middle of each axis, from w/2 to w/2+1 and from h/2 to
     * h/2+1.
     */
    private static TransformTo9Patch center(float scale) {
        return new TransformTo9Patch(scale) {
            @Override public int[] getDivX(int w) { return new int[]{w / 2, w / 2 + 1}; }
            @Override public int[] getDivY(int h) { return new int[]{h / 2, h / 2 + 1}; }
        };
    }
}
