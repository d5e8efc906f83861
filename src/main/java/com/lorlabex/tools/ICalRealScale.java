package com.lorlabex.tools;

/**
 * A view laid out in design units, scaled to the screen.
 */
public interface ICalRealScale {
    /** The scale of the design size against the current screen. */
    float calculateScale();

    /** The scale in use. */
    float currentScale();

    /** A design size in whole pixels. */
    int realSize(float size);

    /** A design size in pixels. */
    float realSizeF(float size);
}
