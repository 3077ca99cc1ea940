/*
 * Draws glucose readings as lines over a time window and turns touches into window moves and value
 * reports. refresh rebuilds the list of tick keys from the month scale for the window that ends at
 * currentTime. onDraw, tickAt and reportTick all read that list, so it must be rebuilt whenever
 * currentTime changes. Points live in a time-ordered set for each named series. A tick's span is
 * the half-open range from its key to the key one tick later, and subSet picks that span out both
 * for drawing and for reporting.
 */
package com.OBDELIN.android.PBGM.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.OBDELIN.android.PBGM.AppUtils;
import com.OBDELIN.android.PBGM.TimeScales;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Line chart of glucose series over a TimeScales window that ends at the current time. Times are
 * yyyyMMddHHmmss keys. A touch reports the values of the enabled series at the touched tick; a
 * horizontal drag moves the window one tick per tick width.
 */
public class GlucoseChartView extends View
{
    public enum GlucoseUnit
    {
        mgdl,
        mmoll,
    }

    public interface ChartListener
    {
        /**
         * points maps each enabled series with a value in the touched tick to its latest value
         * there. When a single series holds several values in that tick, points holds that series
         * alone and attached lists its values in time order.
         */
        void onPointsChanged(String title, Map<String, Long> points, ArrayList<Long> attached);
    }

    /**
     * Ordered by time alone, so a set refuses a second point at the same time.
     */
    public static class ChartPoint implements Comparable<ChartPoint>
    {
        public long time;
        public int value;

        public ChartPoint(long time, int value)
        {
            this.time = time;
            this.value = value;
        }

        @Override
        public int compareTo(ChartPoint other)
        {
            // Only time takes part in the comparison, so the probe points built elsewhere with
            // value 0 match any stored point at the same time.
            return Long.compare(time, other.time);
        }
    }

    public static class ChartSeries
    {
        public SortedSet<ChartPoint> points = new TreeSet<ChartPoint>();
        /**
         * A new series is drawn in black and is shown until enabled is cleared.
         */
        public int color = Color.BLACK;
        public boolean enabled = true;
    }

    /**
     * Margin in pixels on every side of the plot; both axes subtract it twice to get the plot
     * size.
     */
    private static final int PADDING = 40;

    /**
     * Insertion order sets the drawing order, with later series painted over earlier ones, and the
     * order of the reported points.
     */
    private final LinkedHashMap<String, ChartSeries> series = new LinkedHashMap<String, ChartSeries>();
    private final TimeScales.BaseScale scale = new TimeScales.MonthScale();
    private final Paint paint = new Paint();
    private GlucoseUnit unit = GlucoseUnit.mgdl;
    private ChartListener listener;
    /**
     * Declared after scale because field initializers run in order, and this one formats the
     * current date with scale's key format.
     */
    private long currentTime = Long.parseLong(scale.keyFormat.format(new java.util.Date()));
    /**
     * Value drawn at the top of the y axis, in the same units as the stored points.
     */
    private int yScale = 300;
    private int upper = 0, lower = 0;
    /**
     * Starts empty; the constructor's refresh fills it before the first draw.
     */
    private ArrayList<Long> ticks = new ArrayList<Long>();
    private float downX;

    public GlucoseChartView(Context context)
    {
        super(context);
        paint.setAntiAlias(true);
        // onDraw reads the first and last tick, so ticks must be filled before the view is first
        // drawn.
        refresh();
    }

    public void setType(GlucoseUnit type)
    {
        // Changes only the axis text; no redraw is requested here.
        unit = type;
    }

    public void setPointsChangedListener(ChartListener listener)
    {
        this.listener = listener;
    }

    public void addSeries(String name, ChartSeries s)
    {
        // Adding a series under a name already in use replaces the earlier series.
        series.put(name, s);
    }

    public void setCurrentTime(long key)
    {
        currentTime = key;
        // The tick list depends on currentTime, so it is rebuilt here.
        refresh();
    }

    public void setYaxisScale(int scale)
    {
        yScale = scale;
        postInvalidate();
    }

    public void setThresholds(int upper, int lower)
    {
        // Thresholds take effect at the next draw; no redraw is requested here.
        this.upper = upper;
        this.lower = lower;
    }

    /**
     * The highest value of any series, 0 when there is none.
     */
    public int getMaxValue()
    {
        int max = 0;
        for (ChartSeries s : series.values())
            for (ChartPoint p : s.points)
                max = Math.max(max, p.value);
        return max;
    }

    /**
     * Rebuilds the window of ticks ending at the current time and redraws.
     */
    public void refresh()
    {
        // The keys of the scale's window become the tick list, in the map's iteration order.
        ticks = new ArrayList<Long>(scale.windowEnding(currentTime).keySet());
        postInvalidate();
    }

    public String getTitle()
    {
        return scale.label(getContext());
    }

    private long millis(long key)
    {
        try {
            // Parses the key back to a date so that x positions follow real elapsed time; a key
            // that does not parse maps to 0.
            return scale.keyFormat.parse(Long.toString(key)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The x of a key in a window running from firstMillis up to endMillis.
     */
    private float xOf(long key, long firstMillis, long endMillis)
    {
        // Example: a width of 480 leaves a plot 400 pixels wide, and a key halfway in time between
        // firstMillis and endMillis lands at 40 + 200 = 240.
        return PADDING + (getWidth() - 2 * PADDING) * (float) (millis(key) - firstMillis) / (endMillis - firstMillis);
    }

    private float yOf(int value)
    {
        // Example: with a height of 340 and yScale 300, the value 150 gives 340 - 40 - 260 * 150 /
        // 300 = 170. The value 0 sits on the bottom margin and yScale on the top one.
        return getHeight() - PADDING - (getHeight() - 2 * PADDING) * (float) value / yScale;
    }

    private String axisText(int value)
    {
        // mg/dL values are shown as integers; other values are passed through
        // AppUtils.unitsToFloat.
        return unit == GlucoseUnit.mgdl ? Integer.toString(value) : Float.toString(AppUtils.unitsToFloat(value));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        paint.setTextSize(18);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        canvas.drawLine(PADDING, yOf(0), getWidth() - PADDING, yOf(0), paint);
        canvas.drawLine(PADDING, yOf(0), PADDING, yOf(yScale), paint);
        canvas.drawText(axisText(0), 2, yOf(0), paint);
        canvas.drawText(axisText(yScale), 2, yOf(yScale) + 18, paint);
        long first = ticks.get(0);
        // end lies one tick past the last key, so the last tick has its own span on the x axis and
        // subSet below includes the points in it.
        long end = scale.shift(ticks.get(ticks.size() - 1), 1);
        long firstMillis = millis(first), endMillis = millis(end);
        Map<Long, String> labels = scale.getLabels();
        for (Long key : ticks)
            canvas.drawText(labels.get(key) == null ? "" : labels.get(key), xOf(key, firstMillis, endMillis), getHeight() - 10, paint);

        paint.setColor(0xFFE53935);
        // Threshold lines are drawn in the same units as the points: upper in red, lower in blue.
        canvas.drawLine(PADDING, yOf(upper), getWidth() - PADDING, yOf(upper), paint);
        paint.setColor(0xFF1E88E5);
        canvas.drawLine(PADDING, yOf(lower), getWidth() - PADDING, yOf(lower), paint);

        paint.setStrokeWidth(3);
        for (ChartSeries s : series.values()) {
            if (!s.enabled)
                continue;
            paint.setColor(s.color);
            float lastX = -1, lastY = -1;
            // subSet is half-open, so a point at exactly end belongs to the next window.
            for (ChartPoint p : s.points.subSet(new ChartPoint(first, 0), new ChartPoint(end, 0))) {
                float x = xOf(p.time, firstMillis, endMillis), y = yOf(p.value);
                canvas.drawCircle(x, y, 5, paint);
                // lastX starts at -1, so the first point gets only a circle and each later point
                // is joined to the one before it.
                if (lastX >= 0)
                    canvas.drawLine(lastX, lastY, x, y, paint);
                lastX = x;
                lastY = y;
            }
        }
    }

    /**
     * The tick whose span holds x, the first or last one outside the plot.
     */
    private int tickAt(float x)
    {
        // Example: with a width of 480 and 10 ticks, x = 130 gives (90 / 400) * 10 = 2.25, which
        // is tick 2. At x = 0 the index is -1 and the clamp makes it 0; touches past the right
        // edge clamp to the last tick.
        int index = (int) ((x - PADDING) / (getWidth() - 2 * PADDING) * ticks.size());
        return Math.max(0, Math.min(ticks.size() - 1, index));
    }

    /**
     * Reports the enabled series' values within the span of tick index to the listener.
     */
    public void reportTick(int index)
    {
        if (listener == null)
            return;
        long from = ticks.get(index);
        long to = scale.shift(from, 1);
        LinkedHashMap<String, Long> points = new LinkedHashMap<String, Long>();
        ArrayList<Long> attached = new ArrayList<Long>();
        for (Map.Entry<String, ChartSeries> e : series.entrySet()) {
            if (!e.getValue().enabled)
                continue;
            // Includes points at from and leaves out those at to, which belong to the next tick.
            SortedSet<ChartPoint> inTick = e.getValue().points.subSet(new ChartPoint(from, 0), new ChartPoint(to, 0));
            if (inTick.isEmpty())
                continue;
            points.put(e.getKey(), (long) inTick.last().value);
            // attached is cleared for each series that has values, so after the loop it holds only
            // the values of the last such series.
            attached.clear();
            for (ChartPoint p : inTick)
                attached.add((long) p.value);
        }
        // With several series, or one series holding a single value, attached is sent empty. With
        // one series and two or more values, that series' entry becomes attached.get(0), its
        // earliest value in the tick.
        if (points.size() != 1 || attached.size() < 2)
            attached.clear();
        else
            points.put(points.keySet().iterator().next(), attached.get(0));
        listener.onPointsChanged(getTitle(), points, attached);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // One tick's width in pixels, taken from the current tick count.
        float tickWidth = (float) (getWidth() - 2 * PADDING) / ticks.size();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) >= tickWidth) {
            // Example: with tickWidth 40, a drag of 95 pixels to the right gives steps 2 and moves
            // currentTime two ticks earlier. downX then advances 80, so the 15 leftover pixels
            // count toward the next step. A drag to the left gives negative steps and moves the
            // window later.
            int steps = (int) ((event.getX() - downX) / tickWidth);
            currentTime = scale.shift(currentTime, -steps);
            downX += steps * tickWidth;
            refresh();
        }
        // Every event reports a tick, including the down and the final up.
        reportTick(tickAt(event.getX()));
        // Returning true keeps the move events coming after the down.
        return true;
    }
}
