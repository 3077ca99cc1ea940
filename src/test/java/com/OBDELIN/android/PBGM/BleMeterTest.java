/*
 * Drives the activity against a simulated BLE glucose meter under Robolectric, with the phone
 * given the BLE feature before the activity starts. One test powers the meter on and picks the BLE
 * play mode (row 1). It then follows the static sCurrentState through strip inserted, blood in and
 * glucose received, and checks the date on a stored record. The other test checks that the mode is
 * refused when the adapter is off.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.OBDELIN.android.PBGM.PbgmActivity.MeterState;
import com.OBDELIN.android.PBGM2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import stubs.BleMeter;

@RunWith(RobolectricTestRunner.class)
public class BleMeterTest {
    private PbgmActivity app;

    @Before
    public void phoneWithBle() {
        // Set before App.start() so the feature is already present when the activity is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app = App.start();
    }

    @After
    public void leave() {
        App.close();
    }

    @Test
    public void scanConnectAndStoreTheReading() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleMeter meter = new BleMeter("PBGM2-0042", "00:11:22:33:44:55").powerOn();
        App.clickRow(app, R.id.lv_playmodes, 1);
        App.waitFor(meter::isConnected, 20);
        // The real sleep and the 2.1 s idle give the connection and the main thread time to reach
        // STRIP_INSERTED before the state is checked.
        Thread.sleep(300);
        App.idle(Duration.ofMillis(2100));
        assertEquals(MeterState.STRIP_INSERTED, PbgmActivity.sCurrentState);

        meter.bloodIn();
        App.waitFor(() -> PbgmActivity.sCurrentState == MeterState.STRIP_BLOOD_IN, 10);
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, 14, 8, 15, 0);
        meter.value(time, 150);
        App.waitFor(() -> PbgmActivity.sCurrentState == MeterState.RECEIVE_GLUCOSE, 10);
        App.assertReadingNow(app, 150);

        // A stored record carries the meter's own date.
        meter.record(time, 98, 3);
        App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Ack Record"), 10);
        // The month-day-time part and the year are checked separately, so whatever lies between
        // them, such as a weekday or a time zone, is not pinned.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Dec 14 08:15:00"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("2026"));
    }

    @Test
    public void withBluetoothOffTheModeIsRefused() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        App.clickRow(app, R.id.lv_playmodes, 1);
        assertEquals(app.getString(R.string.str_ble_error), ShadowToast.getTextOfLatestToast());
        // Besides the error toast, the refusal starts the enable-Bluetooth request and leaves
        // playMode at -1 instead of row 1.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        assertEquals(-1, app.playMode);
    }
}
