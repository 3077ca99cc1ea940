/*
 * Draws a round gauge: a pie split into low, normal and high colored sectors by the threshold
 * range, an inner disc colored by the current reading's level, a scale image chosen by unit, and a
 * pointer rotated to the reading. Readings are stored in mg/dl and turned into degrees at 0.6 per
 * unit, so 600 fills the full circle. setThresholds and setCurrentGlucose recompute the level but
 * do not request a redraw themselves.
 */
package com.OBDELIN.android.PBGM.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.OBDELIN.android.PBGM2.R;

public class GlucoseAlertView extends View
{
    /**
     * Each level carries the ARGB color used both for its arc sector and for the inner disc.
     */
    enum GlucoseLevel
    {
        Low     (0xFF6BB3E3),
        Normal  (0xFF9FCA33),
        High    (0xFFEB6F84);

        private int color;

        private GlucoseLevel(int color)
        {
            this.color = color;
        }

        int getColor()
        {
            return color;
        }
    }

    /**
     * Defaults of 70 and 130 hold until setThresholds accepts new bounds.
     */
    class GlucoseRange
    {
        int low   = 70;
        int high  = 130;
    }

    public enum GlucoseUnit
    {
        mgdl,
        mmoll,
    }

    private Paint paint = new Paint();
    /**
     * Zero means no reading: the level stays Normal and no pointer is drawn.
     */
    private int glucose = 0; // mg/dl
    private GlucoseUnit unit = GlucoseUnit.mgdl;
    private GlucoseRange range = new GlucoseRange();
    private GlucoseLevel level = GlucoseLevel.Normal;
    private Bitmap scaleBitmap;
    private Rect clipBounds = new Rect();
    private RectF arcRect = new RectF();
    private Rect scaleRect = new Rect();

    private void updateScaleBitmap()
    {
        // Decoded once per unit change rather than per draw; a null decode result only skips the
        // image in onDraw.
        if (unit.equals(GlucoseUnit.mmoll))
            scaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_glucose_scale_mmoll);
        else
            scaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_glucose_scale_mgdl);
    }

    private void updateLevel()
    {
        // Zero is checked first so an absent reading counts as Normal. Bounds are inclusive: with
        // 70 to 130, 130 is Normal and 131 is High.
        if (glucose == 0)
            level = GlucoseLevel.Normal;
        else if (glucose > range.high)
            level = GlucoseLevel.High;
        else if (glucose < range.low)
            level = GlucoseLevel.Low;
        else
            level = GlucoseLevel.Normal;
    }

    public GlucoseAlertView(Context context)
    {
        this(context, null, 0);
    }

    public GlucoseAlertView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GlucoseAlertView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        updateScaleBitmap();
    }

    public boolean setThresholds(int low, int high)
    {
        // Rejects inverted or out-of-scale ranges such as (130, 70) or (50, 700) and keeps the old
        // range; equal bounds are accepted.
        if (high < low || low < 0 || high > 600)
            return false;

        range.low = low;
        range.high = high;
        updateLevel();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.getClipBounds(clipBounds);
        // The smaller side is used so the circle fits a clip that is not square.
        int radius = Math.min(clipBounds.width(), clipBounds.height()) / 2;
        int cx = clipBounds.centerX();
        int cy = clipBounds.centerY();
        paint.setAntiAlias(true);

        // Draw color arc
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // 600 mg/dl times 0.6 gives 360 degrees, so the default 70 maps to 42 degrees and 130 to
        // 78.
        final float glucoseToAngle = 0.6f;
        float low   = glucoseToAngle * range.low;
        float high  = glucoseToAngle * range.high;
        final float GlucoseMax = glucoseToAngle * 600;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(GlucoseLevel.Low.getColor());
        // Arcs start at -90 degrees, which is twelve o'clock, and sweep clockwise: with defaults,
        // low covers 0 to 42, normal 42 to 78, and high 78 to 360 degrees past the top.
        canvas.drawArc(arcRect, -90, low, true, paint);
        paint.setColor(GlucoseLevel.Normal.getColor());
        canvas.drawArc(arcRect, -90 + low, high - low, true, paint);
        paint.setColor(GlucoseLevel.High.getColor());
        canvas.drawArc(arcRect, -90 + high, GlucoseMax - high, true, paint);

        // Draw number scale
        final int padding = 20;
        scaleRect.set(cx - radius + padding, cy - radius + padding, cx + radius - padding, cy + radius - padding);
        paint.setColor(level.getColor());
        // The disc sits one pixel inside the scale rectangle and covers the wedges' centers, so
        // only an outer ring of each sector shows.
        canvas.drawCircle(cx, cy, radius - padding - 1, paint);
        if (scaleBitmap != null)
            canvas.drawBitmap(scaleBitmap, null, scaleRect, paint);

        // Draw pointer
        if (glucose > 0)
        {
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1.8f);
            // Rotates about the center, measured from twelve o'clock, e.g. 100 mg/dl turns the
            // line by 60 degrees.
            canvas.rotate(glucoseToAngle * glucose, cx, cy);
            canvas.drawLine(cx, cy, cx, cy - radius + 30, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int desiredWidth = getSuggestedMinimumWidth();
        int desiredHeight = getSuggestedMinimumHeight();
        int w, h;
        w = getDefaultSize(desiredWidth, widthMeasureSpec);
        h = getDefaultSize(desiredHeight, heightMeasureSpec);
        // Both sides take the smaller default size so the view is square.
        w = h = Math.min(w, h);
        setMeasuredDimension(w, h);
    }

    public void setCurrentGlucose(int glucose)
    {
        // Out-of-range readings are dropped without notice, keeping the previous value.
        if (glucose > 600 || glucose < 0)
            return;

        this.glucose = glucose;
        updateLevel();
    }

    public void setType(GlucoseUnit type)
    {
        // Only the scale image changes; the stored glucose stays in mg/dl.
        unit = type;
        updateScaleBitmap();
    }
}
