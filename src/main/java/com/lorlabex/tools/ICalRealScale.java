package com.lorlabex.tools;

/**
 * A view laid out in design units, scaled to the screen.
 */
public interface ICalRealScale {
    /** The scale of the design size against the current screen. */
    float calculateScale();

    /** The scale in use. */
    float currentScale();

    /** A design size in whole pixels (truncated). */
    default int realSize(float size) {
        // Truncates toward zero: a scale of 1.5 turns 11 into 16. Use realSizeF when the fraction
        // matters.
        return (int) (currentScale() * size);
    }

    /** A design size in pixels. */
    default float realSizeF(float size) {
        return currentScale() * size;
    }
}
