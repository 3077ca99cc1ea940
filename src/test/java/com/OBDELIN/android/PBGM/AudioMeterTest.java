/*
 * Robolectric tests of the meter link over the headset jack, with HeardAudioTrack shadowing audio
 * output and an AudioMeter object whose fields and calls set what the meter reports. Each test
 * starts from a synced meter that is waiting for a strip. It then makes the meter act and waits
 * for PbgmActivity.sCurrentState to reach the expected state, or for a listener to be called. Only
 * then does it check stored data, preferences or the picture shown.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;

import com.OBDELIN.android.PBGM.PbgmActivity.MeterState;
import com.OBDELIN.android.PBGM.ProtocolHandler.MeterRecord;
import com.OBDELIN.android.PBGM2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AudioMeter;
import stubs.HeardAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeardAudioTrack.class)
public class AudioMeterTest {
    private AudioMeter meter;
    private PbgmActivity app;

    /** Play mode "normal", then the meter is plugged in and syncs up to waiting for a strip. */
    @Before
    public void plugAndSync() throws Exception {
        meter = new AudioMeter();
        // These values come back in preferences: firmware 215 as 2.15, the two serial halves as
        // twelve hex digits, and code card 142 as 0142.
        meter.firmware = 215;
        meter.serialHigh = 0x00A1B2;
        meter.serialLow = 0x0C3D4E;
        meter.codeCard = 142;
        // The meter is plugged in before the app starts, so it is ready when the plug broadcast
        // arrives.
        meter.plugIn();
        app = App.start();
        App.clickRow(app, R.id.lv_playmodes, 0);
        // A headset-plug broadcast with state 1 and a microphone present is what makes the app
        // start talking to the meter.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        App.idle(Duration.ofSeconds(1));
        // Syncing ends once the app waits for a strip; the wait allows up to 30 seconds.
        App.waitFor(() -> PbgmActivity.sCurrentState == MeterState.WAIT_STRIP, 30);
    }

    @After
    public void unplug() {
        App.close();
    }

    @Test
    public void syncStoresTheMeterAndAReadingIsStoredAndShown() throws Exception {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("00A1B20C3D4E", prefs.getString("pref_meter_sn", null));
        assertEquals("2.15", prefs.getString("pref_meter_fw_ver", null));
        assertEquals("0142", prefs.getString("pref_meter_code_card", null));
        // A synced meter must leave the document manager set to meter type 0.
        assertEquals(0, PbgmApp.docManager.getMeterType());

        meter.insertStrip();
        // Each step waits for its state before the next meter action, because the meter's answers
        // come from another thread.
        App.waitFor(() -> PbgmActivity.sCurrentState == MeterState.STRIP_INSERTED, 20);
        meter.applyBlood(123);
        App.waitFor(() -> PbgmActivity.sCurrentState == MeterState.RECEIVE_GLUCOSE, 20);

        App.assertReadingNow(app, 123);

        meter.removeStrip();
        // Removing the strip returns the app to waiting for a strip.
        App.waitFor(() -> PbgmActivity.sCurrentState == MeterState.WAIT_STRIP, 20);
    }

    private void assertShows(int[] frames) {
        AnimationDrawable shown = (AnimationDrawable) app.findViewById(R.id.main_window).getBackground();
        // Compares by identity: the first frame shown must be the very object cached in
        // drawableCache for that frame array.
        assertSame(app.drawableCache.get(frames)[0], shown.getFrame(0));
    }

    @Test
    public void usedStripShowsTheUsedStripPicture() throws Exception {
        meter.insertUsedStrip();
        App.waitFor(() -> PbgmActivity.sCurrentState == MeterState.STRIP_STATED, 20);
        // Which frame array is expected depends on whether the data store is in BLE mode.
        assertShows(PbgmApp.dataStore.isBleMode() ? app.invalidStripIconsAlt : app.warningInvalidStripIconsAlt);
    }

    @Test
    public void lowBatteryAndOverTemperatureShowTheirPictures() throws Exception {
        meter.lowBattery();
        App.waitFor(() -> PbgmActivity.sCurrentState == MeterState.LOW_BATTERY, 20);
        assertShows(app.lowBatteryIcons);
        meter.overTemperature();
        App.waitFor(() -> PbgmActivity.sCurrentState == MeterState.OVER_TEMPERTURE, 20);
        assertShows(app.overTempIcons);
    }

    @Test
    public void recordsDownloadThenTheMeterIsErased() throws Exception {
        // Each array holds year, month, day, hour, minute and value; toKey renders the time as a
        // yyyyMMddHHmmss key with zero seconds.
        meter.records.add(new int[] { 2026, 11, 3, 7, 30, 101 });
        meter.records.add(new int[] { 2026, 11, 4, 12, 5, 145 });
        meter.records.add(new int[] { 2026, 12, 1, 19, 45, 260 });
        final List<String> got = new ArrayList<String>();
        // done[1] records that onMeasures ran at all, and done[0] whether it reported completion
        // with all three records.
        final boolean[] done = new boolean[2];
        app.setMeasureListener(new PbgmActivity.MeasureListener() {
            public void onMeasure(MeterRecord record, int index) {
                got.add(record.toKey() + " " + record.getValue() + " " + index);
            }

            public void onMeasures(ArrayList<MeterRecord> records, boolean completed) {
                done[0] = completed && records.size() == 3;
                done[1] = true;
            }
        });
        assertTrue(app.meterController.requestDownloadRecords());
        App.waitFor(() -> done[1], 30);
        assertTrue(done[0]);
        // Records must arrive in the order stored, with the index counting down to 0 for the last
        // one.
        assertEquals(List.of("20261103073000 101 2", "20261104120500 145 1", "20261201194500 260 0"), got);
        // After the download the meter must hold no records.
        assertTrue(meter.records.isEmpty());

        final Boolean[] deleted = new Boolean[1];
        // deleted stays null until the toggle listener is called, which the wait below relies on.
        app.setToggleListener(ok -> deleted[0] = ok);
        assertTrue(app.meterController.requestDeleteAll());
        App.waitFor(() -> deleted[0] != null, 20);
        assertTrue(deleted[0]);
    }

    @Test
    public void aDownloadTheMeterNeverAnswersEndsAsAFailure() throws Exception {
        final Boolean[] completed = new Boolean[1];
        app.setMeasureListener(new PbgmActivity.MeasureListener() {
            public void onMeasure(MeterRecord record, int index) {
            }

            public void onMeasures(ArrayList<MeterRecord> records, boolean done) {
                completed[0] = done;
            }
        });
        // A silent meter never answers, so the download can end only through the app's own
        // timeout.
        meter.silent = true;
        assertTrue(app.meterController.requestDownloadRecords());
        // Ten resends 2 s apart, then the timeout.
        for (int i = 0; i < 30 && completed[0] == null; i++) {
            // Each round gives one second of looper time and 50 ms of real time. The loop stops
            // early once onMeasures has run, and 30 rounds leave room beyond the resends.
            App.idle(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // Boolean.FALSE tells a reported failure apart from onMeasures never being called, which
        // would leave null.
        assertEquals(Boolean.FALSE, completed[0]);
    }
}
