/*
 * Lets the user pick the glucose unit, mg/dL or mmol/L, stored in the activity's prefs under
 * pref_glucose_unit. Setup binds the two unit icons and a device icon that shows the stored unit.
 * It also makes the page the activity's sleep and strip listener, and onClose clears both. A tap
 * on a unit icon records it as selectedView and calls onSleep(true) directly, which saves the unit
 * and posts the icon change to the UI thread. onSleep(false) shows the mistake image instead.
 * canGoBackFlag controls whether goBack acts.
 */
package com.OBDELIN.android.PBGM.pages;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM2.R;

//The screen where you choose a glucose unit
public class UnitPage extends  BasePage implements OnClickListener, PbgmActivity.StripListener, PbgmActivity.SleepListener{
	
	private ImageView mgdlIcon;
	private ImageView mmollIcon;
	private ImageView deviceIcon;
	
	private boolean canGoBackFlag = true;
	
	private View selectedView;
	
	@Override
	protected boolean canGoBack() {
		return canGoBackFlag;
	}

	public UnitPage(PbgmActivity act, android.support.v4.view.ViewPager pager, int position,
			int returnPosition) {
		super(act, pager, position, returnPosition);
		this.setupViews();
	}

	private void setupViews() {
		View backButton = getRootView().findViewById(R.id.btnBack);
		if(backButton != null) {
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		}
		mgdlIcon = (ImageView)getRootView().findViewById(R.id.unit_mgdl);
		mmollIcon = (ImageView)getRootView().findViewById(R.id.unit_mmoll);
		deviceIcon = (ImageView)getRootView().findViewById(R.id.unit_device);
		mgdlIcon.setOnClickListener(this);
		mmollIcon.setOnClickListener(this);
		canGoBackFlag = true;
		// A stored value other than mgdl or mmoll leaves the device icon as the layout sets it.
		String unit = activity.getPrefs().getString("pref_glucose_unit", "mgdl");
		if(unit.equals("mgdl")) {
			deviceIcon.setImageResource(R.drawable.ic_unit_device_mgdl);
		}
		else if(unit.equals("mmoll")) {
			deviceIcon.setImageResource(R.drawable.ic_unit_device_mmoll);
		}
		activity.setSleepListener(this);
		activity.setStripListener(this);
		showUnitIcons();
	}
	
	private void showUnitIcons() {
		mgdlIcon.setVisibility(View.VISIBLE);
		mmollIcon.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStripWait() {
	}

	@Override
	public void onStripNoMeter() {
	}

	@Override
	public void onSleep(boolean result) {
		Runnable workToDo = null;
		// With result true, selectedView must have been set by a tap first.
		if(result) {
			if(selectedView.equals(mgdlIcon)) {
				workToDo = new Runnable() {
					@Override
					public void run() {
						deviceIcon.setImageResource(R.drawable.ic_unit_device_mgdl);
						showUnitIcons();
					}};
				// commit writes the preference on the calling thread right away, while the icon
				// change waits for the UI thread.
				activity.getPrefs().edit().putString("pref_glucose_unit", "mgdl").commit();
			}
			else if(selectedView.equals(mmollIcon)) {
				workToDo = new Runnable() {
					@Override
					public void run() {
						deviceIcon.setImageResource(R.drawable.ic_unit_device_mmoll);
						showUnitIcons();
					}};
				activity.getPrefs().edit().putString("pref_glucose_unit", "mmoll").commit();
				
			}
		}
		else {
			workToDo = new Runnable() {
				@Override
				public void run() {
					deviceIcon.setImageResource(R.drawable.ic_setup_mistake);
					showUnitIcons();
				}};
		}
		// Lets onSleep be called off the UI thread; on the UI thread the runnable runs at once.
		activity.runOnUiThread(workToDo);
		canGoBackFlag = true;
	
		// Clears the selection, so the next save needs a new tap.
		this.selectedView = null;
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onClose() {
		// Detaches the page from the activity, so no sleep or strip callbacks reach it after it
		// closes.
		activity.setSleepListener(null);
		activity.setStripListener(null);
	}

	@Override
	public void onClick(View tapped) {
		// Only the unit icons lead to a save; other views that share this listener are ignored.
		if(tapped.equals(mgdlIcon) || tapped.equals(mmollIcon)) {
			this.selectedView = tapped;
			onSleep(true);
		}
	}
}
