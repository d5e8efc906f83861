/*
 * Shows an animated Movie inside an ImageView, or falls back to a plain bitmap when no movie is
 * supplied. setGifResource installs the movie and computes scale and offsets from the scale type.
 * play restarts timing with a loop count, and onDraw picks the frame from elapsed time and posts
 * the next draw while the view is visible. Visibility callbacks toggle a shared flag that gates
 * redrawing, and detaching drops the movie.
 */
package com.lorlabex.tools.imgloader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    /**
     * Loop count meaning play forever; any other count stops after that many full passes.
     */
    private static final int CYCLE_PLAY = -1;
    /**
     * Used as the loop length when the movie reports a duration of 0.
     */
    private static final int DEFAULT_DURATION = 1000;

    private volatile boolean hasStart;
    private int counts = CYCLE_PLAY;
    private int movieDuration;
    private long mMovieStart;
    /**
     * Subtracted from elapsed time when picking a frame; play and reset set it to 0.
     */
    private long offsetTime;
    private volatile boolean mPaused;

    /**
     * Fraction through the current loop, written by getCurrentFrameTime; for example, 500 ms into
     * a 1000 ms movie gives 0.5.
     */
    float percent;
    private Movie mMovie;
    private String mSrcPath;
    private boolean mVisible = true;
    private float mScaleX = 1f, mScaleY = 1f;
    /**
     * Offsets are in unscaled movie units, because the canvas is scaled before the movie is drawn.
     */
    private float mOffsetX, mOffsetY;

    public GifImageView(Context context) { super(context); }

    public void setGifResource(Movie movie, String path, Bitmap bmp, int width, int height) {
        // Timing and scale are reset only when the path changes, so the same path keeps its start
        // time.
        if (mSrcPath == null || !mSrcPath.equals(path)) {
            reset();
        }

        // Without a movie, the bitmap is shown and movie drawing in onDraw is skipped.
        if (movie == null) {
            mSrcPath = null;
            mMovie = null;
            movieDuration = 0;
            mScaleX = mScaleY = 1f;
            setImageBitmap(bmp);
        } else {
            mSrcPath = path;
            mMovie = movie;
            movieDuration = mMovie.duration() == 0 ? DEFAULT_DURATION : mMovie.duration();
            calGifScale(width, height);
            // Clears the bitmap so that only the movie is drawn.
            setImageBitmap(null);
        }

        postInvalidate();
    }

    public Movie getMovieIfFromSrcPath(String path) {
        // Returns the current movie only when a non-null path different from the stored one is
        // given; the same path, or no loaded movie, gives null.
        if(mMovie != null && mSrcPath != null && path != null && !mSrcPath.equals(path)) {
            return mMovie;
        }
        return null;
    }

    /**
     * For a 200x100 view and a 100x100 movie, FIT_CENTER gives scale min(2,1)=1 and offsetX
     * (200-100)/2/1=50, while CENTER_CROP gives scale 2 and offsetY (100-200)/2/2=-25. Any scale
     * type not handled here throws.
     */
    private void calGifScale(int viewWidth, int viewHeight) {
        final Movie movie = mMovie;
        if (getScaleType() == ScaleType.FIT_START) {
            mScaleX = mScaleY = 1f;
            mOffsetX = mOffsetY = 0f;
        } else if (getScaleType() == ScaleType.FIT_XY) {
            mScaleX = viewWidth * 1f / movie.width();
            mScaleY = viewHeight * 1f / movie.height();
            mOffsetX = mOffsetY = 0f;
        } else if (getScaleType() == ScaleType.FIT_CENTER) {
            mScaleX = mScaleY = Math.min(viewWidth * 1f / movie.width(), viewHeight * 1f / movie.height());
            float movieWidth = movie.width() * mScaleX;
            float movieHeight = movie.height() * mScaleY;
            mOffsetX = (viewWidth - movieWidth) / 2f / mScaleX;
            mOffsetY = (viewHeight - movieHeight) / 2f / mScaleY;
        } else if (getScaleType() == ScaleType.CENTER_CROP) {
            mScaleX = mScaleY = Math.max(viewWidth * 1f / movie.width(), viewHeight * 1f / movie.height());
            float movieWidth = movie.width() * mScaleX;
            float movieHeight = movie.height() * mScaleY;
            mOffsetX = (viewWidth - movieWidth) / 2f / mScaleX;
            mOffsetY = (viewHeight - movieHeight) / 2f / mScaleY;
        } else {
            throw new IllegalArgumentException("Unsupported types: " + getScaleType());
        }
    }

    public void play(int counts) {
        this.counts = counts;
        // Restarts the timing only; the movie's duration and scale stay as setGifResource set them.
        mMovieStart = SystemClock.elapsedRealtime();
        mPaused = false;
        hasStart = true;
        offsetTime = 0;
        invalidate();
    }

    /**
     * Leaves hasStart true, so a newly set movie animates at once without play.
     */
    private void reset() {
        mMovieStart = SystemClock.elapsedRealtime();
        mPaused = false;
        hasStart = true;
        movieDuration = 0;
        offsetTime = 0;
        mScaleX = 1;
        mScaleY = 1;
        mOffsetX = 0;
        mOffsetY = 0;
    }

    /**
     * Worked example: with duration 1000 and 2500 ms elapsed, the pass number is 2 and the frame
     * time is 500. If counts is 2, pass 2 reaches the limit, so hasStart turns false and frame 0
     * is returned.
     */
    private int getCurrentFrameTime() {
        if (movieDuration == 0) return 0;
        long timeSystem = SystemClock.elapsedRealtime() - offsetTime;
        int time = (int) ((timeSystem - mMovieStart) / movieDuration);
        if (counts != CYCLE_PLAY && time >= counts) {
            hasStart = false;
            return 0;
        }

        percent = (float) ((timeSystem - mMovieStart) % movieDuration) / movieDuration;
        return (int) ((timeSystem - mMovieStart) % movieDuration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Movie movie = mMovie;
        if (movie != null) {
            // A paused or stopped movie redraws its current frame without advancing or scheduling
            // another draw.
            if (mPaused || !hasStart) {
                drawMovieFrame(canvas, movie);
            } else {
                movie.setTime(getCurrentFrameTime());
                drawMovieFrame(canvas, movie);
                // Posting the next draw from within onDraw keeps the animation running frame by
                // frame.
                invalidateView();
            }
        }
    }

    private void drawMovieFrame(Canvas canvas, Movie movie) {
        // Save and restore keep the movie's scale from affecting later drawing on the canvas.
        canvas.save();
        canvas.scale(mScaleX, mScaleY);
        movie.draw(canvas, mOffsetX, mOffsetY);
        canvas.restore();
    }

    private void invalidateView() {
        // When the view is hidden, no next frame is posted and the loop stops until a visibility
        // callback posts one.
        if (mVisible) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        mVisible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With the movie cleared, onDraw stops drawing it until setGifResource supplies one again.
        mMovie = null;
    }
}
