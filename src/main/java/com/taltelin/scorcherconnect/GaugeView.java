/*
 * Keeps the state every gauge draws from (title, units, number format, range and a scaled value)
 * and leaves the picture to subclasses, which name their background drawable. Every setter stores
 * its argument and calls invalidate, so the change shows on the next frame. The base onDraw paints
 * nothing of its own. It only makes sure the cached background bitmap exists once the view has
 * been laid out with a non-zero size.
 */
package com.taltelin.scorcherconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the gauges. The shown value is the raw value times slope plus offset, and the
 * background is drawn once into backBitmap at the view's size.
 */
public abstract class GaugeView extends View {
    protected GaugeTheme theme;
    protected Bitmap backBitmap;
    protected Typeface unitTypeface;
    protected Typeface titleTypeface;
    protected String title = "";
    protected String units = "";
    /**
     * Rounds to a whole number by default, so 22.37 is shown as "22".
     */
    protected String formatString = "%.0f";
    protected double value;
    protected double minimum;
    protected double maximum;
    /**
     * The defaults of 1 and 0 show the raw value unchanged until a caller sets the scale.
     */
    double slope = 1;
    double offset = 0;

    public GaugeView(Context context) {
        super(context);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setValue(double raw) {
        // Only the scaled result is stored, so changing slope or offset later has no effect until
        // the next setValue. Example: slope 0.5, offset -20 and raw 200 give 80.
        value = raw * slope + offset;
        invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setUnits(String units) {
        this.units = units;
        invalidate();
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
        invalidate();
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
        invalidate();
    }

    public void setFormatString(String formatString) {
        this.formatString = formatString;
        invalidate();
    }

    public void setTheme(GaugeTheme theme) {
        this.theme = theme;
        invalidate();
    }

    /**
     * Does nothing in this class.
     */
    public void startAnimation() {
    }

    public void stopAnimation() {
    }

    protected Paint gaugePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Centre alignment makes text drawn at an x coordinate sit centred on that x.
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    protected abstract int backgroundDrawableId();

    protected void createBackgroundBitmap() {
        // Bitmap.createBitmap throws for a zero width or height, which is why onDraw calls this
        // only after layout has given the view a size.
        backBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Drawable background = ContextCompat.getDrawable(getContext(), backgroundDrawableId());
        // A Drawable starts with empty bounds and would draw nothing, so it is stretched to the
        // whole view first.
        background.setBounds(0, 0, getWidth(), getHeight());
        background.draw(new Canvas(backBitmap));
    }

    protected Bitmap getBackBitmap() {
        return backBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Builds the bitmap only on the first draw that has a real size. Later draws reuse it.
        if (backBitmap == null && getWidth() > 0 && getHeight() > 0) {
            createBackgroundBitmap();
        }
    }
}
