/*
 * Draws a round meter as a custom View. It keeps three arc slots, indexed outermost first, plus
 * two strings, and reads all of them at the next onDraw. Each arc is inset by the total stroke
 * width of the arcs outside it, so the rings touch without overlapping. setValues, setRange,
 * setOneValue, setMetricText and setSecondColor request that redraw themselves. The chainable
 * width and first or third colour setters only store their value and return this.
 */
package yuji.jlsite.com.yuji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round meter: three concentric arcs, outermost first, each sweeping value / range of a full turn
 * from the top (a negative value sweeps the other way), with a number large in the middle and a
 * smaller text under it.
 */
public class CircularCounter extends View {

    /**
     * Stroke width of each arc in pixels, index 0 outermost; each starts at 0 until a width setter
     * is called.
     */
    private final float[] widths = new float[3];
    private final int[] arcColors = new int[]{Color.WHITE, Color.WHITE, Color.WHITE};
    /**
     * Each arc's value, measured against range; negative values sweep counter-clockwise.
     */
    private final int[] values = new int[3];
    private int range = 100;
    /**
     * Text drawn large in the centre; it stays empty until setOneValue is called.
     */
    private String number = "";
    private String metricText = "";

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircularCounter(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public CircularCounter setFirstWidth(float width) {
        widths[0] = width;
        return this;
    }

    public CircularCounter setFirstColor(int color) {
        arcColors[0] = color;
        return this;
    }

    public CircularCounter setSecondWidth(float width) {
        widths[1] = width;
        return this;
    }

    public CircularCounter setSecondColor(int color) {
        arcColors[1] = color;
        invalidate();
        return this;
    }

    public CircularCounter setThirdWidth(float width) {
        widths[2] = width;
        return this;
    }

    public CircularCounter setThirdColor(int color) {
        arcColors[2] = color;
        return this;
    }

    public void setRange(int range) {
        this.range = range;
        invalidate();
    }

    public void setOneValue(int value) {
        number = String.valueOf(value);
        invalidate();
    }

    public void setValues(int first, int second, int third) {
        values[0] = first;
        values[1] = second;
        values[2] = third;
        invalidate();
    }

    /**
     * Stores the colour first, so the single invalidate in setValues draws the new colour and
     * values together.
     */
    public void setValues(int first, int second, int third, int secondColor) {
        arcColors[1] = secondColor;
        setValues(first, second, third);
    }

    public void setMetricText(String text) {
        metricText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-size lets the outer ring fit in a non-square view.
        float radius = Math.min(cx, cy);
        float edge = 0;
        for (int i = 0; i < 3; i++) {
            // A stroke is centred on its path, so half the width is subtracted. For radius 100 and
            // widths 10, 8, 6, the radii are 95, 86 and 79, covering 90–100, 82–90 and 76–82.
            float r = radius - edge - widths[i] / 2;
            edge += widths[i];
            oval.set(cx - r, cy - r, cx + r, cy + r);
            arcPaint.setStrokeWidth(widths[i]);
            arcPaint.setColor(arcColors[i]);
            // Starting at -90 degrees puts the start at the top. Value 25 with range 100 sweeps 90
            // degrees clockwise. The division is in float, so a range of 0 throws nothing.
            canvas.drawArc(oval, -90, 360f * values[i] / range, false, arcPaint);
        }
        // Both text sizes and baselines scale with radius, so the text grows with the view.
        textPaint.setTextSize(radius * 0.6f);
        canvas.drawText(number, cx, cy + radius * 0.15f, textPaint);
        textPaint.setTextSize(radius * 0.18f);
        canvas.drawText(metricText, cx, cy + radius * 0.45f, textPaint);
    }
}
