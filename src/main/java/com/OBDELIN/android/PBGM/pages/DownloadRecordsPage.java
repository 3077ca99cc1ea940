package com.OBDELIN.android.PBGM.pages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmPrefs;
import com.OBDELIN.android.PBGM.ProtocolHandler.MeterRecord;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM2.R;

import java.util.ArrayList;

/**
 * Downloads the meter's stored readings into the InformationContract content provider. The
 * constructor registers measure and strip listeners and sends the download request. If the request
 * is accepted, idle turns false, which blocks back navigation until a final callback. onMeasure
 * arrives once per record: it updates the percentage, checks the date fields and inserts the
 * reading unless a row with the same time key and value already exists. onMeasures ends the
 * download and picks the final image.
 */
public class DownloadRecordsPage extends BasePage
	implements View.OnClickListener, PbgmActivity.MeasureListener, PbgmActivity.StripListener {
	
	private ContentResolver resolver;
	
	public DownloadRecordsPage(PbgmActivity activity,
			ViewPager pager, int position, int returnPosition)
	{
		super(activity, pager, position, returnPosition);
		initViews();
	}
	
	private void initViews() {
		resolver = activity.getContentResolver();
		View viewBack = getRootView().findViewById(R.id.btnBack);
		if (viewBack != null) {
			viewBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goBack();
				}
			});
		}
		statusImage = (ImageView) getRootView()
				.findViewById(R.id.mainView);
		statusImage.setImageResource(R.drawable.ic_meter_toiphone);
		progressView = (TextView) getRootView()
				.findViewById(R.id.dlProgressView);
		progressView.setVisibility(View.GONE);
		progressFormat = activity.getString(
				R.string.format_download_percentage);
		
		// The time slots are read once per page, so every record in a download is sorted with the
		// same schedule.
		loadTimeSlots();
		
		idle = true;
		
		activity.setMeasureListener(this);
		activity.setStripListener(this);

		// On a refused request idle stays true and the fail image is shown, so the user can leave
		// at once.
		if (activity.meterController.requestDownloadRecords()) {
			idle = false;
			downloadCount = 0;
			retryNeeded = false;
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					statusImage.setImageResource(R.drawable.ic_dl_records_fail);
					progressView.setVisibility(View.GONE);
				}
			});
		}
	}
	
	private void loadTimeSlots() {
		timeSlots = PbgmPrefs.getSchedule(activity);
	}
	
	@Override
	protected boolean canGoBack() {
		return idle;
	}
	
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onClose() {		
		activity.setMeasureListener(null);
		activity.setStripListener(null);
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onStripNoMeter() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				idle = true;
				statusImage.setImageResource(R.drawable.ic_dl_records_fail);
				progressView.setVisibility(View.GONE);
			}
		});
		
		// Leaves the fail image up for 500 ms before going back.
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

	@Override
	public void onMeasures(ArrayList<MeterRecord> records, final boolean cancel) {
		// The final image depends on two inputs. Null records with cancel set means "no data".
		// Otherwise cancel true shows success and cancel false shows failure. In every case idle
		// turns true again.
		if (records == null && cancel) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					statusImage.setImageResource(R.drawable.ic_dl_records_nodata);
					progressView.setVisibility(View.GONE);
				}
			});
			Log.i(TAG, "Download count: " + downloadCount);
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (cancel) {
						statusImage.setImageResource(R.drawable.ic_dl_records_success);
						progressView.setVisibility(View.GONE);
					} else {
						statusImage.setImageResource(R.drawable.ic_dl_records_fail);
						progressView.setVisibility(View.GONE);
					}
				}
			});
		}
		idle = true;
	}
	
	int downloadCount = 0;
	boolean retryNeeded = false;
	
	@Override
	public void onMeasure(MeterRecord record, int index) {
		if (index == -1) {
			// On error (try to download again)
			downloadCount = 0;
			retryNeeded = true;
		} else {
			downloadCount++;
			// With index as the number still to come, after 3 records with index 7 this gives 300
			// / 10 = 30 percent; the count is reset by an error report.
			final int percentage = downloadCount * 100 / (downloadCount + index);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					statusImage.setImageResource(R.drawable.ic_dl_records_progess);
					progressView.setVisibility(View.VISIBLE);
					String str = String.format(progressFormat, percentage) + "%";
					// Once an error has been reported, every later progress line adds "Retry" for
					// the rest of this download.
					if (retryNeeded) {
						str += "\n Retry";
					}
					progressView.setText(str);
				}
			});

			int second, minute, hour, day, month, year;
			try {
				second = Integer.parseInt(record.second);
				minute = Integer.parseInt(record.minute);
				hour = Integer.parseInt(record.hour);
				day = Integer.parseInt(record.day);
				month = Integer.parseInt(record.month);
				year = Integer.parseInt(record.year);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Log.e(TAG, String.format("Wrong date format: %s/%s/%s %s:%s:%s",
						record.year, record.month, record.day,
						record.hour, record.minute, record.second));
				// Rethrows the parse error, so a bad field stops the record from being stored.
				throw e;
			}
			// Fields are bounded only by these limits: hours up to 24, minutes and seconds up to
			// 60, days up to 31 and months up to 12, and no field may be negative.
			if (second < 0 || minute < 0 || hour < 0 || day < 0 || month < 0 || year < 0
				|| second > 60 || minute > 60 || hour > 24 ||
				day > 31 || month > 12) {
				Log.e(TAG, String.format("Wrong date format: %s/%s/%s %s:%s:%s",
						record.year, record.month, record.day,
						record.hour, record.minute, record.second));
				throw new RuntimeException("Wrong time format");
			}
			
			ContentValues values = new ContentValues();
			// The slot code comes from minutes since midnight, so 07:30 becomes 7 * 60 + 30 = 450.
			values.put("type",
					PbgmPrefs.getSlotCode(timeSlots,
							hour * 60 + minute));
			values.put("time",
					record.toKey());
			values.put("blood_sugar",
					record.getValue());
			// A row counts as a duplicate only when the first row with the same time key also has
			// the same value; a matching time with a different value still gets a new row.
			boolean exists = false;
			String where = "time = " + record.toKey();
			Cursor c = resolver.query(InformationContract.CONTENT_URI,
					null, where, null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					int valueColumn = c.getColumnIndex(
							"blood_sugar");
					c.moveToFirst();
					if (c.getInt(valueColumn) == record.getValue()) {
						exists = true;
					}
				}
				c.close();
			}
			if (!exists) {
				resolver.insert(InformationContract.CONTENT_URI, values);
			}
		}
	}
	
	private ImageView statusImage;
	private TextView progressView;
	private String progressFormat;
	private final String TAG = "DownloadRecordsPage";
	private boolean idle = true;	
	/**
	 * Slot boundaries from PbgmPrefs.getSchedule, read by getSlotCode.
	 */
	int[] timeSlots;
}
