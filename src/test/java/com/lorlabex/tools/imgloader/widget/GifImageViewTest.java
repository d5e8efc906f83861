/*
 * Plays a Movie in GifImageView under Robolectric, where a shadow turns Movie into a 20x10 red
 * frame lasting 1000 ms and records every time the view seeks to. The test advances the main
 * looper's clock, draws the view into a bitmap and compares pixels and recorded seek times,
 * checking fit-center scaling, the play count and a replay.
 */
package com.lorlabex.tools.imgloader.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.os.Looper;
import android.widget.ImageView;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** GifImageView as the game's Java code drives it: set a movie, play it, draw frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GifImageViewTest.ShadowGif.class)
public class GifImageViewTest {
    /** Test helper: a 20x10, 1 s movie (Robolectric has no GIF decoder) that fills its frame red. */
    @Implements(Movie.class)
    public static class ShadowGif {
        /**
         * Static so the shadow and the test share one list; each setTime argument is appended in
         * call order.
         */
        static final List<Integer> times = new ArrayList<>();
        @Implementation protected int width() { return 20; }
        @Implementation protected int height() { return 10; }
        @Implementation protected int duration() { return 1000; }
        @Implementation protected boolean setTime(int time) { times.add(time); return true; }
        @Implementation protected void draw(Canvas canvas, float x, float y) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            canvas.drawRect(x, y, x + 20, y + 10, paint);
        }
    }

    private final List<Integer> times = ShadowGif.times;

    @Test
    public void fitCenterDrawsScaledCentredAndStopsAfterThePlayCount() throws Exception {
        GifImageView view = new GifImageView(Robolectric.buildActivity(Activity.class).setup().get());
        view.layout(0, 0, 40, 40);
        // Movie has no public constructor, so one is made by reflection; the shadowed methods
        // shown never read the handle passed in.
        Constructor<Movie> constructor = Movie.class.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        Movie movie = constructor.newInstance(1L);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.play(2);
        view.setGifResource(movie, "a.gif", null, 40, 40);
        // Drops any seeks made while the resource was being set, so only the draws below are
        // counted.
        times.clear();
        Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // 20x10 fitted into 40x40: scale 2, drawn at y 10..30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        view.draw(new Canvas(out));
        assertArrayEquals(new int[]{0, Color.RED, Color.RED, 0},
                new int[]{out.getPixel(20, 8), out.getPixel(1, 11), out.getPixel(38, 28), out.getPixel(20, 32)});
        assertEquals(List.of(500), times);
        // At 2500 ms both plays are over; across the next two draws the test expects one seek, to
        // 0, and then no more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        view.draw(new Canvas(out));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        view.draw(new Canvas(out));
        assertEquals(List.of(500, 0), times);
        // Played again, the movie keeps its scale and timing.
        view.play(1);
        times.clear();
        out.eraseColor(0);
        // play(1) restarted the clock, so 500 ms later the frame time is 500 again and the 2x
        // scale still puts red at (38, 28).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.draw(new Canvas(out));
        assertEquals(List.of(500), times);
        assertEquals(Color.RED, out.getPixel(38, 28));
        assertSame(movie, view.getMovieIfFromSrcPath("b.gif"));
        assertNull(view.getMovieIfFromSrcPath("a.gif"));
    }
}
