/*
 * Shows five doctor buttons, each linked to its own contact preference key. The label of each
 * button is filled with the doctor name from that key's stored string. Tapping a button opens a
 * ContactInfoPage for that key, titled with the button's own label text. Names are reloaded on
 * resume, so edits made on the contact page show on return.
 */
package com.OBDELIN.android.PBGM.pages;

import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM2.R;

public class DoctorListPage extends BasePage
	implements View.OnClickListener
{	
	View doctorButton1;
	View doctorButton2;
	View doctorButton3;
	View doctorButton4;
	View doctorButton5;
	
	TextView doctorName1;
	TextView doctorName2;
	TextView doctorName3;
	TextView doctorName4;
	TextView doctorName5;
	
	public DoctorListPage(PbgmActivity activity,
			ViewPager pager, int position, int returnPosition)
	{
		super(activity, pager, position, returnPosition);
		initViews();
		loadDoctorNames();
		PagerAdapter adapter = pager.getAdapter();
		// Passes this page's position to the activity's PageAdapter; other adapter types are left
		// alone.
		if (adapter != null && adapter instanceof PbgmActivity.PageAdapter) {
			((PbgmActivity.PageAdapter)adapter).setPendingPage(position);
		}
	}
	
	private void initViews() {
		View viewBack = getRootView().findViewById(R.id.btnBack);
		if (viewBack != null) {
			viewBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goBack();
				}
			});
		}
		doctorButton1 = getRootView().findViewById(R.id.btnDr1);
		doctorButton2 = getRootView().findViewById(R.id.btnDr2);
		doctorButton3 = getRootView().findViewById(R.id.btnDr3);
		doctorButton4 = getRootView().findViewById(R.id.btnDr4);
		doctorButton5 = getRootView().findViewById(R.id.btnDr5);
		
		doctorButton1.setOnClickListener(this);
		doctorButton2.setOnClickListener(this);
		doctorButton3.setOnClickListener(this);
		doctorButton4.setOnClickListener(this);
		doctorButton5.setOnClickListener(this);
	}
	
	private void loadDoctorNames() {
		doctorName1 = (TextView) getRootView().findViewById(R.id.btnDr1Name);
		doctorName2 = (TextView) getRootView().findViewById(R.id.btnDr2Name);
		doctorName3 = (TextView) getRootView().findViewById(R.id.btnDr3Name);
		doctorName4 = (TextView) getRootView().findViewById(R.id.btnDr4Name);
		doctorName5 = (TextView) getRootView().findViewById(R.id.btnDr5Name);
		
		TextView[] texts = {doctorName1, doctorName2, doctorName3,
				doctorName4, doctorName5};
		SharedPreferences prefs = activity.getPrefs();
		String str;
		String[] strs;
		// prefKeys[i] fills texts[i], so both arrays must keep the same order and length.
		for (int i = 0; i < prefKeys.length; i++) {
			str = prefs.getString(prefKeys[i], "");
			strs = str.split(",@,");
			// Part 1 is the doctor name in the order ContactInfoPage stores. With "City,@,Smith"
			// the label shows "Smith". A string with no second part leaves the label unchanged,
			// including its text from an earlier load.
			if (strs.length > 1) {
				texts[i].setText(strs[1]);
			}
		}
	}
	
	@Override
	public void onResume() {
		loadDoctorNames();
	}

	@Override
	public void onClose() {
		
	}

	@Override
	public void onClick(View v) {
		String prefKey = "";
		if (v.getId() == R.id.btnDr1) {
			prefKey = prefKeys[0];
		} else if (v.getId() == R.id.btnDr2) {
			prefKey = prefKeys[1];
		} else if (v.getId() == R.id.btnDr3) {
			prefKey = prefKeys[2];
		} else if (v.getId() == R.id.btnDr4) {
			prefKey = prefKeys[3];
		} else {
			prefKey = prefKeys[4];
		}
		
		String title = "";
		// Reads the first child of the first child of the clicked view; the inner cast needs that
		// first child to be a ViewGroup.
		if (v instanceof ViewGroup) {
			View child = ((ViewGroup)v).getChildAt(0);
			child = ((ViewGroup)child).getChildAt(0);
			if (child != null && child instanceof TextView) {
				title = ((TextView)child).getText().toString();
			}
		}
		// The current pager item is passed as the return position, so going back from the contact
		// page comes back to this list.
		new ContactInfoPage(activity, pager, 18, pager.getCurrentItem(), prefKey)
			.setBackLabel(title)
			.setTitle(title)
			.updateTitles();
	}
	
	/**
	 * The key order matches btnDr1 to btnDr5 in onClick.
	 */
	String[] prefKeys = {"pref_doctor_1_info",
			"pref_doctor_2_info",
			"pref_doctor_3_info",
			"pref_doctor_4_info",
			"pref_doctor_5_info"};
}
