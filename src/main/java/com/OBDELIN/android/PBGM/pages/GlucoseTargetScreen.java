/*
 * Edits four glucose thresholds, low and high for before and after a meal. They are held as
 * integers in the values map keyed by their field, shown in the chosen unit, drawn in two
 * GlucoseAlertView previews and stored in shared preferences. Below Honeycomb, typed text is
 * checked by validateInput on Done or Enter. From Honeycomb on, touching a field opens a
 * GlucosePickerScreen whose listener calls applyStep. applyStep keeps each low below its high,
 * then refreshes the previews and saves. initViews fills the map, and the other methods read it.
 */
package com.OBDELIN.android.PBGM.pages;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppUtils;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.ui.GlucoseAlertView;
import com.OBDELIN.android.PBGM2.R;

import java.util.HashMap;

/**
 * Screen used for setting low and high values of glucose thresholds. 
 * Can set thresholds for before and after meal.
 * Has a real-time preview of the effects of settings
 */

public class GlucoseTargetScreen extends BasePage implements View.OnKeyListener, View.OnTouchListener, TextView.OnEditorActionListener {

	private GlucoseAlertView alertBefore, alertAfter;
	SharedPreferences prefs;
	/**
	 * The map holds the values the previews and preferences use; the field text only displays
	 * them.
	 */
	private HashMap<EditText,Integer> values = new HashMap<EditText, Integer>();
	private String unit;
	private EditText beforeLowField, beforeHighField;
	private EditText afterLowField, afterHighField;

	public GlucoseTargetScreen(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position,
			int returnPosition) {
		super(activity, pager, position, returnPosition);

		initViews();

	}
	
	/**
	 * Produces the same text initViews and applyStep write for a stored value in the current unit.
	 */
	private String formatValue(int value) {
		if (unit.equals("mgdl"))
			return Integer.toString(value);
		return Float.toString(AppUtils.unitsToFloat(value));
	}
	
	/**
	 * Runs on the UI thread through runOnUiThread. Raising a low to or past its high pushes the
	 * high to value + 1; lowering a high to or below its low pushes the low to value - 1. For
	 * example, before-meal low 130 against high 130 makes the high 131.
	 */
	private void applyStep(final int viewId, final int value) {
		
		activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	EditText view = (EditText) getRootView().findViewById(viewId);
	        	
	        	if (view.equals(beforeLowField)) {
	        		if (values.get(beforeHighField) <= value) {
	        			beforeHighField.setText(formatValue(value + 1));
	        			values.put(beforeHighField, value + 1);
	        		}
	        	}
	        	else if (view.equals(beforeHighField)) {
	        		if (values.get(beforeLowField) >= value) {
	        			beforeLowField.setText(formatValue(value - 1));
	        			values.put(beforeLowField, value - 1);
	        		}
	        	}
	        	else if (view.equals(afterLowField)) {
	        		if (values.get(afterHighField) <= value) {
	        			afterHighField.setText(formatValue(value + 1));
	        			values.put(afterHighField, value + 1);
	        		}
	        	}
	        	else if (view.equals(afterHighField)) {
	        		if (values.get(afterLowField) >= value) {
	        			afterLowField.setText(formatValue(value - 1));
	        			values.put(afterLowField, value - 1);
	        		}
	        	}
	        	
	        	// Writes the same text formatValue would produce.
	        	if (unit.equals("mgdl"))
	        		view.setText(Integer.toString(value));
	        	else
	        		view.setText(Float.toString(AppUtils.unitsToFloat(value)));
	        	
	        	// Stored after any neighbour adjustment, so previews and preferences see both
	        	// bounds together.
	        	values.put(view,value);
	        	refreshAlerts();
				// Saving on every step keeps the stored thresholds current without waiting for
				// onClose.
				savePrefs();
	        }
	    });
		
	}

	/**
	 * This checks typed text against the range for its field. Out-of-range input, and text that is
	 * empty or not a number, restores the previous text and leaves the map unchanged.
	 */
	private void validateInput(TextView view) {
		int value;
		
		try {
			if (unit.equals("mgdl")) {
	    		value = Integer.parseInt(view.getText().toString());
	    	}
	    	else
	    		value = AppUtils.floatToUnits(Float.parseFloat(view.getText().toString()));
		} catch (NumberFormatException e) {
			value = 0;	// outside both ranges
		}
		
		boolean valid = true;
		boolean isLow;
		
		// Any field other than the two low fields is checked against the high range.
		isLow = view.equals(afterLowField) || view.equals(beforeLowField);
		
		if (isLow) { //valid values for low range : 40 - 100
			if (value < 40 || value > 100) {
				valid = false;
			}
		}
		else if (value < 71 || value > 210) {	//valid values for high range : 71 - 210	
			valid = false;
		}
		
		if (!valid) {
			
			// The map entry from initViews is always present here, so unboxing the old value does
			// not hit a missing key.
			int oldValue = values.get(view); //recover previous value
			
			if (unit.equals("mgdl")) {
	    		view.setText(Integer.toString(oldValue));
	    	}
	    	else {
	    		view.setText(Float.toString(AppUtils.unitsToFloat(oldValue)));
	    	}
		}
		else {
			// The map is keyed by EditText, and each field wired to this method is one.
			values.put((EditText)view, value);
		}
	}

	@Override
	public void onResume() {
		refreshAlerts();
	}

	@Override
	public void onClose() {
		// Writes the current map to preferences when the page closes.
		savePrefs();
	}


	public void initViews() {
		View backBtn = getRootView().findViewById(R.id.btnBack);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		}
		
		prefs = activity.getPrefs();

		beforeLowField = (EditText) getRootView().findViewById(R.id.beforeGlucoseStart);
		beforeHighField = (EditText) getRootView().findViewById(R.id.beforeGlucoseEnd);
		afterLowField = (EditText) getRootView().findViewById(R.id.afterGlucoseStart);
		afterHighField = (EditText) getRootView().findViewById(R.id.afterGlucoseEnd);
		
		alertBefore = (GlucoseAlertView) getRootView().findViewById(R.id.glucoseAlertBefore);
		alertAfter = (GlucoseAlertView) getRootView().findViewById(R.id.glucoseAlertAfter);

		
		// Defaults of 70, 130, 90 and 180 apply only when no value has been saved under these
		// keys.
		values.put(beforeLowField, prefs.getInt("pref_glucose_before_meal_low", 70));
		values.put(beforeHighField, prefs.getInt("pref_glucose_before_meal_high", 130));
		values.put(afterLowField, prefs.getInt("pref_glucose_after_meal_low", 90));
		values.put(afterHighField, prefs.getInt("pref_glucose_after_meal_high", 180));

		TextView beforeLabel = (TextView) getRootView().findViewById(R.id.unit1);
		TextView afterLabel = (TextView) getRootView().findViewById(R.id.unit2);

		unit = prefs.getString("pref_glucose_unit", "mgdl");

		// The fields, alert views and unit labels are all set from the same unit string, so they
		// agree.
		if (unit.equals("mgdl")) {
			beforeLowField.setText(Integer.toString(values.get(beforeLowField)));
			beforeHighField.setText(Integer.toString(values.get(beforeHighField)));
			afterLowField.setText(Integer.toString(values.get(afterLowField)));
			afterHighField.setText(Integer.toString(values.get(afterHighField)));
			
			alertBefore.setType(GlucoseAlertView.GlucoseUnit.mgdl);
			alertAfter.setType(GlucoseAlertView.GlucoseUnit.mgdl);
			
			beforeLabel.setText(R.string.str_unit_mgdl);
			afterLabel.setText(R.string.str_unit_mgdl);
		} else {
			beforeLowField.setText(Float.toString(AppUtils.unitsToFloat(values.get(beforeLowField))));
			beforeHighField.setText(Float.toString(AppUtils.unitsToFloat(values.get(beforeHighField))));
			afterLowField.setText(Float.toString(AppUtils.unitsToFloat(values.get(afterLowField))));
			afterHighField.setText(Float.toString(AppUtils.unitsToFloat(values.get(afterHighField))));
			
			alertBefore.setType(GlucoseAlertView.GlucoseUnit.mmoll);
			alertAfter.setType(GlucoseAlertView.GlucoseUnit.mmoll);
			
			beforeLabel.setText(R.string.str_unit_mmoll);
			afterLabel.setText(R.string.str_unit_mmoll);
		}

		refreshAlerts();

		// Below Honeycomb, values come only from typed text. From Honeycomb on, a touch opens the
		// picker instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { //use old listeners in the case API version is lower than HONEYCOMB
			beforeLowField.setOnEditorActionListener(this);
			beforeHighField.setOnEditorActionListener(this);
			afterLowField.setOnEditorActionListener(this);
			afterHighField.setOnEditorActionListener(this);
			
			beforeLowField.setOnKeyListener(this);
			beforeHighField.setOnKeyListener(this);
			afterLowField.setOnKeyListener(this);
			afterHighField.setOnKeyListener(this);
		} else { //HONEYCOMB and above, use onTouchListener to show the picker screen for the corresponding TextView 
			beforeLowField.setOnTouchListener(this);
			beforeHighField.setOnTouchListener(this);
			afterLowField.setOnTouchListener(this);
			afterHighField.setOnTouchListener(this);
		}

	}


	public void savePrefs() {
		SharedPreferences.Editor edit = prefs.edit();

		edit.putInt("pref_glucose_before_meal_low", values.get(beforeLowField));
		edit.putInt("pref_glucose_before_meal_high", values.get(beforeHighField));
		edit.putInt("pref_glucose_after_meal_low", values.get(afterLowField));
		edit.putInt("pref_glucose_after_meal_high", values.get(afterHighField));
		

		// commit writes the four values at once and blocks until they are stored.
		edit.commit();
	}

	public void refreshAlerts() {
		// postInvalidate asks each preview to redraw after its thresholds change.
		alertBefore.setThresholds(values.get(beforeLowField), values.get(beforeHighField));
		alertBefore.postInvalidate();
		alertAfter.setThresholds(values.get(afterLowField), values.get(afterHighField));
		alertAfter.postInvalidate();
		
		
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			validateInput(v);
			refreshAlerts();
		}
		// Returning false leaves the editor's own handling of the action in place.
		return false;
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		TextView textView = (TextView) v;
		
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			validateInput(textView);
			refreshAlerts();
		}
		
		// Returning false lets the key event continue on to the field.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean toret = false;
		
		// Acting only on ACTION_DOWN means one touch opens one picker, not one per move or lift
		// event.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			GlucosePickerScreen.Range r;
			
			boolean isLow = v.equals(beforeLowField) || v.equals(afterLowField); 
			if (isLow)
				r = GlucosePickerScreen.Range.low;
			else
				r = GlucosePickerScreen.Range.high;
			
			final int viewId = v.getId();
			
			// The picker page uses pager position 8 and returns to the page showing now. It starts
			// from this field's stored integer.
			new GlucosePickerScreen(activity, pager, 8, pager.getCurrentItem(),
					values.get(v), r, 
						new GlucosePickerScreen.ValueListener() {

				@Override
				public void onValueSelected(int value) {
					applyStep(viewId, value);
					
				}
				
			});
			
			// Returning true consumes the touch, so the field's own touch handling does not run.
			toret = true;
		}
		
		return toret;
	}
	
}
