/*
 * Edits seven daily meal-time boundaries, stored in default SharedPreferences as minutes after
 * midnight under keys pref_schedule_a to pref_schedule_g. Setup binds seven slot images and maps
 * each one to a MealSlot holding its start and end keys and its neighbouring limit keys.
 * applySchedule then draws the seven values on the ScheduleView. A tap opens a TimeRangePage for
 * that slot, and onResume reads the preferences again so edits show on return. setupViews must run
 * before applySchedule, because it sets prefs and scheduleView.
 */
package com.OBDELIN.android.PBGM.pages;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.ui.ScheduleView;
import com.OBDELIN.android.PBGM2.R;

import java.util.HashMap;

public class MealSchedulePage extends BasePage implements OnClickListener {

	private ImageView beforeBreakfastView;
	private ImageView afterBreakfastView;
	private ImageView beforeLunchView;
	private ImageView afterLunchView;
	private ImageView beforeDinnerView;
	private ImageView afterDinnerView;
	private ImageView midnightSnacksView;
	
	private ScheduleView scheduleView;
	
	//A meal slot with its title and the preference keys of the
	//slot's start, its end, the previous slot and the slot after the next
	class MealSlot {
		/**
		 * For before-breakfast the keys are start a and end b (defaults 300 and 420, 05:00 to
		 * 07:00), with limits g (1320, 22:00) and c (660, 11:00); the sequence wraps, so midnight
		 * snacks run g to a with limits f and b.
		 */
		String startKey;
		String endKey;
		String startLimitKey;
		String endLimitKey;
		String title;
		MealSlot(String title, String startKey, String endKey, String startLimitKey, String endLimitKey) {
			this.title = title;
			this.startKey = startKey;
			this.endKey = endKey;
			this.startLimitKey = startLimitKey;
			this.endLimitKey = endLimitKey;
		}
	}
	
	/**
	 * Keyed by the view instance, so onClick finds the slot straight from the tapped view.
	 */
	HashMap<ImageView, MealSlot> slotsByView = new HashMap<ImageView, MealSlot>();
	
	SharedPreferences prefs;

	public MealSchedulePage(PbgmActivity act, android.support.v4.view.ViewPager pager, int position,
			int returnPosition) {
		super(act, pager, position, returnPosition);
		this.setupViews();
		applySchedule();
	}
	
	//schedule times are in minutes after midnight
	private void applySchedule() {
		// Defaults apply only when a key is absent, e.g. 5*60 = 300 is 05:00 and 22*60 = 1320 is
		// 22:00; the values passed in are a to g in that order.
		int a = prefs.getInt("pref_schedule_a", 5*60);
		int b = prefs.getInt("pref_schedule_b", 7*60);
		int c = prefs.getInt("pref_schedule_c", 11*60);
		int d = prefs.getInt("pref_schedule_d", 13*60);
		int e = prefs.getInt("pref_schedule_e", 17*60);
		int f = prefs.getInt("pref_schedule_f", 19*60);
		int g = prefs.getInt("pref_schedule_g", 22*60);
		scheduleView.setSchedule(a, b, c, d, e, f, g);
	}

	@Override
	public void onResume() {
		applySchedule();
	}

	@Override
	public void onClose() {

	}
	
	public void setupViews() {
		// Set here rather than in a field initializer, because activity is only assigned by the
		// superclass constructor.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		View backButton = getRootView().findViewById(R.id.btnBack);
		if(backButton != null) {
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		}
		beforeBreakfastView = (ImageView)getRootView().findViewById(R.id.before_breakfast);
		afterBreakfastView = (ImageView)getRootView().findViewById(R.id.after_breakfast);
		beforeLunchView = (ImageView)getRootView().findViewById(R.id.before_lunch);
		afterLunchView = (ImageView)getRootView().findViewById(R.id.after_lunch);
		beforeDinnerView = (ImageView)getRootView().findViewById(R.id.before_dinner);
		afterDinnerView = (ImageView)getRootView().findViewById(R.id.after_dinner);
		midnightSnacksView = (ImageView)getRootView().findViewById(R.id.midnight_snacks);
		
		slotsByView.put(beforeBreakfastView, new MealSlot(activity.getString(R.string.str_before_breakfast),
				"pref_schedule_a", "pref_schedule_b", "pref_schedule_g", "pref_schedule_c"));
		slotsByView.put(afterBreakfastView, new MealSlot(activity.getString(R.string.str_after_breakfast),
				"pref_schedule_b", "pref_schedule_c", "pref_schedule_a", "pref_schedule_d"));
		slotsByView.put(beforeLunchView, new MealSlot(activity.getString(R.string.str_before_lunch), 
				"pref_schedule_c", "pref_schedule_d", "pref_schedule_b", "pref_schedule_e"));
		slotsByView.put(afterLunchView, new MealSlot(activity.getString(R.string.str_after_lunch), 
				"pref_schedule_d", "pref_schedule_e", "pref_schedule_c", "pref_schedule_f"));
		slotsByView.put(beforeDinnerView, new MealSlot(activity.getString(R.string.str_before_dinner), 
				"pref_schedule_e", "pref_schedule_f", "pref_schedule_d", "pref_schedule_g"));
		slotsByView.put(afterDinnerView, new MealSlot(activity.getString(R.string.str_after_dinner), 
				"pref_schedule_f", "pref_schedule_g", "pref_schedule_e", "pref_schedule_a"));
		slotsByView.put(midnightSnacksView, new MealSlot(activity.getString(R.string.str_midnight_snacks), 
				"pref_schedule_g", "pref_schedule_a", "pref_schedule_f", "pref_schedule_b"));

		beforeBreakfastView.setOnClickListener(this);
		afterBreakfastView.setOnClickListener(this);
		beforeLunchView.setOnClickListener(this);
		afterLunchView.setOnClickListener(this);
		beforeDinnerView.setOnClickListener(this);
		afterDinnerView.setOnClickListener(this);
		midnightSnacksView.setOnClickListener(this);
		
		// applySchedule draws into this view, so it must be found before the first applySchedule
		// call.
		scheduleView = (ScheduleView)getRootView().findViewById(R.id.scheduleView);
	}

	@Override
	public void onClick(View v) {
		// Building the page is enough to show it, since the BasePage constructor moves the pager
		// and pushes it. The return position is the slot currently shown, so back brings the user
		// here and onResume redraws the schedule.
		new TimeRangePage(activity, pager, 10, pager.getCurrentItem(), slotsByView.get(v));
	}

}
