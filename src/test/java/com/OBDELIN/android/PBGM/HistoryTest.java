/*
 * Covers the history pages and the pieces behind them. The meal graph is on page 27 (history row
 * 0) and the monthly list on page 28 (row 1). Other tests check the quarter time scale's tick
 * alignment, the records provider's per-record URIs, and the GlucoseChartView's points and drag.
 * Graph tests touch the chart and read the text fields its listener fills, while chart bounds are
 * read from private fields by reflection. Records go in through App.insert, keyed by a
 * yyyyMMddHHmmss string with a type, and App.records lists them back as "time value type".
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM.ui.GlucoseChartView;
import com.OBDELIN.android.PBGM2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private PbgmActivity app;

    @Before
    public void start() {
        app = App.start();
    }

    @After
    public void leave() {
        App.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads a private int field of the chart by name through reflection; renaming that field makes
     * these tests throw.
     */
    private static int field(GlucoseChartView chart, String name) throws Exception {
        java.lang.reflect.Field f = GlucoseChartView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(chart);
    }

    /**
     * A down and an up at the same x with no movement counts as a tap there; the short idle lets
     * the chart's listener update the page.
     */
    private static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        App.idle(Duration.ofMillis(10));
    }

    @Test
    public void mealGraphSwitchesSeriesAndShowsTheTouchedValues() throws Exception {
        // The oldest reading lies outside the month window shown, while the other three share the
        // day read at the last tick.
        App.insert(app, "20261110073000", 105, 0xFF01);
        App.insert(app, "20261212081500", 150, 0x7701);
        App.insert(app, "20261212123000", 98, 0xFF02);
        App.insert(app, "20261212200000", 190, 0x7704);
        App.click(app, R.id.history);
        App.clickRow(app, R.id.lv_historys, 0);
        View page = App.page(app, 27);
        // The chart is the first child of chart_layout; idling lets it lay out so that its width
        // and bounds are set.
        GlucoseChartView chart = (GlucoseChartView) ((FrameLayout) page.findViewById(R.id.chart_layout)).getChildAt(0);
        App.idle(Duration.ofMillis(100));
        assertEquals(180, field(chart, "upper"));
        assertEquals(70, field(chart, "lower"));

        // The last tick sits 41 px in from the chart's right edge.
        float lastTick = chart.getWidth() - 41;
        touch(chart, lastTick);
        assertEquals("2026/11/13-2026/12/13     2026/11/28 (month)", text(page, R.id.textDate));
        String all = app.getString(R.string.str_mixed_meal);
        assertEquals(all + ": 150", text(page, R.id.textLine1));
        assertEquals(all + ": 98", text(page, R.id.textLine2));
        assertEquals(all + ": 190", text(page, R.id.textLine3));
        // The mixed series fills three lines at that tick, leaving the fourth empty.
        assertEquals("", text(page, R.id.textLine4));

        page.findViewById(R.id.btn_before_meal).performClick();
        assertEquals(130, field(chart, "upper"));
        touch(chart, lastTick);
        assertEquals("", text(page, R.id.textLine1));
        assertEquals(app.getString(R.string.str_before_lunch) + ": 98", text(page, R.id.textLine2));

        page.findViewById(R.id.btn_after_meal).performClick();
        assertEquals(180, field(chart, "upper"));
        assertEquals(90, field(chart, "lower"));
        touch(chart, lastTick);
        assertEquals(app.getString(R.string.str_after_breakfast) + ": 150", text(page, R.id.textLine1));
        assertEquals(app.getString(R.string.str_after_dinner) + ": 190", text(page, R.id.textLine3));
    }

    /**
     * Builds each row through the adapter's getView, so the test sees the texts the list would
     * show, as "day time value type".
     */
    private static List<String> rows(View page) {
        ListView list = (ListView) page.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(text(row, R.id.txtViewDay) + " " + text(row, R.id.txtViewTime) + " " + text(row, R.id.txtViewValue)
                    + " " + text(row, R.id.txtViewType));
        }
        return rows;
    }

    @Test
    public void monthlyListNewestFirstInTheUnitSet() {
        Calendar now = Calendar.getInstance();
        // Months come from the current clock so the newest month is always the current one;
        // add(MONTH, -1) carries January back into the previous year.
        String thisMonth = String.format("%04d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        now.add(Calendar.MONTH, -1);
        String lastMonth = String.format("%04d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        App.insert(app, thisMonth + "01081500", 150, 0x7701);
        App.insert(app, thisMonth + "01123000", 98, 0xFF02);
        App.insert(app, lastMonth + "10073000", 105, 0xFF01);
        // With the unit set to mmoll, the expected figures equal the stored value divided by 18 to
        // one decimal, e.g. 150 gives 8.3 and 98 gives 5.4.
        app.getPrefs().edit().putString("pref_glucose_unit", "mmoll").commit();
        App.click(app, R.id.history);
        App.clickRow(app, R.id.lv_historys, 1);
        View page = App.page(app, 28);

        // Rows run newest first within the month, and Next is disabled on the current month.
        assertEquals(List.of("01 12:30 5.4 mmol/L " + app.getString(R.string.str_before_lunch),
                "01 08:15 8.3 mmol/L " + app.getString(R.string.str_after_breakfast)), rows(page));
        assertFalse(page.findViewById(R.id.btnNextMonth).isEnabled());
        page.findViewById(R.id.btnPrevMonth).performClick();
        // The title shows the month as year.month.
        assertEquals(lastMonth.substring(0, 4) + "." + lastMonth.substring(4), text(page, R.id.textTitle));
        assertEquals(List.of("10 07:30 5.8 mmol/L " + app.getString(R.string.str_before_breakfast)), rows(page));
        assertTrue(page.findViewById(R.id.btnNextMonth).isEnabled());
        page.findViewById(R.id.btnNextMonth).performClick();
        assertEquals(2, rows(page).size());
        assertFalse(page.findViewById(R.id.btnNextMonth).isEnabled());
    }

    @Test
    public void aKeyBeforeTheQuarterWindowSnapsBackToItsFiveDayStep() {
        TimeScales.QuarterScale quarter = new TimeScales.QuarterScale();
        // Ticks every five days from 2026/09/18 to 2026/12/12.
        quarter.windowEnding(20261212081500L);
        // A key two and a half days past a tick snaps back to that tick's midnight.
        assertEquals(20261112000000L, quarter.align(20261114120000L));
        // A key before the window still snaps to the five-day grid continued backwards, here ten
        // steps before the first tick.
        assertEquals(20260730000000L, quarter.align(20260801120000L));
    }

    @Test
    public void aRecordAddressedByItsUriIsTheOnlyOneChangedAndObserversHear() {
        Uri first = App.insert(app, "20261201081500", 110, 0xFF01);
        App.insert(app, "20261202081500", 120, 0xFF01);
        final List<Boolean> heard = new ArrayList<Boolean>();
        app.getContentResolver().registerContentObserver(InformationContract.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                heard.add(selfChange);
            }
        });
        ContentValues values = new ContentValues();
        values.put("blood_sugar", 99);
        // The selection matches both records' type, yet the record URI limits the update and the
        // delete to that one row.
        String[] types = { "65281", "30465" };
        assertEquals(1, app.getContentResolver().update(first, values, "type = ? OR type = ?", types));
        App.idle(Duration.ofMillis(10));
        // A single update notifies the observer once.
        assertEquals(1, heard.size());
        assertEquals(List.of("20261201081500 99 65281", "20261202081500 120 65281"), App.records(app));
        assertEquals(1, app.getContentResolver().delete(first, "type = ? OR type = ?", types));
        assertEquals(List.of("20261202081500 120 65281"), App.records(app));
    }

    @Test
    public void chartPointsAreKeyedByTimeAndADragMovesTheWindow() throws Exception {
        TreeSet<GlucoseChartView.ChartPoint> points = new TreeSet<GlucoseChartView.ChartPoint>();
        assertTrue(points.add(new GlucoseChartView.ChartPoint(20261212081500L, 150)));
        // Points are ordered by time alone, so a second point at the same time is rejected even
        // with a different value.
        assertFalse(points.add(new GlucoseChartView.ChartPoint(20261212081500L, 151)));

        GlucoseChartView chart = new GlucoseChartView(app);
        GlucoseChartView.ChartSeries series = new GlucoseChartView.ChartSeries();
        series.points.addAll(points);
        series.points.add(new GlucoseChartView.ChartPoint(20261201090000L, 240));
        chart.addSeries("all", series);
        // The maximum includes the 240 point added straight to series.points.
        assertEquals(240, chart.getMaxValue());
        chart.setCurrentTime(20261212081500L);
        // Laid out 640 px wide so touch x values map to ticks; the drag below assumes 30 ticks
        // over 560 px.
        chart.layout(0, 0, 640, 400);
        final List<String> reported = new ArrayList<String>();
        chart.setPointsChangedListener((title, values, attached) -> reported.add(title + " " + values));

        // An x of 600 reaches the last tick, which reports the window label and the 150 reading.
        touch(chart, 600);
        assertEquals("2026/11/13-2026/12/13     2026/11/28 (month) {all=150}", reported.get(0));
        // Dragging right by eleven ticks shows the window eleven days earlier.
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 10, 0));
        // 11 × 560 / 30 is about 205.3 px, plus one pixel so the drag clears the eleventh tick;
        // the next touch then reports the 240 reading.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40 + 11 * 560f / 30 + 1, 10, 0));
        touch(chart, 600);
        assertEquals("2026/11/02-2026/12/02     2026/11/17 (month) {all=240}", reported.get(reported.size() - 1));
    }
}
