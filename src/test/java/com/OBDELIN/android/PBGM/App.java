/*
 * Shared helpers for the Robolectric tests. start builds the main activity, feeds it the licence
 * screen's result as a user would, and keeps the controller so that close can take the activity
 * down. The other helpers click views and list rows, advance the main looper by a given time, poll
 * a condition while other threads work, and read or insert records through the content provider.
 * All main-looper work goes through its shadow, so queued tasks run only when these helpers or the
 * tests run them.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.pages.BasePage;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM2.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the main screen through the licence screen as a user does, and drives the
 * main looper while background threads work.
 */
public class App {

    /**
     * Controller of the activity from the last start; null once close has run.
     */
    private static ActivityController<PbgmActivity> running;

    public static PbgmActivity start() {
        // Static state is reset first so that a new activity does not inherit a meter state or
        // page stack left behind by an earlier test.
        PbgmActivity.sCurrentState = PbgmActivity.MeterState.NO_METER;
        BasePage.getPageStack().clear();
        running = Robolectric.buildActivity(PbgmActivity.class).setup();
        PbgmActivity main = running.get();
        // During setup the main activity asks for the licence screen for result; that intent is
        // reused to build the licence screen.
        Intent licenceIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity licence = Robolectric.buildActivity(LicenseActivity.class, licenceIntent).setup().get();
        licence.findViewById(R.id.btnAccept).performClick();
        licence.findViewById(R.id.btnDone).performClick();
        // The result is handed back by hand, because activities built separately do not pass
        // results to each other.
        shadowOf(main).receiveResult(licenceIntent, shadowOf(licence).getResultCode(), null);
        // Clearing the recorded starts means later getNextStartedActivity calls see only what the
        // tests cause.
        shadowOf(main).clearNextStartedActivities();
        // Four seconds of looper time let the main screen's start-up timers run.
        idle(Duration.ofSeconds(4));
        return main;
    }

    /** Leaves the app as a user does, which stops its meter threads. */
    public static void close() {
        if (running != null)
            running.pause().stop().destroy();
        running = null;
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle runs the tasks already due without moving the looper clock, so delayed tasks stay
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void clickRow(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // populateItems lays out the rows so that getChildAt finds the clicked one; the position
        // is also passed as the row id.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        idle(Duration.ofMillis(500));
    }

    /**
     * Runs the main looper's due tasks while background threads work, until the condition holds.
     * The main looper's clock moves a millisecond a round, so its timeouts stay far off.
     */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The budget is measured in wall-clock time, because the work being waited on runs on
        // other threads.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Example: a 30-second budget with 10 ms sleeps allows about 3000 rounds, so the
            // looper clock gains at most about 3 seconds.
            idle(Duration.ofMillis(1));
            Thread.sleep(10);
        }
        // Runs the tasks posted as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View page(PbgmActivity activity, int position) {
        // position is the ViewPager page index; the pager's adapter must be a
        // PbgmActivity.PageAdapter.
        return ((PbgmActivity.PageAdapter) ((android.support.v4.view.ViewPager) activity.findViewById(R.id.slidepager))
                .getAdapter()).getPageView(position);
    }

    public static Uri insert(Activity activity, String time, int value, int type) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("blood_sugar", value);
        values.put("type", type);
        // Returns the Uri the provider gives the new row.
        return activity.getContentResolver().insert(InformationContract.CONTENT_URI, values);
    }

    /**
     * Checks that the only stored reading is the value, with the slot code of the current time,
     * and that the measurement page shows it.
     */
    public static void assertReadingNow(PbgmActivity activity, int value) {
        Calendar now = Calendar.getInstance();
        // The slot comes from minutes since midnight: at 14:05 that is 14 * 60 + 5 = 845.
        int slot = PbgmPrefs.getSlotCode(PbgmPrefs.getSchedule(activity), now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
        List<String> rows = records(activity);
        assertEquals(1, rows.size());
        // The row must end in the value and the slot code, which records puts after the time.
        assertTrue(rows.get(0), rows.get(0).endsWith(" " + value + " " + slot));
        assertEquals(Integer.toString(value), ((TextView) activity.findViewById(R.id.measurement_text)).getText().toString());
        // A slot code whose high byte is 0x77 must show the after-meal icon; any other code shows
        // the before-meal icon.
        int icon = (slot >> 8) == 0x77 ? R.drawable.ic_after_meal : R.drawable.ic_before_meal;
        assertEquals(icon, shadowOf(((ImageView) activity.findViewById(R.id.iconState)).getDrawable()).getCreatedFromResId());
    }

    /** Stored records as "time value type", oldest first. */
    public static List<String> records(Activity activity) {
        List<String> rows = new ArrayList<String>();
        Cursor c = activity.getContentResolver().query(InformationContract.CONTENT_URI, null, null, null,
                "CAST( time AS INTEGER) ASC");
        while (c.moveToNext())
            rows.add(c.getString(c.getColumnIndex("time")) + " " + c.getInt(c.getColumnIndex("blood_sugar")) + " "
                    + c.getInt(c.getColumnIndex("type")));
        c.close();
        return rows;
    }
}
