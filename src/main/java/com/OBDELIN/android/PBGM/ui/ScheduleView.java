/*
 * Draws a 24-hour dial: seven colored sectors whose edges are minute-of-day boundaries, covered by
 * a dial image scaled to the same circle. Minutes become degrees at 0.25 each, so 1440 minutes
 * make a full turn starting at twelve o'clock. setSchedule replaces the boundaries and requests a
 * redraw, which postInvalidate allows from any thread.
 */
package com.OBDELIN.android.PBGM.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.OBDELIN.android.PBGM2.R;

public class ScheduleView extends View
{
    private Paint paint = new Paint();
    /**
     * Minutes since midnight, one per sector start; sector i ends where sector i+1 begins, and the
     * last wraps around to the first.
     */
    int[] boundaries = new int[] { 300, 420, 660, 780, 1020, 1140, 1320 }; // 5:00 AM, 7:00 AM, 11:00 AM, 1:00 PM, 5:00 PM, 7:00 PM, 10:00 PM
    /**
     * Color i fills the sector that starts at boundaries[i].
     */
    int[] colors = new int[] { 0xFF99C845, 0xFF55B335, 0xFFC16FAA, 0xFF67B3E4, 0xFFDFE66A, 0xFFF7BB7E, 0xFFF19AB3 };
    private Bitmap dialBitmap;
    private Rect clipBounds = new Rect();
    private RectF arcRect = new RectF();
    private Rect tempRect = new Rect();

    private void loadDialBitmap()
    {
        dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_schedule_bg);
    }

    public ScheduleView(Context context)
    {
        this(context, null, 0);
    }

    public ScheduleView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadDialBitmap();
    }

    public void setSchedule(int s0, int s1, int s2, int s3, int s4, int s5, int s6)
    {
        // Expects seven minute values in clockwise order; other orders still draw, because each
        // sweep is taken modulo 360.
        boundaries = new int[] {s0, s1, s2, s3, s4, s5, s6};
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.getClipBounds(clipBounds);
        int radius = Math.min(clipBounds.width(), clipBounds.height()) / 2;
        int cx = clipBounds.centerX();
        int cy = clipBounds.centerY();

        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setAntiAlias(true);

        float[] angles = new float[7];
        final float minuteToAngle = 0.25f;
        final float arcRotation = -90f;
        for (int i = 0; i < angles.length; i++)
        {
            angles[i] = minuteToAngle * boundaries[i];
            int next = (i + 1) % angles.length;
            // next is filled in ahead of its turn so the last sector can reach back to the first
            // boundary.
            angles[next] = minuteToAngle * boundaries[next];
            paint.setColor(colors[i]);
            float startAngle = arcRotation + angles[i];
            // Adding 360 before the modulo keeps wrapping sweeps positive: the last sector, from
            // 1320 to 300 minutes, is 330 to 75 degrees, and (75 - 330 + 360) % 360 gives 105;
            // equal boundaries give a zero sweep.
            float sweepAngle = (angles[next] - angles[i] + 360F) % 360F;
            canvas.drawArc(arcRect, startAngle, sweepAngle, true, paint);
        }

        if (dialBitmap != null)
            canvas.drawBitmap(dialBitmap, null, arcRect, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int desiredWidth = getSuggestedMinimumWidth();
        int desiredHeight = getSuggestedMinimumHeight();
        int w = getDefaultSize(desiredWidth, widthMeasureSpec);
        int h = getDefaultSize(desiredHeight, heightMeasureSpec);
        // Both sides take the smaller default size so the dial stays square.
        w = h = Math.min(w, h);
        setMeasuredDimension(w, h);
    }
}
