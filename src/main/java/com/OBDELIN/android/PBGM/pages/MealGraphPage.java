/*
 * Draws stored blood glucose readings from the InformationContract provider as a chart grouped by
 * meal, with three buttons that switch between a before-meal, an after-meal and a mixed view. The
 * constructor binds the views and creates the series (bindViews, then initSeries), reads the unit
 * preference, loads every reading into the series through updateChart, and then applies the mixed
 * view with refreshThresholds. Each reading goes into at most one meal series, chosen by its type
 * code, and always into the mixed series. The GraphViewFactory holds the series and builds the
 * chart view. It calls graphListener back when the chart's shown points change, and that callback
 * fills the four value lines.
 */
package com.OBDELIN.android.PBGM.pages;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.ColorMatrixColorFilter;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppUtils;
import com.OBDELIN.android.PBGM.GraphViewFactory;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM.ui.GlucoseChartView;
import com.OBDELIN.android.PBGM2.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedSet;

public class MealGraphPage extends BasePage implements View.OnClickListener {

    GraphViewFactory store;


    /**
     * Before-breakfast, before-lunch and before-dinner series, switched on and off together by the
     * before-meal button.
     */
    ArrayList<GlucoseChartView.ChartSeries> beforeSeries = new ArrayList<GlucoseChartView.ChartSeries>();
    /**
     * After-breakfast, after-lunch, after-dinner and midnight-snack series, switched on and off
     * together by the after-meal button.
     */
    ArrayList<GlucoseChartView.ChartSeries> afterSeries = new ArrayList<GlucoseChartView.ChartSeries>();
    /**
     * Receives every reading whatever its meal type; it is the only series shown at start and in
     * the mixed view.
     */
    GlucoseChartView.ChartSeries mixedSeries;

    String beforeBreakfastLabel;
    String afterBreakfastLabel;
    String beforeLunchLabel;
    String afterLunchLabel;
    String beforeDinnerLabel;
    String afterDinnerLabel;
    String midnightSnacksLabel;
    String mixedMealLabel;

    private ImageView beforeMealButton;
    private ImageView afterMealButton;
    private ImageView mixedMealButton;

    private FrameLayout chartLayout;
    private View chartView;

    private SharedPreferences preferences;

    /**
     * Four text lines below the chart, filled by graphListener. The array is indexed directly, so
     * it must keep exactly four entries.
     */
    private TextView[] valueLines;
    private TextView dateLabel;
    private ContentResolver resolver;
    /**
     * Either "mgdl" or another stored value; anything other than "mgdl" makes formatGlucose
     * convert the reading.
     */
    private String glucoseUnit;

    public MealGraphPage(PbgmActivity activity, ViewPager pager, int position, int returnPosition) {
        super(activity, pager, position, returnPosition);

        // Must run before updateChart, because initSeries, called from bindViews, creates store
        // and mixedSeries, which updateChart uses.
        bindViews();

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        glucoseUnit = preferences.getString("pref_glucose_unit", "mgdl");
        resolver = activity.getContentResolver();

        PagerAdapter adapter = pager.getAdapter();
        // Only the activity's own adapter type is told about this page; any other adapter is left
        // alone.
        if (adapter instanceof PbgmActivity.PageAdapter) {
            ((PbgmActivity.PageAdapter) adapter).setPendingPage(position);
        }

        valueLines = new TextView[4];
        valueLines[0] = (TextView) getRootView().findViewById(R.id.textLine1);
        valueLines[1] = (TextView) getRootView().findViewById(R.id.textLine2);
        valueLines[2] = (TextView) getRootView().findViewById(R.id.textLine3);
        valueLines[3] = (TextView) getRootView().findViewById(R.id.textLine4);
        dateLabel = (TextView) getRootView().findViewById(R.id.textDate);

        // updateChart creates chartView, so it has to come before refreshThresholds, which calls
        // postInvalidate on that view.
        updateChart();
        refreshThresholds();
    }

    private String formatGlucose(Long glucose) {
        String value;
        // mg/dL readings are shown as plain integers. Otherwise the value goes through
        // AppUtils.unitsToFloat and is shown with at most one decimal digit.
        if (glucoseUnit.equals("mgdl")) {
            value = Long.toString(glucose);
        } else {
            float g = AppUtils.unitsToFloat(glucose.intValue());
            NumberFormat format = NumberFormat.getInstance();
            format.setMaximumFractionDigits(1);
            value = format.format(g);
        }
        return value;
    }

    // Shifts the timestamp by up to 100 until the point no longer collides with an existing one
    private void addPoints(SortedSet<GlucoseChartView.ChartPoint> points, String timeString, int value) {
        // count runs from 0 to 100, so there are 101 tries. When the timestamp 1000 and 1001 are
        // taken, a third reading at 1000 lands at 1002. After 101 failed tries the point is
        // dropped.
        int count = 0;
        boolean added;
        do {
            added = points.add(new GlucoseChartView.ChartPoint(Long.parseLong(timeString) + count, value));
            count++;
        }
        while (count <= 100 && !added);
    }

    private void updateChart() {
        clearSeries(beforeSeries);
        clearSeries(afterSeries);
        mixedSeries.points.clear();

        // Sorting by the time column cast to an integer keeps numeric order, so
        // mixedSeries.points.last() below is the newest reading.
        Cursor cursor = resolver.query(InformationContract.CONTENT_URI, null, null, null, "CAST( time AS INTEGER) ASC");
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            int glucoseIndex;
            int timestampIndex;
            int mealIndex;
            int glucoseValue;
            String timeString;
            int mealType;

            do {
                glucoseIndex = cursor.getColumnIndex("blood_sugar");
                timestampIndex = cursor.getColumnIndex("time");
                mealIndex = cursor.getColumnIndex("type");

                glucoseValue = cursor.getInt(glucoseIndex);
                timeString = cursor.getString(timestampIndex);
                mealType = cursor.getInt(mealIndex);

                // Types not listed here give no meal series, and the reading then goes only into
                // the mixed series.
                GlucoseChartView.ChartSeries series = null;
                if (mealType == 65281)
                    series = store.getSeries(beforeBreakfastLabel);
                else if (mealType == 30465)
                    series = store.getSeries(afterBreakfastLabel);
                else if (mealType == 65282)
                    series = store.getSeries(beforeLunchLabel);
                else if (mealType == 30466)
                    series = store.getSeries(afterLunchLabel);
                else if (mealType == 65284)
                    series = store.getSeries(beforeDinnerLabel);
                else if (mealType == 30468)
                    series = store.getSeries(afterDinnerLabel);
                else if (mealType == 30472)
                    series = store.getSeries(midnightSnacksLabel);

                if (series != null)
                    addPoints(series.points, timeString, glucoseValue);

                addPoints(mixedSeries.points, timeString, glucoseValue);
            }
            while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        chartLayout = (FrameLayout) getRootView().findViewById(R.id.chart_layout);
        chartView = store.createView(activity, glucoseUnit);
        // With no readings, or a view of another type, the current time and the Y scale are left
        // at the view's own defaults.
        if (!mixedSeries.points.isEmpty() && chartView instanceof GlucoseChartView) {
            ((GlucoseChartView) chartView).setCurrentTime(mixedSeries.points.last().time);
            long maxY = ((GlucoseChartView) chartView).getMaxValue();
            // A maximum above 200 sets the scale to 300: a maximum of 250 gives 300, while a
            // maximum of 180 keeps a scale of 180.
            if (maxY > 200)
                maxY = 300;
            ((GlucoseChartView) chartView).setYaxisScale((int) maxY);
        }

        chartLayout.setVisibility(View.VISIBLE);
        // Clearing first means each updateChart call replaces the previous chart instead of
        // stacking another view.
        chartLayout.removeAllViews();
        chartLayout.addView(chartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void clearSeries(ArrayList<GlucoseChartView.ChartSeries> series) {
        for (GlucoseChartView.ChartSeries serie : series) {
            serie.points.clear();
        }
    }

    /**
     * The factory calls this with the selection title, the shown value per series label, and any
     * values attached to the selection.
     */
    GlucoseChartView.ChartListener graphListener = new GlucoseChartView.ChartListener() {
        @Override
        public void onPointsChanged(final String title, final Map<String, Long> points, final ArrayList<Long> attached) {
            // The callback may not arrive on the main thread, and Android views may only be
            // changed there, so all updates are posted to it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dateLabel != null)
                        dateLabel.setText(title);

                    // hide values first
                    for (TextView valueLine : valueLines)
                        valueLine.setText("");

                    // When attached values exist, up to four of them fill the lines, all labelled
                    // and coloured like the first series key in points.
                    if (attached.size() > 0) {
                        Log.i("HistoryGraphPage", "points.keySet().size() = " + points.keySet().size());
                        String title = points.keySet().iterator().next();
                        GlucoseChartView.ChartSeries series = store.getSeries(title);
                        int len = Math.min(4, attached.size());
                        for (int i = 0; i < len; i++) {
                            valueLines[i].setText(title + ": " + formatGlucose(attached.get(i)));
                            valueLines[i].setTextColor(series.color);
                        }

                    } else {
                        Long value;
                        String text;
                        value = points.get(beforeBreakfastLabel);
                        if (value != null) {
                            text = formatGlucose(value);
                            valueLines[0].setText(beforeBreakfastLabel + ": " + text);
                            valueLines[0].setTextColor(store.getSeries(beforeBreakfastLabel).color);
                        }

                        value = points.get(afterBreakfastLabel);
                        if (value != null) {
                            text = formatGlucose(value);
                            valueLines[0].setText(afterBreakfastLabel + ": " + text);
                            valueLines[0].setTextColor(store.getSeries(afterBreakfastLabel).color);
                        }
                        value = points.get(beforeLunchLabel);
                        if (value != null) {
                            text = formatGlucose(value);
                            valueLines[1].setText(beforeLunchLabel + ": " + text);
                            valueLines[1].setTextColor(store.getSeries(beforeLunchLabel).color);
                        }
                        value = points.get(afterLunchLabel);
                        if (value != null) {
                            text = formatGlucose(value);
                            valueLines[1].setText(afterLunchLabel + ": " + text);
                            valueLines[1].setTextColor(store.getSeries(afterLunchLabel).color);
                        }
                        value = points.get(beforeDinnerLabel);
                        if (value != null) {
                            text = formatGlucose(value);
                            valueLines[2].setText(beforeDinnerLabel + ": " + text);
                            valueLines[2].setTextColor(store.getSeries(beforeDinnerLabel).color);
                        }
                        value = points.get(afterDinnerLabel);
                        if (value != null) {
                            text = formatGlucose(value);
                            valueLines[2].setText(afterDinnerLabel + ": " + text);
                            valueLines[2].setTextColor(store.getSeries(afterDinnerLabel).color);
                        }
                        value = points.get(midnightSnacksLabel);
                        if (value != null) {
                            text = formatGlucose(value);
                            valueLines[3].setText(midnightSnacksLabel + ": " + text);
                            valueLines[3].setTextColor(store.getSeries(midnightSnacksLabel).color);
                        }

                        value = points.get(mixedMealLabel);
                        if (value != null) {
                            text = formatGlucose(value);
                            valueLines[0].setText(mixedMealLabel + ": " + text);
                            valueLines[0].setTextColor(store.getSeries(mixedMealLabel).color);
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onResume() {

    }

    @Override
    public void onClose() {

    }

    public void bindViews() {
        View backView = getRootView().findViewById(R.id.btnBack);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        beforeMealButton = (ImageView) getRootView().findViewById(R.id.btn_before_meal);
        afterMealButton = (ImageView) getRootView().findViewById(R.id.btn_after_meal);
        mixedMealButton = (ImageView) getRootView().findViewById(R.id.btn_mixed_meal);
        beforeMealButton.setOnClickListener(this);
        afterMealButton.setOnClickListener(this);
        mixedMealButton.setOnClickListener(this);

        initSeries();
    }

    /**
     * Labels come from string resources, and the same strings are the keys for store.getSeries in
     * updateChart and graphListener.
     */
    void initSeries() {
        beforeBreakfastLabel = activity.getString(R.string.str_before_breakfast);
        afterBreakfastLabel = activity.getString(R.string.str_after_breakfast);
        beforeLunchLabel = activity.getString(R.string.str_before_lunch);
        afterLunchLabel = activity.getString(R.string.str_after_lunch);
        beforeDinnerLabel = activity.getString(R.string.str_before_dinner);
        afterDinnerLabel = activity.getString(R.string.str_after_dinner);
        midnightSnacksLabel = activity.getString(R.string.str_midnight_snacks);
        mixedMealLabel = activity.getString(R.string.str_mixed_meal);

        store = new GraphViewFactory();
        store.setPointsChangedListener(graphListener);

        GlucoseChartView.ChartSeries series = store.getOrCreateSeries(beforeBreakfastLabel);
        // Each meal's before and after series share one colour, and the midnight-snack series and
        // the mixed series share another.
        series.color = 0xFF00742B;
        beforeSeries.add(series);

        series = store.getOrCreateSeries(beforeLunchLabel);
        series.color = 0xFFDF358D;
        beforeSeries.add(series);

        series = store.getOrCreateSeries(beforeDinnerLabel);
        series.color = 0xFF2C4DA0;
        beforeSeries.add(series);

        series = store.getOrCreateSeries(afterBreakfastLabel);
        series.color = 0xFF00742B;
        afterSeries.add(series);

        series = store.getOrCreateSeries(afterLunchLabel);
        series.color = 0xFFDF358D;
        afterSeries.add(series);

        series = store.getOrCreateSeries(afterDinnerLabel);
        series.color = 0xFF2C4DA0;
        afterSeries.add(series);

        // Midnight snacks belong to the after set, so the after-meal button shows them and the
        // before-meal button hides them.
        series = store.getOrCreateSeries(midnightSnacksLabel);
        series.color = 0xFF6828C9;
        afterSeries.add(series);

        series = store.getOrCreateSeries(mixedMealLabel);
        series.color = 0xFF6828C9;

        this.mixedSeries = series;

        // Only the mixed series starts enabled, which matches the button state that
        // refreshThresholds sets right after.
        for (GlucoseChartView.ChartSeries cs : beforeSeries)
            cs.enabled = false;
        for (GlucoseChartView.ChartSeries cs : afterSeries)
            cs.enabled = false;
        mixedSeries.enabled = true;
    }

    /**
     * Switches to the mixed view: highlights only the mixed button, enables only mixedSeries, and
     * sets thresholds that cover both meal bands.
     */
    public void refreshThresholds() {
        final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(PbgmActivity.sCurveParams);
        beforeMealButton.getDrawable().setColorFilter(null);
        afterMealButton.getDrawable().setColorFilter(null);
        mixedMealButton.getDrawable().setColorFilter(colorFilter);

        for (GlucoseChartView.ChartSeries cs : beforeSeries)
            cs.enabled = false;
        for (GlucoseChartView.ChartSeries cs : afterSeries)
            cs.enabled = false;
        mixedSeries.enabled = true;

        // With the defaults, upper = max(130, 180) = 180 and lower = min(70, 90) = 70, the widest
        // band of the two.
        int upper = Math.max(preferences.getInt("pref_glucose_before_meal_high", 130), preferences.getInt("pref_glucose_after_meal_high", 180));
        int lower = Math.min(preferences.getInt("pref_glucose_before_meal_low", 70), preferences.getInt("pref_glucose_after_meal_low", 90));

        if (chartView instanceof GlucoseChartView)
            ((GlucoseChartView) chartView).setThresholds(upper, lower);
        // chartView is set only by updateChart, so this must not run before the first updateChart
        // call.
        chartView.postInvalidate();
    }

    @Override
    public void onClick(View view) {
        // The clicked button gets the filter built from PbgmActivity.sCurveParams, and the other
        // two have their filters cleared, so only one button is marked at a time.
        if (view.equals(beforeMealButton)) {
            final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(PbgmActivity.sCurveParams);
            beforeMealButton.getDrawable().setColorFilter(colorFilter);
            afterMealButton.getDrawable().setColorFilter(null);
            mixedMealButton.getDrawable().setColorFilter(null);

            for (GlucoseChartView.ChartSeries cs : beforeSeries)
                cs.enabled = true;
            for (GlucoseChartView.ChartSeries cs : afterSeries)
                cs.enabled = false;
            mixedSeries.enabled = false;

            // The before-meal band alone is used, 130 over 70 by default.
            int upper = preferences.getInt("pref_glucose_before_meal_high", 130);
            int lower = preferences.getInt("pref_glucose_before_meal_low", 70);

            if (chartView instanceof GlucoseChartView)
                ((GlucoseChartView) chartView).setThresholds(upper, lower);

            chartView.postInvalidate();
        } else if (view.equals(afterMealButton)) {
            final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(PbgmActivity.sCurveParams);

            beforeMealButton.getDrawable().setColorFilter(null);
            afterMealButton.getDrawable().setColorFilter(colorFilter);
            mixedMealButton.getDrawable().setColorFilter(null);

            for (GlucoseChartView.ChartSeries cs : beforeSeries)
                cs.enabled = false;
            for (GlucoseChartView.ChartSeries cs : afterSeries)
                cs.enabled = true;
            mixedSeries.enabled = false;

            // The after-meal band alone is used, 180 over 90 by default.
            int upper = preferences.getInt("pref_glucose_after_meal_high", 180);
            int lower = preferences.getInt("pref_glucose_after_meal_low", 90);

            if (chartView instanceof GlucoseChartView)
                ((GlucoseChartView) chartView).setThresholds(upper, lower);

            chartView.postInvalidate();
        } else if (view.equals(mixedMealButton)) {

            // The mixed button reuses refreshThresholds, which also serves the initial state set
            // in the constructor.
            refreshThresholds();
        }
    }
}
