/*
 * Lets the user pick a diabetes type from six text options and stores the choice in the default
 * SharedPreferences. Each option view maps to a string resource id. The stored value is that id,
 * not the text. At start-up the stored id is turned back into text for the current-type label, and
 * an id that fails to resolve falls back to the "none" string.
 */
package com.OBDELIN.android.PBGM.pages;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM2.R;

import java.util.HashMap;

public class DiabetesTypePage extends BasePage
	implements View.OnClickListener
{	
	public DiabetesTypePage(PbgmActivity activity,
			ViewPager pager, int position, int returnPosition)
	{
		super(activity, pager, position, returnPosition);
		initViews();
	}
	
	public void initViews() {
		View viewBack = getRootView().findViewById(R.id.btnBack);
		if (viewBack != null) {
			viewBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goBack();
				}
			});
		}
		
		// Uses the default SharedPreferences, not activity.getPrefs(), so the type is read and
		// written in that store.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		currentTypeView = (TextView) getRootView()
				.findViewById(R.id.textCurrentType);
		TextView v;
		v = (TextView) getRootView().findViewById(R.id.textNone);
		optionViews.put(v, R.string.str_none);
		v = (TextView) getRootView().findViewById(R.id.textTypeOne);
		optionViews.put(v, R.string.str_type_one);
		v = (TextView) getRootView().findViewById(R.id.textTypeTwo);
		optionViews.put(v, R.string.str_type_two);
		v = (TextView) getRootView().findViewById(R.id.textGestDiabetes);
		optionViews.put(v, R.string.str_gestational_diabetes);
		v = (TextView) getRootView().findViewById(R.id.textNonDiabetes);
		optionViews.put(v, R.string.str_non_diabetes);
		v = (TextView) getRootView().findViewById(R.id.textPreDiabetes);
		optionViews.put(v, R.string.str_pre_diabetes);
		
		// Only the six option views get this listener, so onClick can cast to TextView and unbox
		// the map lookup.
		for (View view : optionViews.keySet()) {
			view.setOnClickListener(this);
		}
		
		// Defaults to the "none" resource id when nothing is stored.
		int resId = prefs.getInt("pref_diabetes_type", R.string.str_none);
		Log.i("DiabetesPickerPage", "resId:" + resId);
		String text;
		// getString throws when the stored int is not a string resource; the catch then shows
		// "none" without changing the stored value.
		try {
			text = activity.getString(resId);
		} catch (Exception e) {
			e.printStackTrace();
			text = activity.getString(R.string.str_none);
		}
		currentTypeView.setText(text);
	}
	
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onClose() {
		
	}

	@Override
	public void onClick(View v) {
		TextView textView = (TextView) v;
		int resId = optionViews.get(v);
		// The label shows the tapped view's own text, while the preference stores the mapped
		// resource id that initViews resolves next time.
		currentTypeView.setText(textView.getText());
		
		prefs.edit().putInt("pref_diabetes_type", resId).commit();
	}
	
	private TextView currentTypeView;
	private SharedPreferences prefs;
	private HashMap<View, Integer> optionViews =
		new HashMap<View, Integer>();

}
