/*
 * Shows one month of stored glucose readings as a list. It starts at the current month and moves
 * back or forward one month per button press. The constructor wires the views, reads the unit
 * preference and today's year and month, and then loads that month under a "year.month" title.
 * changeMonth updates shownYear and shownMonth and repeats the same title-and-load steps.
 * loadMonth queries the content provider for rows whose time text starts with that month, turns
 * each row into a HistoryData, and gives the list to a new HistoryAdapter, which formats each
 * value for the chosen unit.
 */
package com.OBDELIN.android.PBGM.pages;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.data.HistoryData;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM2.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen used for accessing recorded glucose values.
 * It is initialized with the current year and month.
 * Navigation to previous/following months is done via the "previous" and "next" month buttons.
 */

public class GlucoseHistoryScreen extends BasePage implements View.OnClickListener {

	private Button nextButton, prevButton;
	private ListView listView;
	private TextView titleView;
	private ContentResolver resolver;
	/**
	 * Shared with every HistoryAdapter this screen creates; loadMonth clears and refills it on
	 * each month change.
	 */
	private ArrayList<HistoryData> records = new ArrayList<HistoryData>();
	private HistoryAdapter adapter;
	/**
	 * The shown pair is the month on screen; the current pair is today's month, read once at
	 * construction. The next button is disabled while they match, so forward navigation stops at
	 * today's month.
	 */
	private int shownYear, currentYear;
	/**
	 * Months here run 1 to 12, unlike the zero-based Calendar constant.
	 */
	private int shownMonth, currentMonth;
	private SharedPreferences prefs;
	private String unit;

	public GlucoseHistoryScreen(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position,
			int returnPosition) {
		super(activity, pager, position, returnPosition);


		// Must run before the lines below, which use nextButton and, through loadMonth, listView.
		initViews();

		final android.support.v4.view.PagerAdapter pagerAdapter = pager.getAdapter();
		
		// Only an adapter of the activity's own PageAdapter type is told this page's position; any
		// other adapter is left untouched.
		if (pagerAdapter instanceof PbgmActivity.PageAdapter) {
			((PbgmActivity.PageAdapter) pagerAdapter).setPendingPage(position);
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Falls back to "mgdl" when no unit is saved; the adapter adds a unit suffix only for
		// "mgdl" and "mmoll".
		unit = prefs.getString("pref_glucose_unit", "mgdl");

		resolver = activity.getContentResolver();

		currentYear = Calendar.getInstance().get(Calendar.YEAR);
		currentMonth = Calendar.getInstance().get(Calendar.MONTH);
		// Calendar.MONTH counts January as 0, so one is added to get 1 to 12.
		currentMonth += 1;

		shownYear = currentYear;
		shownMonth = currentMonth;

		// The shown month was just set to the current month, so on first display this branch
		// disables the next button.
		if (shownYear == currentYear && shownMonth == currentMonth)
			nextButton.setEnabled(false);
		else
			nextButton.setEnabled(true);

		// %02d pads the month, so March becomes "03" after the year and a dot. loadMonth reuses
		// this string as its query key.
		String title = String.format("%d.%02d", shownYear, shownMonth);

		titleView = (TextView) getRootView().findViewById(R.id.textTitle);
		titleView.setText(title);

		loadMonth(title); //initialize ListView with month data

	}

	private void loadMonth(String monthAndYear) {
		records.clear();

		
		// Removing the dot leaves a six-digit year-and-month prefix, and LIKE with a trailing %
		// matches every time value in that month.
		String selection = "time LIKE '" + monthAndYear.replace(".", "") + "%'";
		// Casting the time text to an integer sorts the rows numerically, so the latest reading
		// comes first.
		String sortOrder = "CAST( time AS INTEGER) DESC";
		
		Cursor c = resolver.query(InformationContract.CONTENT_URI, null, selection, null, sortOrder);
		
		// A null or empty cursor leaves records empty, and the list then shows no rows.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			
			do {
				int bloodSugarIndex = c.getColumnIndex("blood_sugar");
				int timeIndex = c.getColumnIndex("time");
				int typeIndex = c.getColumnIndex("type");

				int bloodSugarValue = c.getInt(bloodSugarIndex);
				String timeValue = c.getString(timeIndex);
				int record_type = c.getInt(typeIndex);

				// Time text is read by fixed positions: characters 6-7 give the day, 8-9 the hour
				// and 10-11 the minute. For example, text ending in "151430" gives day "15" and
				// time "14:30".
				String dayValue = timeValue.substring(6,8); //day of month shown in the row
				String timeOfDay = timeValue.substring(8,10) + ":" + timeValue.substring(10,12);
				// Stays null for any code not matched below, and the adapter then leaves the type
				// cell with its layout default.
				String typeValue = null;

				// map the stored measurement type code to its label
				if (record_type == 65281)
					typeValue = activity.getString(R.string.str_before_breakfast);
				else if (record_type == 30465)
					typeValue = activity.getString(R.string.str_after_breakfast);
				else if (record_type == 65282)
					typeValue = activity.getString(R.string.str_before_lunch);
				else if (record_type == 30466)
					typeValue = activity.getString(R.string.str_after_lunch);
				else if (record_type == 65284)
					typeValue = activity.getString(R.string.str_before_dinner);
				else if (record_type == 30468)
					typeValue = activity.getString(R.string.str_after_dinner);
				else if (record_type == 30472)
					typeValue = activity.getString(R.string.str_midnight_snacks);

				// The reading is stored as text, and the adapter parses it back to an integer to
				// choose its label.
				HistoryData data = new HistoryData(dayValue, timeOfDay, bloodSugarValue + "", typeValue);
				records.add(data);
			}
				while (c.moveToNext());
		}

		// Closed after the loop so the provider's cursor is released even when no rows matched.
		if (c != null)
			c.close();

		// Each load builds a new adapter over the refilled list and sets it on the ListView.
		adapter = new HistoryAdapter(activity, records); //create adapter once list is filled with values

		listView.setAdapter(adapter);
	}

	/**
	 * Steps one month with year wrap. Forward from 12 goes to 1 of the next year, and back from 1
	 * goes to 12 of the previous year. Going back has no lower limit.
	 */
	private void changeMonth(boolean goForward) {

		if (goForward) {
			if (shownMonth < 12) {
				shownMonth += 1;
			} else {
				shownMonth = 1;
				shownYear += 1;
			}
		} else {
			if (shownMonth > 1) {
				shownMonth -= 1;
			} else {
				shownMonth = 12;
				shownYear -= 1;
			}
		}

		// Re-enables next on any month other than today's month, including after stepping back
		// from it.
		if (shownYear == currentYear && shownMonth == currentMonth)
			nextButton.setEnabled(false);
		else
			nextButton.setEnabled(true);

		String title = String.format("%d.%02d", shownYear, shownMonth);
		titleView = (TextView) getRootView().findViewById(R.id.textTitle);
		titleView.setText(title);

		loadMonth(title);	
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onClose() {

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
		
		nextButton = (Button) getRootView().findViewById(R.id.btnNextMonth);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeMonth(true);
			}
		});

		prevButton = (Button) getRootView().findViewById(R.id.btnPrevMonth);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(false);
			}
		});


		listView = (ListView) getRootView().findViewById(R.id.listView);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Adapts the records list to rows of day, time, value and type. getCount and getView are the
	 * members that drive what the list shows.
	 */
	private class HistoryAdapter extends BaseAdapter {

		private ArrayList<HistoryData> records;

		private Activity activity;

		public HistoryAdapter(Activity a, ArrayList<HistoryData> d) {
			activity = a;
			records = d;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflating with the parent but without attaching gives the row the parent's layout
			// params; ListView adds the row itself.
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		     View rowView =inflater.inflate(R.layout.row_history, parent, false);
			
		     ContentResolver cr = activity.getContentResolver();
		     
			TextView dayView = (TextView) rowView.findViewById(R.id.txtViewDay);
			String dayValue = records.get(position).getDay();
			
			if (dayValue != null) {
				dayView.setText(dayValue);
			}
			
			TextView timeView = (TextView) rowView.findViewById(R.id.txtViewTime);
			String timeValue = records.get(position).getTime();
			
			if (timeValue != null) {
				timeView.setText(timeValue);
			}
			
			TextView valueView = (TextView) rowView.findViewById(R.id.txtViewValue);
			String bloodSugarValue = records.get(position).getValue();
			
			if (bloodSugarValue != null) {
				// Readings above 600 show "High" and below 20 show "Low". Other readings get the
				// unit suffix. For example, 90 in "mmoll" gives 90/18.0 = 5.0, shown as "5.0
				// mmol/L". Any other unit string leaves the bare number.
				if (Integer.parseInt(bloodSugarValue) > 600.0)
					bloodSugarValue = "High";
				else if (Integer.parseInt(bloodSugarValue) < 20.0)
					bloodSugarValue = "Low";
				else if (unit.equals("mgdl"))
					bloodSugarValue += " mg/dL";
				else if (unit.equals("mmoll"))
					bloodSugarValue = String.format("%.1f",(Float.parseFloat(bloodSugarValue)/18.0)) + " mmol/L";

				valueView.setText(bloodSugarValue);
			}
			
			TextView typeView = (TextView) rowView.findViewById(R.id.txtViewType);
			String typeValue = records.get(position).getType();
			
			if (typeValue != null) {
				typeView.setText(typeValue);
			}

			return rowView;
		}

	}

}
