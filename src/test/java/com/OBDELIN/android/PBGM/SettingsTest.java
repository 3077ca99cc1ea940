/*
 * Exercises the settings pages and manual entry through the main activity's ViewPager, where pages
 * are addressed by position. Page 2 is the settings list and 5 the configuration list, and their
 * rows open pages such as 4 (personal info), 6 (unit), 7 (targets), 9 and 10 (meal schedule), 13
 * (erase) and 29 (manual entry). Every test starts on the settings tab after App.start and ends
 * with App.close. Results are checked on screen and in the shared preferences or in the records
 * App reads back. The App.idle calls let page changes and posted work finish before anything is
 * checked.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.OBDELIN.android.PBGM.pages.DeleteRecordsPage;
import com.OBDELIN.android.PBGM2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PbgmActivity app;

    @Before
    public void start() {
        app = App.start();
        App.click(app, R.id.settings);
    }

    @After
    public void leave() {
        App.close();
    }

    /**
     * Reports the page the ViewPager shows, which is how the tests see where a back action landed.
     */
    private int current() {
        return ((ViewPager) app.findViewById(R.id.slidepager)).getCurrentItem();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens row 1 of the settings list, which is the configuration list on page 5, then the given
     * row there, and returns the page at the given position; in these tests rows 0 to 3 lead to
     * pages 6, 7, 9 and 13.
     */
    private View configRow(int row, int position) {
        App.clickRow(app, R.id.lv_settings, 1);
        App.clickRow(app, R.id.lv_configpage, row);
        return App.page(app, position);
    }

    @Test
    public void aPageShowsItsTitlesAndBothBackWaysReturn() {
        App.clickRow(app, R.id.lv_settings, 1);
        View config = App.page(app, 5);
        assertEquals(app.getString(R.string.str_config), text(config, R.id.textTitle));
        assertEquals(app.getString(R.string.menu_settings), text(config, R.id.btnBack));
        // Both the back key and the page's own back button must return to the settings list on
        // page 2.
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        App.idle(Duration.ofMillis(500));
        assertEquals(2, current());
        App.clickRow(app, R.id.lv_settings, 1);
        App.page(app, 5).findViewById(R.id.btnBack).performClick();
        App.idle(Duration.ofMillis(500));
        assertEquals(2, current());
    }

    @Test
    public void personalInfoIsSavedAndShownAgain() {
        App.clickRow(app, R.id.lv_settings, 0);
        View page = App.page(app, 4);
        String[] values = { "Ann", "Lee", "41", "62", "170" };
        int[] ids = { R.id.edFirstName, R.id.edLastName, R.id.edAge, R.id.edWeight, R.id.edHeight };
        for (int i = 0; i < ids.length; i++)
            ((EditText) page.findViewById(ids[i])).setText(values[i]);
        page.findViewById(R.id.radioFemale).performClick();
        page.findViewById(R.id.radioNo).performClick();
        // Weight unit opens option page 16. Its second option switches weight to pounds and, as
        // asserted below, height to feet and inches too.
        page.findViewById(R.id.textWeightUnit).performClick();
        App.page(app, 16).findViewById(R.id.textOption2).performClick();
        App.page(app, 16).findViewById(R.id.btnBack).performClick();
        page.findViewById(R.id.edDiabetesType).performClick();
        App.page(app, 17).findViewById(R.id.textTypeTwo).performClick();
        App.page(app, 17).findViewById(R.id.btnBack).performClick();
        // Leaving with back is what saves the fields, so reopening the page must show the stored
        // values.
        page.findViewById(R.id.btnBack).performClick();
        App.idle(Duration.ofMillis(500));

        App.clickRow(app, R.id.lv_settings, 0);
        page = App.page(app, 4);
        for (int i = 0; i < ids.length; i++)
            assertEquals(values[i], text(page, ids[i]));
        assertTrue(((RadioButton) page.findViewById(R.id.radioFemale)).isChecked());
        assertTrue(((RadioButton) page.findViewById(R.id.radioNo)).isChecked());
        assertEquals(app.getString(R.string.str_weight_unit_lbs), text(page, R.id.textWeightUnit));
        assertEquals(app.getString(R.string.str_height_unit_fitin), text(page, R.id.textHeightUnit));
        assertEquals(app.getString(R.string.str_type_two), text(page, R.id.edDiabetesType));
    }

    /** Manual entry of a reading at the given time, from the measurement tab. */
    private void enter(String value, int hour, int minute) {
        // Manual entry is row 2 of the measurement list.
        App.click(app, R.id.measurement);
        App.clickRow(app, R.id.lv_playmodes, 2);
        // DatePicker months are zero-based, so the month index 11 set below appears as 12 in the
        // stored timestamp.
        View page = App.page(app, 29);
        ((EditText) page.findViewById(R.id.editText)).setText(value);
        ((DatePicker) page.findViewById(R.id.datePicker)).updateDate(2026, 11, 14);
        ((TimePicker) page.findViewById(R.id.timePicker)).setHour(hour);
        ((TimePicker) page.findViewById(R.id.timePicker)).setMinute(minute);
        // Idling after the click lets the entry be stored and the measurement display refresh
        // before the caller checks.
        page.findViewById(R.id.btnRecord).performClick();
        App.idle(Duration.ofMillis(500));
    }

    private int iconShown() {
        // Robolectric's drawable shadow reports the resource id a drawable was created from, which
        // tells the before-meal and after-meal icons apart.
        return shadowOf(((ImageView) app.findViewById(R.id.iconState)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void manualEntryIsStoredWithItsSlotAndCanBeDeleted() {
        // An empty value must store nothing.
        enter("", 8, 15);
        assertTrue(App.records(app).isEmpty());
        enter("123", 8, 15);
        // Records read back as "timestamp value slot". Under the default schedule, a reading at
        // 08:15 gets slot 0x7701 and the after-meal icon, and one at 06:00 gets 0xFF01 and the
        // before-meal icon.
        assertEquals(List.of("20261214081500 123 " + 0x7701), App.records(app));
        assertEquals("123", text(app.findViewById(android.R.id.content), R.id.measurement_text));
        assertEquals(R.drawable.ic_after_meal, iconShown());
        enter("88", 6, 0);
        assertEquals(R.drawable.ic_before_meal, iconShown());
        assertEquals("20261214060000 88 " + 0xFF01, App.records(app).get(0));

        // Delete removes the reading on display, the 06:00 one entered last; the 08:15 record
        // stays and the display falls back to "0".
        app.findViewById(R.id.btnDelete).performClick();
        App.idle(Duration.ofMillis(100));
        assertEquals(List.of("20261214081500 123 " + 0x7701), App.records(app));
        assertEquals("0", text(app.findViewById(android.R.id.content), R.id.measurement_text));

        // A dialog over manual entry takes the focus and gives it back; the mode stays.
        App.click(app, R.id.measurement);
        App.clickRow(app, R.id.lv_playmodes, 2);
        // Losing and regaining window focus, as a dialog causes, must keep manual-entry mode
        // (playMode 2) and page 29.
        app.onWindowFocusChanged(false);
        app.onWindowFocusChanged(true);
        assertEquals(2, app.playMode);
        assertEquals(29, current());
    }

    @Test
    public void unitIsStoredAndUsedOnTheMeasurementPage() {
        View page = configRow(0, 6);
        // Picking mmol/L stores "mmoll" and swaps the device picture to match.
        page.findViewById(R.id.unit_mmoll).performClick();
        assertEquals("mmoll", app.getPrefs().getString("pref_glucose_unit", null));
        assertEquals(R.drawable.ic_unit_device_mmoll,
                shadowOf(((ImageView) page.findViewById(R.id.unit_device)).getDrawable()).getCreatedFromResId());
        enter("123", 8, 15);
        // The reading is typed in as 123, and after the unit change it is shown as 6.8 with the
        // mmol/L label.
        assertEquals("6.8", text(app.findViewById(android.R.id.content), R.id.measurement_text));
        assertEquals(app.getString(R.string.str_unit_mmoll), text(app.findViewById(android.R.id.content), R.id.unit_text));
    }

    /** Opens the field's picker and scrolls it to the value shown as given. */
    private void pick(View targets, int fieldId, String shown) {
        View field = targets.findViewById(fieldId);
        // A touch down, not a click, is what opens picker page 8 for this field.
        field.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 1, 1, 0));
        NumberPicker picker = (NumberPicker) ((LinearLayout) App.page(app, 8).findViewById(R.id.pickersLayout)).getChildAt(0);
        // The value is looked up by its displayed string, so the lookup follows the picker's
        // number formatting, as the comma test below relies on.
        int index = Arrays.asList(picker.getDisplayedValues()).indexOf(shown);
        int old = picker.getValue();
        picker.setValue(index);
        // NumberPicker.setValue does not call the value-change listener, so the test calls it
        // through the shadow as a user scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
        // Backing out of page 8 is what writes the picked value.
        App.page(app, 8).findViewById(R.id.btnBack).performClick();
        App.idle(Duration.ofMillis(500));
    }

    @Test
    public void glucoseTargetsKeepLowBelowHigh() {
        View page = configRow(1, 7);
        // High is first lowered to 71. A low of 90 then pushes high to 91, one above low, both in
        // the prefs and on the page.
        pick(page, R.id.beforeGlucoseEnd, "71");
        assertEquals(71, app.getPrefs().getInt("pref_glucose_before_meal_high", 0));
        pick(page, R.id.beforeGlucoseStart, "90");
        assertEquals(90, app.getPrefs().getInt("pref_glucose_before_meal_low", 0));
        assertEquals(91, app.getPrefs().getInt("pref_glucose_before_meal_high", 0));
        assertEquals("90", text(page, R.id.beforeGlucoseStart));
        assertEquals("91", text(page, R.id.beforeGlucoseEnd));
    }

    @Test
    public void mmolTargetsArePickedWhereTheDecimalPointIsAComma() {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally to keep it from leaking
        // into later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            app.getPrefs().edit().putString("pref_glucose_unit", "mmoll").commit();
            // Under the German locale the picker shows "7,2", and the choice is stored in mg/dL,
            // as 130.
            pick(configRow(1, 7), R.id.afterGlucoseEnd, "7,2");
            assertEquals(130, app.getPrefs().getInt("pref_glucose_after_meal_high", 0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private void setTime(View rangePage, int viewId, int hour, int minute) {
        rangePage.findViewById(viewId).performClick();
        // The clicked time view opens a TimePickerDialog. Updating the latest dialog and pressing
        // its positive button is what saves the time.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(Duration.ofMillis(100));
    }

    @Test
    public void mealSlotTimesAreClampedBetweenTheirNeighbours() {
        View schedule = configRow(2, 9);
        schedule.findViewById(R.id.before_breakfast).performClick();
        View range = App.page(app, 10);
        setTime(range, R.id.startTimeDisplay, 3, 0);
        // Times are stored as minutes since midnight, so 03:00 becomes 180.
        assertEquals(180, app.getPrefs().getInt("pref_schedule_a", 0));
        assertEquals("03:00", text(range, R.id.startTimeDisplay));
        setTime(range, R.id.startTimeDisplay, 21, 30);
        // A start of 21:30 (1290) is clamped and stored as 23:00 (1380).
        assertEquals(23 * 60, app.getPrefs().getInt("pref_schedule_a", 0));
        setTime(range, R.id.endTimeDisplay, 12, 0);
        // An end of 12:00 (720) is clamped to 10:00 (600).
        assertEquals(10 * 60, app.getPrefs().getInt("pref_schedule_b", 0));
        range.findViewById(R.id.btnBack).performClick();
        App.idle(Duration.ofMillis(500));

        // Before breakfast now runs from 23:00 to 10:00, after breakfast from 10:00 to 11:00.
        enter("140", 9, 30);
        enter("141", 10, 30);
        // 09:30 falls inside the widened before-breakfast slot (0xFF01), and 10:30 falls after it
        // (0x7701).
        assertEquals(List.of("20261214093000 140 " + 0xFF01, "20261214103000 141 " + 0x7701), App.records(app));
    }

    @Test
    public void slotCodesFollowTheSchedule() {
        // Seven slot boundaries in minutes since midnight; a time strictly after one boundary and
        // before the next belongs to that slot.
        int[] schedule = { 300, 420, 660, 780, 1020, 1140, 1320 };
        // Traces: 301, just after 300, gives 0xFF01; 500, between 420 and 660, gives 0x7701; 1100,
        // between 1020 and 1140, gives 0xFF04; 1200, between 1140 and 1320, gives 0x7704.
        assertEquals(0xFF01, PbgmPrefs.getSlotCode(schedule, 301));
        assertEquals(0x7701, PbgmPrefs.getSlotCode(schedule, 500));
        assertEquals(0xFF04, PbgmPrefs.getSlotCode(schedule, 1100));
        assertEquals(0x7704, PbgmPrefs.getSlotCode(schedule, 1200));
        // Boundaries and the night belong to midnight snacks.
        assertEquals(0x7708, PbgmPrefs.getSlotCode(schedule, 300));
        assertEquals(0x7708, PbgmPrefs.getSlotCode(schedule, 100));
        // A slot that wraps past midnight.
        int[] late = { 1380, 600, 660, 780, 1020, 1140, 1320 };
        // Here the first boundary (1380) lies after the second (600), so that slot runs through
        // midnight and both 30 and 1400 fall in it.
        assertEquals(0xFF01, PbgmPrefs.getSlotCode(late, 30));
        assertEquals(0xFF01, PbgmPrefs.getSlotCode(late, 1400));
    }

    @Test
    public void eraseDatabaseDeletesEveryRecord() throws Exception {
        // Two records are inserted directly so the erase has something to remove.
        App.insert(app, "20261201081500", 110, 0xFF01);
        App.insert(app, "20261202123000", 150, 0x7702);
        View page = configRow(3, 13);
        page.findViewById(R.id.yesBtn).performClick();
        // The check polls rather than asserting once, so the erase may complete after the click
        // returns.
        App.waitFor(() -> App.records(app).isEmpty(), 10);
    }

    @Test
    public void deviceInfoAndTheProfileList() {
        App.clickRow(app, R.id.lv_settings, 2);
        View page = App.page(app, 14);
        // With no meter linked, firmware, serial and model show NA, and the phone line joins
        // Build.MANUFACTURER and Build.MODEL.
        assertEquals("NA", text(page, R.id.fwVerView));
        assertEquals("NA", text(page, R.id.serialNumView));
        assertEquals("NA", text(page, R.id.modelView));
        assertEquals("1.0", text(page, R.id.swVerView));
        assertEquals(Build.MANUFACTURER + " / " + Build.MODEL, text(page, R.id.phoneModelView));

        // The debug-record-log preference is switched on first. With it on, clicking the phone
        // model opens the profile page 20.
        PreferenceActivity debug = Robolectric.buildActivity(DebugSwitchActivity.class).setup().get();
        ((CheckBoxPreference) debug.findPreference(app.getString(R.string.pref_debug_record_log))).setChecked(true);
        page.findViewById(R.id.phoneModelView).performClick();
        App.idle(Duration.ofMillis(500));
        assertEquals(20, current());
        View profiles = App.page(app, 20);
        assertEquals("P0", text(profiles, R.id.textCurrentProf));
        ((LinearLayout) profiles.findViewById(R.id.layoutProfiles)).getChildAt(0).performClick();
        // The first listed profile, clicked above, is P1, and it becomes current both in the data
        // store and on the label.
        assertEquals("P1", PbgmApp.dataStore.getCurrentProfile().name);
        assertEquals("P1", text(profiles, R.id.textCurrentProf));
    }

    @Test
    public void deletingMeterRecordsWithoutAMeterShowsItsOwnFailure() {
        // The page is built directly on the pager at position 12 so that its no-meter callback can
        // be called without any meter.
        DeleteRecordsPage page = new DeleteRecordsPage(app, (ViewPager) app.findViewById(R.id.slidepager), 12, 2);
        // onStripNoMeter must show the delete-records failure picture.
        page.onStripNoMeter();
        App.idle(Duration.ofMillis(100));
        assertEquals(R.drawable.ic_del_records_fail,
                shadowOf(((ImageView) App.page(app, 12).findViewById(R.id.mainView)).getDrawable()).getCreatedFromResId());
    }
}
