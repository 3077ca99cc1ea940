/*
 * Lets the user type a glucose value, choose a date and a 24-hour time, and save them through the
 * activity's saveTimedRecord. The constructor sets a keyboard-hiding touch listener on the root
 * view, finds the input and the pickers, and wires the record button to onClick. onClick checks
 * the text, saves the record and clears the input. canGoBack returns false for this page.
 */
package com.OBDELIN.android.PBGM.pages;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.OBDELIN.android.PBGM.AppUtils;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM2.R;

public class RecordEntryPage extends BasePage implements View.OnClickListener, View.OnTouchListener {

    private EditText noteInput;
    private DatePicker datePicker;
    private TimePicker timePicker;


    public RecordEntryPage(PbgmActivity activity, ViewPager pager, int position, int returnPosition) {
        super(activity, pager, position, returnPosition);

        // Only the root view gets the listener; child views are not walked.
        attachTouchListener(getRootView());

        noteInput = (EditText) rootView.findViewById(R.id.editText);
        datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
        timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        Button btn = (Button) rootView.findViewById(R.id.btnRecord);
        btn.setOnClickListener(this);
    }

    public void attachTouchListener(View mainView) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(mainView instanceof EditText)) {
            mainView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtils.hideKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so the view still handles it
                    // normally after the keyboard is hidden.
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onClose() {

    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public void onClick(View view) {

        String textValue = noteInput.getText().toString();
        // Empty, zero and too long input are ignored without saving.
        if (textValue.length() == 0) {
            return;
        }

        int glucoseValue;
        try {
            // Text that does not fit an int, such as "99999999999", also throws here and is
            // dropped like non-numeric text.
            glucoseValue = Integer.valueOf(textValue);
        } catch (NumberFormatException e) {
            return;
        }
        if (glucoseValue == 0) {
            return;
        }

        int year = datePicker.getYear();
        // DatePicker months start at 0, so January (0) is stored as 1.
        int month = datePicker.getMonth() + 1;
        int day = datePicker.getDayOfMonth();
        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        activity.saveTimedRecord(year, month, day, hour, minute, glucoseValue);
        // The field is cleared only after a save, so rejected input stays visible for correction.
        noteInput.setText("");
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches on a text field leave the keyboard open; any other view hides it and lets the
        // event continue.
        if (!(view instanceof EditText)) {
            AppUtils.hideKeyboard(activity);
        }
        return false;
    }
}
