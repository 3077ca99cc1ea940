/*
 * Edits the start and end of one meal time window, stored in default SharedPreferences as minutes
 * after midnight under keys supplied by a MealSlot. Tapping a time label opens a 24-hour
 * TimePickerDialog, and activeTimeView records which label it is for. onTimeSet clamps the chosen
 * time to the slot's limits and then saves it. The start must stay at least 60 minutes after the
 * start limit and 60 before the end. The end must stay 60 after the start and 60 before the end
 * limit.
 */
package com.OBDELIN.android.PBGM.pages;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM2.R;

public class TimeRangePage extends BasePage implements TimePickerDialog.OnTimeSetListener, View.OnClickListener {
    TimePickerDialog timePickerDialog;
    TextView startTimeView;
    TextView endTimeView;
    TextView pickerTitleView;
    /**
     * Set by onClick and read by onTimeSet; while it is null no picker has been opened from this
     * page.
     */
    TextView activeTimeView = null;
    SharedPreferences preferences;
    String startKey;
    String endKey;
    String startLimitKey;
    String endLimitKey;
    int startMinutes;
    int endMinutes;
    int startLimitMinutes;
    int endLimitMinutes;

    public TimeRangePage(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position, int returnPosition, MealSchedulePage.MealSlot slot) {
        super(activity, pager, position, returnPosition);
        initFromArgs(slot);
    }

    /**
     * Reads both times back from preferences on the UI thread. For example, 450 shows as 07:30
     * (450/60 = 7, 450%60 = 30); a missing key shows 00:00.
     */
    private void refreshTimeLabels() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int when;

                when = preferences.getInt(startKey, 0);
                startTimeView.setText(String.format("%02d:%02d", when/60, when%60));

                when = preferences.getInt(endKey, 0);
                endTimeView.setText(String.format("%02d:%02d", when/60, when%60));
            }
        });
    }

    /**
     * Binds the views and reads the start/end keys and their limits from the given slot.
     */
    public void initFromArgs(MealSchedulePage.MealSlot slot) {
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        View backButton = getRootView().findViewById(R.id.btnBack);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        pickerTitleView = (TextView) getRootView().findViewById(R.id.pickerTitle);

        startTimeView = (TextView)  getRootView().findViewById(R.id.startTimeDisplay);
        endTimeView = (TextView)    getRootView().findViewById(R.id.endTimeDisplay);

        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);

        String title = slot.title;
        if (title != null) {
            pickerTitleView.setText(title);
        }

        startKey = slot.startKey;
        endKey = slot.endKey;
        startLimitKey = slot.startLimitKey;
        endLimitKey = slot.endLimitKey;

        if (startKey == null || endKey == null) {
            goBack();
        }

        // The limits are read once here and kept for the page's life; start and end times are read
        // again in onTimeSet.
        startMinutes = preferences.getInt(startKey, 0);
        startLimitMinutes = preferences.getInt(startLimitKey, 0);
        endLimitMinutes = preferences.getInt(endLimitKey, 0);

        refreshTimeLabels();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onClick(View v) {
        int minutes;

        // Any view other than the start label counts as the end label.
        String key = v.equals(startTimeView) ? startKey : endKey;
        minutes = preferences.getInt(key, 0);

        // Opens the picker at the stored time in 24-hour mode, with 0 used for a missing key.
        timePickerDialog = new TimePickerDialog(activity, this, minutes/60, minutes%60, true);

        timePickerDialog.show();

        // Hide the cancel button.
        Button cancelButton = timePickerDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);

        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }

        // onTimeSet uses this view to pick the key and the clamp rule, so it must be set before
        // the user confirms.
        activeTimeView = (TextView) v;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        InputMethodManager mgr;
        String key;
        int newMin = hourOfDay * 60 + minute;
        int min;
        int max;
        int offset;

        // Reads the current times from preferences, so the other end of the range reflects any
        // earlier save.
        startMinutes = preferences.getInt(startKey, 0);
        endMinutes = preferences.getInt(endKey, 0);

        // If the limits wrap past midnight, shift all times so that the start
        // limit lands at 02:00 and the range no longer crosses midnight.
        offset = 0;

        if (startLimitMinutes > endLimitMinutes) {
            // Example: start limit 22:00 (1320) and end limit 02:00 (120) give offset
            // 1440-1320+120 = 240. The limits become 120 and 360, so the clamps below can compare
            // plainly without crossing midnight. A window that does not wrap gets offset 0.
            offset = 24*60 - startLimitMinutes + 120;
        }

        int startMinutesAdj = (startMinutes + offset) % (24*60);
        int endMinutesAdj = (endMinutes + offset) % (24*60);
        int startLimitMinutesAdj = (startLimitMinutes+ offset) % (24*60);
        int endLimitMinutesAdj = (endLimitMinutes + offset) % (24*60);
        newMin = (newMin + offset) % (24*60);

        if (activeTimeView.equals(startTimeView)) {
            key = startKey;

            // The start may run from start limit + 60 to end - 60. Max is applied first and min
            // last, so if the range is empty the start lands on start limit + 60.
            min = startLimitMinutesAdj + 60;
            max = endMinutesAdj - 60;

            if (newMin > max) {
                newMin = max;
            }

            if (newMin < min) {
                newMin = min;
            }
        }
        else if (activeTimeView.equals(endTimeView)) {
            key = endKey;

            // The end may run from start + 60 to end limit - 60. Min is applied first and max
            // last, so if the range is empty the end lands on end limit - 60.
            min = startMinutesAdj + 60;
            max = endLimitMinutesAdj - 60;

            if (newMin < min) {
                newMin = min;
            }

            if (newMin > max) {
                newMin = max;
            }
        }
        else {
            return;
        }

        // Shift back to the real time of day.
        newMin = (newMin - offset + 24*60) % (24*60);

        activeTimeView.setText(String.format("%02d:%02d", newMin/60, newMin%60));
        // Only the edited end of the range is saved; the label and the preference both get the
        // clamped value, not the raw pick.
        preferences.edit().putInt(key, newMin).commit();
        mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
