package com.OBDELIN.android.PBGM.pages;

import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM2.R;

/**
 * Asks the connected meter to delete all its records once the user confirms. The page then waits
 * for a toggle callback that reports success or failure. While waiting, back navigation is blocked
 * through canExit. If no answer comes in time, a delayed task resets the meter and reports a
 * failure. A strip event with no meter shows failure and returns to the previous page.
 */
public class DeleteRecordsPage extends BasePage
	implements View.OnClickListener, PbgmActivity.ToggleListener, PbgmActivity.StripListener {
	
	private boolean canExit = true;
	
	/**
	 * Posted on the activity's uiHandler; it resets the meter and reports a failure, which also
	 * clears canExit's block.
	 */
	Runnable autoCloseTask = new Runnable() {
		@Override
		public void run() {
			activity.meterController.requestReset();
			onToggle(false);
		}
	};
	
	public DeleteRecordsPage(PbgmActivity activity,
			ViewPager pager, int position, int returnPosition)
	{
		super(activity, pager, position, returnPosition);
		initViews();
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
		mainImage = (ImageView) getRootView().findViewById(R.id.mainView);
		mainImage.setImageResource(R.drawable.ic_del_records_notify);
		
		yesButton = (ImageView) getRootView().findViewById(R.id.yesBtn);
		yesButton.setOnClickListener(this);
		yesButton.setVisibility(View.VISIBLE);
		
		canExit = true;
		
		// Only the strip listener is set here; the toggle listener is set on confirmation, so
		// toggle callbacks before that do not reach this page.
		activity.setStripListener(this);
	}
	
	@Override
	protected boolean canGoBack() {
		return canExit;
	}
	
	@Override
	public void onClose() {
		// Removes the pending timeout and both listeners, so a late meter answer or timeout cannot
		// touch this page after it closes.
		activity.uiHandler.removeCallbacks(autoCloseTask);
		activity.setToggleListener(null);
		activity.setStripListener(null);
	}
	
	@Override
	public void onResume() {
		
	}

	@Override
	public void onClick(View v) {
		if (v.equals(yesButton)) {
			activity.setToggleListener(this);
			// If the request cannot be sent, onToggle(false) shows the failure at once and no
			// timeout is posted.
			if (activity.meterController.requestDeleteAll()) {
				yesButton.setVisibility(View.INVISIBLE);
				canExit = false;
				// Report a failure if the meter has not answered within three minutes
				activity.uiHandler.postDelayed(autoCloseTask,
						180000L);
			} else
				onToggle(false);
		}
	}

	@Override
	public void onToggle(boolean toggle) {
		// Cancels the timeout first, so the answer and the timeout cannot both report.
		activity.uiHandler.removeCallbacks(autoCloseTask);
		if (toggle) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mainImage.setImageResource(R.drawable.ic_del_records_success);
				}
			});
			
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mainImage.setImageResource(R.drawable.ic_del_records_fail);
				}
			});
		}
		canExit = true;
	}

	@Override
	public void onStripNoMeter() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				canExit = true;
				mainImage.setImageResource(R.drawable.ic_del_records_fail);
			}
		});
		
		// Waits 500 ms so the failure image is visible before the page goes back.
		new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				goBack();
			}
		}, 500);
	}

	@Override
	public void onStripWait() {
		
	}

	ImageView yesButton;
	ImageView mainImage;
}
