/*
 * Keeps named chart series in insertion order plus one listener, and builds a fresh glucose chart
 * from them on each createView call.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.view.View;

import com.OBDELIN.android.PBGM.ui.GlucoseChartView;

import java.util.LinkedHashMap;

public class GraphViewFactory {
	
	LinkedHashMap<String, GlucoseChartView.ChartSeries> seriesByName = new LinkedHashMap<String, GlucoseChartView.ChartSeries>();
	GlucoseChartView.ChartListener pointsChangedListener;

	public View createView(Context ctx, String unit) {

		GlucoseChartView chart = new GlucoseChartView(ctx);
		
		// Only the exact string "mgdl" selects that unit. Any other value, including a differently
		// cased one, selects mmoll, and a null unit throws.
		if(unit.equals("mgdl")) {
			chart.setType(GlucoseChartView.GlucoseUnit.mgdl);
		}
		else {
			chart.setType(GlucoseChartView.GlucoseUnit.mmoll);
		}

		
		chart.setPointsChangedListener(pointsChangedListener);
		
        // The same series objects are attached to every chart built. Series added later are not
        // pushed to charts already built, and neither is a listener set later.
        for(String name  : seriesByName.keySet())
        	chart.addSeries(name, seriesByName.get(name));
		chart.refresh();
		
		return chart;
	}
	
	public GlucoseChartView.ChartSeries getOrCreateSeries(String name)
	{
		GlucoseChartView.ChartSeries s = getSeries(name);
		
		if(s == null)
		{
			s = new GlucoseChartView.ChartSeries();
			seriesByName.put(name, s);
		}
		
		return s;
	}
	
	public void setPointsChangedListener(GlucoseChartView.ChartListener listener)
	{
		pointsChangedListener = listener;
	}
	
	public GlucoseChartView.ChartSeries getSeries(String name)
	{
		return seriesByName.get(name);
	}
}
