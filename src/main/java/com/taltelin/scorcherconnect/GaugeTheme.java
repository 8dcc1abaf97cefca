/*
 * Holds one gauge look as four values fixed at construction: two drawable resource ids and two
 * packed colour ints, as MainActivity builds it from R.drawable ids and Color values. There are no
 * setters, so one instance can be shared by every gauge.
 */
package com.taltelin.scorcherconnect;

/**
 * The look of a dial gauge: its face and needle drawables, and the colours of its hashes and value.
 */
public class GaugeTheme {
    /**
     * Resource id of the gauge face, for example R.drawable.dial.
     */
    private final int drawable;
    private final int needle;
    /**
     * Packed ARGB colour ints, such as Color.WHITE.
     */
    private final int hashColor;
    private final int valueColor;

    public GaugeTheme(int drawable, int needle, int hashColor, int valueColor) {
        this.drawable = drawable;
        this.needle = needle;
        this.hashColor = hashColor;
        this.valueColor = valueColor;
    }

    public int getDrawable() {
        return drawable;
    }

    public int getNeedle() {
        return needle;
    }

    public int getHashColor() {
        return hashColor;
    }

    public int getValueColor() {
        return valueColor;
    }
}
