/*
 * Shows the gauge value as large centred text over a background bitmap instead of a needle. Each
 * constructor loads the bold asset font for titles and units. onDraw paints the inherited
 * background, then the formatted value, units and title at fixed fractions of the radius.
 */
package com.taltelin.scorcherconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class TextGaugeView extends GaugeView {
    public TextGaugeView(Context context) {
        super(context);
        setupTypefaces(context);
    }

    public TextGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTypefaces(context);
    }

    public TextGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupTypefaces(context);
    }

    public TextGaugeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupTypefaces(context);
    }

    @Override
    protected int backgroundDrawableId() { return R.drawable.text_gauge; }

    private void setupTypefaces(Context context) {
        unitTypeface = Typeface.createFromAsset(context.getAssets(), "Plateia Bold.ttf");
        titleTypeface = Typeface.createFromAsset(context.getAssets(), "Plateia Bold.ttf");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = gaugePaint();
        int w = getWidth(), h = getHeight();
        int min = Math.min(w,h);

        // The radius is 95% of half the smaller side: a 400×300 view gives 142.5 px, centred at
        // (200, 150).
        float radius = (float)min/2 * 0.95f;
        final float cx = (float)w/2, cy = (float)h/2;

        Bitmap background = getBackBitmap();
        // Until the background bitmap exists, only the superclass drawing happens.
        if (background == null) return;

        canvas.drawBitmap(background,0,0, p);

        drawValue(canvas, p, radius, cx, cy);
    }

    /**
     * The value text is 0.7 of the radius high and sits just below centre. Units and title share a
     * size of 0.17 of the radius, drawn 0.3 and 0.8 of the radius below centre. With a radius of
     * 142.5, the value text is 99.75 px at cy + 14.25.
     */
    private void drawValue(Canvas canvas, Paint p, float radius, float cx, float cy) {
        p.setTypeface(titleTypeface);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(0.7f * radius);
        p.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.format(formatString, value),cx, cy+radius*0.1f, p);
        p.setTextSize(0.17f * radius);
        canvas.drawText(title,cx, cy+radius*0.8f, p);
        canvas.drawText(units,cx, cy+radius*0.3f, p);
    }

}
