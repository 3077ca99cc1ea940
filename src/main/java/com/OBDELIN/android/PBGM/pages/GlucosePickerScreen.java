/*
 * Shows one NumberPicker of glucose values inside bounds chosen by Range, and reports every change
 * to a ValueListener as an integer. setup builds the displayed strings: one per integer in mg/dL,
 * otherwise one per distinct formatted AppUtils.unitsToFloat result. selectedValue maps the picker
 * index back to an integer and clamps it to the bounds. onClose removes the picker that setup
 * added.
 */
package com.OBDELIN.android.PBGM.pages;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppUtils;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM2.R;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;

/**
 * Screen used to pick high and low values of glucose thresholds (before meal, after meal).
 */

public class GlucosePickerScreen extends BasePage implements NumberPicker.OnValueChangeListener {
	
	private ValueListener listener;
	
	private NumberPicker picker;
	private TextView valueView;
	private TextView unitView;

	/**
	 * These are only starting values; setup always overwrites both from the Range.
	 */
	private int maxValue = 130;
	private int minValue = 70;
	
	String unit;

	/**
	 * The picker's index is an index into this list, so the two must stay in step.
	 */
	private ArrayList<String> displayedValues = new ArrayList<String>();
	
	/**
	 * high selects bounds 71 to 210 and low selects 40 to 100 in setup.
	 */
	public static enum Range {
		high,
		low
	}
	
	public interface ValueListener {
		public void onValueSelected(int value);
	}
	
	public GlucosePickerScreen(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position,
			int returnPosition, int initialValue, Range range, ValueListener valueListener) {
		super(activity, pager, position, returnPosition);
		listener = valueListener;
		setup(initialValue, range);

	}
	private int selectedValue() {
		int value;
		
		if (unit.equals("mgdl")) {
			// In mg/dL each index is one unit above minValue. For example, index 30 in the low
			// range gives 40 + 30 = 70.
			value = picker.getValue() + minValue;
		} else {
			// Read back with the formatter's locale, which may use a decimal comma.
			float selectedValueFloat = NumberFormat.getInstance().parse(displayedValues.get(picker.getValue()), new ParsePosition(0)).floatValue();
			// AppUtils.floatToUnits turns the parsed display number back into the integer stored
			// elsewhere.
			value = AppUtils.floatToUnits(selectedValueFloat);
		}
		
		
		// Clamping keeps the reported value inside the range's bounds.
		if (value > maxValue)
			value = maxValue;
		
		if (value < minValue)
			value = minValue;
		
		return value;
	}
	
	public void setup(int initialValue, Range range) {
		
		View backBtn = getRootView().findViewById(R.id.btnBack);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		}
		
		LinearLayout pickerHolder = (LinearLayout) getRootView().findViewById(R.id.pickersLayout);
		
		// A new picker is built on each setup and added to the holder; onClose takes it out again.
		picker = new NumberPicker(activity);
		
		pickerHolder.addView(picker);
		
		valueView = (TextView) getRootView().findViewById(R.id.valueDisplay);
		unitView = (TextView) getRootView().findViewById(R.id.unitDisplay);
		
		picker.setOnValueChangedListener(this);
		
		if (range.equals(Range.high)) {
			maxValue = 210;
			minValue = 71;
		}
		else {
			maxValue = 100;
			minValue = 40;
		}
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		unit = p.getString("pref_glucose_unit", "mgdl");
		
		NumberFormat f = NumberFormat.getInstance();
		
		f.setMaximumFractionDigits(1); //set maximum number of digits after comma
		f.setMinimumFractionDigits(1); //set minimum number of digits after comma
		
		displayedValues.clear(); //clear in case they were filled before
		// Only consecutive duplicates are skipped. The loop runs in ascending order, so equal
		// formatted strings arrive next to each other.
		String previousValue = ""; //used to check if display value was already added
		for (int index = minValue; index <= maxValue; index++) {
			if (unit.equals("mgdl")) {
				displayedValues.add(Integer.toString(index));
			}
			else {
				String toAdd = f.format(AppUtils.unitsToFloat(index));
				if (!toAdd.equals(previousValue))
					displayedValues.add(toAdd);
				previousValue = toAdd;
			}
		}
		
		String values[] = new String[displayedValues.size()]; 
		values = displayedValues.toArray(values);
		
		picker.setMinValue(0);
		picker.setValue(1);
		// The highest index is the last entry of the display list, which in other units can be
		// shorter than maxValue - minValue + 1.
		picker.setMaxValue(values.length -1);
		picker.setDisplayedValues(values);
		
		unitView.setText(unit);
		
		if (unit.equals("mgdl")) {
			valueView.setText(Integer.toString(initialValue));
			// For example, 130 in the high range gives index 130 - 71 = 59.
			picker.setValue(initialValue - minValue);
		}
		else {
			String floatString = f.format(AppUtils.unitsToFloat(initialValue));
			valueView.setText(floatString);
			// In other units the index is found by matching the formatted initial value against
			// the display list.
			picker.setValue(displayedValues.indexOf(floatString));
		}
	
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onClose() {
		if (picker != null) {
			LinearLayout pickerHolder = (LinearLayout) getRootView().findViewById(R.id.pickersLayout);
			pickerHolder.removeView(picker);
		}
	}
	
	
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Reads the index from the field rather than the callback's arguments; both refer to the
		// same picker added in setup.
		valueView.setText(displayedValues.get(this.picker.getValue()));
		
		// listener must be non-null, since every value change calls it.
		listener.onValueSelected(selectedValue());
	}
	
	

}
