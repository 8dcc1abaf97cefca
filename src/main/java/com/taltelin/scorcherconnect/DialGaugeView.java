/*
 * Draws a round dial gauge whose needle follows the target value through a spring and damper
 * simulation. startAnimation posts a runnable that advances the needle every 50 ms and asks for a
 * redraw, until stopAnimation removes it. The dial face, with its tick marks, labels, title and
 * units, is painted once into a cached background bitmap. That bitmap is dropped and rebuilt
 * whenever the title, units or theme change. onDraw paints the cached face, then the animated
 * number, then the rotated needle bitmap.
 */
package com.taltelin.scorcherconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

public class DialGaugeView extends GaugeView {
    /**
     * On each tick the gap between value and needleValue, times spring, is added to velocity, and
     * then 70% of velocity (1 - damp) is kept. As a result the needle overshoots a little and then
     * settles.
     */
    private final static double spring = 1.0;
    private final static double damp = .3;
    /**
     * The scale covers 0.2 to 0.8 of a turn, which is 216 degrees, and offsetAngle turns it by a
     * quarter turn. Because canvas y grows downward, 0% sits at 162 degrees (lower left), 50% at
     * 270 degrees (straight up) and 100% at 378 degrees, the same as 18 degrees (lower right).
     */
    private final static double endFraction = .8;
    private final static double startFraction = .2;
    private final static double offsetAngle = Math.PI / 2.0;

    private Bitmap needle;

    /**
     * The animated reading shown by both the needle and the number; it trails value.
     */
    protected double needleValue = 0;

    private Runnable animator;

    private long lastTime;
    protected double velocity = 0;

    public DialGaugeView(Context context) {
        super(context);
    }

    public DialGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialGaugeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setTheme(GaugeTheme theme) {
        // Cleared so that onDraw reloads the needle and rebuilds the background from the new
        // theme.
        needle = null;
        backBitmap = null;
        super.setTheme(theme);
    }

    @Override
    public void startAnimation() {
        // Resets the clock so the first step is measured from now, not from the last stop.
        lastTime = AnimationUtils.currentAnimationTimeMillis();

        animator = new Runnable() {
            @Override
            public void run() {
                long newTime = AnimationUtils.currentAnimationTimeMillis();
                updateNeedlePosition(newTime);
                // Continue the animation
                postDelayed(this, 50);
                invalidate();
            }
        };

        post(animator);
    }

    @Override
    public void stopAnimation() {
        removeCallbacks(animator);
    }

    private void updateNeedlePosition(long newTime) {
        // The step is capped at 50 ms so a long gap, such as one after a pause, cannot throw the
        // needle far. For example, with value 100, needleValue 0 and velocity 0 over 50 ms,
        // velocity becomes 100 and then 70, and needleValue moves by 70 * 50 / 1000 = 3.5.
        long ms = Math.min(newTime - lastTime, 50);

        velocity += (value - needleValue) * spring;
        velocity *= (1 - damp);
        needleValue += (velocity * ms / 1000);

        lastTime = newTime;
    }

    @Override
    protected Paint gaugePaint() {
        Paint paint = super.gaugePaint();
        paint.setColor(theme.getHashColor());
        return paint;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        Paint paint = gaugePaint();
        final int width = getWidth();
        final int height = getHeight();
        // The radius is 95% of half the smaller side; a 400 by 300 view gives a radius of 142.5
        // around the centre (200, 150).
        final float radius = (Math.min(width, height) / 2.f) * .95f;
        final float cx = width / 2.f;
        final float cy = height / 2.f;

        if (getBackBitmap() == null) {
            createBackgroundBitmap();
        }
        // Decoded and scaled once, to 1.2 by 0.36 of the radius, then reused on every frame until
        // setTheme clears it.
        if (needle == null) {
            needle = BitmapFactory.decodeResource(getResources(), theme.getNeedle());
            needle = Bitmap.createScaledBitmap(needle, (int) (1.2 * radius), (int) (0.36 * radius), true);
        }

        // Drawn back to front: the cached face first, then the number, then the needle on top.
        canvas.drawBitmap(getBackBitmap(), 0, 0, paint);
        drawValue(canvas, paint, radius, cx, cy);
        drawNeedle(canvas, paint, radius, cx, cy);
    }

    @Override
    protected int backgroundDrawableId() {
        return theme.getDrawable();
    }

    @Override
    protected void createBackgroundBitmap() {
        // The ticks and titles are drawn onto the cached bitmap here, once, rather than on every
        // frame.
        super.createBackgroundBitmap();

        final float radius = (Math.min(getWidth(), getHeight()) / 2.f) * .95f;
        final float cx = getWidth() / 2.f;
        final float cy = getHeight() / 2.f;

        Canvas backCanvas = new Canvas(backBitmap);

        drawHashes(backCanvas, radius, cx, cy);
        drawTitles(backCanvas, radius, cx, cy);
    }

    private void drawValue(Canvas canvas, Paint paint, float radius, float cx, float cy) {
        paint.setTypeface(unitTypeface);
        paint.setColor(theme.getValueColor());
        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(radius * .2f);
        paint.setTextAlign(Paint.Align.CENTER);

        // Formats needleValue rather than value, so the number moves together with the needle.
        String str = String.format(formatString, needleValue);
        canvas.drawText(str, cx, cy + radius * .65f, paint);
    }

    private void drawHashes(Canvas canvas, float radius, float cx, float cy) {
        Paint paint = gaugePaint();
        paint.setColor(theme.getHashColor());
        paint.setTypeface(unitTypeface);
        paint.setStyle(Paint.Style.FILL);

        // Draws 101 ticks from 0% to 100%; every tenth tick is thicker, twice as long and
        // labelled.
        for (int i = 0; i <= 100; ++i) {

            float hashWidth = radius * .05f;
            float theta = realAngleForPercentage(i / 100.f);

            paint.setStrokeWidth(2f);

            if (i % 10 == 0) {
                paint.setStrokeWidth(4f);
                hashWidth *= 2f;
                // Labels are skipped when the range is empty. For example, minimum 0, maximum 250
                // and i = 30 give the label 75, placed at 0.8 of the tick's inner radius and
                // lowered by half the text height to centre it.
                if (maximum != minimum) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(radius * .1f);
                    int value = (int) (minimum + ((maximum - minimum) * i) / 100.0);

                    String txt = Integer.toString(value);
                    Rect r = new Rect();
                    paint.getTextBounds(txt, 0, txt.length(), r);
                    paint.setStyle(Paint.Style.FILL);
                    PointF point = polarToCartesian((radius - hashWidth) * .8f, theta, cx, cy);
                    canvas.drawText(txt, point.x, point.y + r.height() / 2, paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
            }

            PointF start, end;

            // Ticks run inward from 0.9 of the radius, for 0.05 of the radius, or 0.1 for the
            // labelled ones.
            float hashEnd = radius * .9f;
            float hashStart = hashEnd - hashWidth;

            start = polarToCartesian(hashStart, theta, cx, cy);
            end = polarToCartesian(hashEnd, theta, cx, cy);

            canvas.drawLine(start.x, start.y, end.x, end.y, paint);
        }
    }

    private void drawNeedle(Canvas canvas, Paint paint, float radius, float cx, float cy) {
        // Canvas.rotate takes degrees, so the angle in radians is converted first; at 0 degrees
        // the needle bitmap points right.
        double angle = realAngleForPercentage(currentNeedlePercentage());
        double DEG = 360;
        float degrees = (float) ((angle * DEG) / 2 / Math.PI);
        canvas.save();
        canvas.rotate(degrees, cx, cy);
        // The needle's left edge sits 0.35 of the radius left of centre, so the pivot falls inside
        // the bitmap and the tip reaches 0.85 of the radius.
        int needleLeft = (int) (cx - radius * .35);
        int scaledNeedleHalfHeight = needle.getHeight() / 2;

        // Draw the needle horizontally
        canvas.drawBitmap(needle, needleLeft, cy - scaledNeedleHalfHeight, paint);
        // Restoring the canvas undoes the rotation for any drawing that follows.
        canvas.restore();
    }

    private void drawTitles(Canvas canvas, float radius, float cx, float cy) {
        Paint paint = gaugePaint();
        paint.setTypeface(titleTypeface);
        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(radius * .15f);
        canvas.drawText(title, cx, cy - radius * .35f, paint);

        paint.setTextSize(radius * .1f);
        canvas.drawText(units, cx, cy - radius * .25f, paint);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // Drops the cached background so that the next onDraw repaints it with the new text.
        backBitmap = null;
    }

    @Override
    public void setUnits(String units) {
        super.setUnits(units);
        backBitmap = null;
    }

    private PointF polarToCartesian(float r, float theta, float cx, float cy) {
        float x, y;

        // Canvas y grows downward, so increasing angles turn clockwise on screen.
        x = cx + (float) (r * Math.cos(theta));
        y = cy + (float) (r * Math.sin(theta));

        return new PointF(x, y);
    }

    protected double currentNeedlePercentage() {
        // The result is not clamped: minimum 0, maximum 200 and needleValue 50 give 0.25, but an
        // overshoot leaves the 0 to 1 range and swings the needle past the scale.
        return (needleValue - minimum) / (maximum - minimum);
    }

    private float realAngleForPercentage(double percent) {
        percent *= (endFraction - startFraction);
        percent += startFraction;
        double theta = percent;
        theta *= 2 * Math.PI;
        theta += offsetAngle;
        return (float) theta;
    }
}
