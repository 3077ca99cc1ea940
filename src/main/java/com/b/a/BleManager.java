/*
 * Acts as the meter BLE client's listener, forwarding each meter callback to one DeviceListener
 * and running a background thread that drives scanning and connect timeouts. start launches that
 * thread only when Bluetooth is ready. Each second the thread checks the shared volatile status.
 * When disconnected, it restarts the scan and reports the devices found; when connecting, it waits
 * up to 10 seconds for onServicesReady to mark the link connected. connect sets the connecting
 * state, onDisconnected or a timeout returns it to disconnected, and stop closes the client and
 * ends the loop.
 */
package com.b.a;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.vellanor.meter.link.sdk.core.model.MeasurementRecord;
import com.vellanor.meter.link.sdk.core.model.MeterInfo;
import com.vellanor.meter.link.sdk.core.model.MeterListener;
import com.vellanor.meter.link.sdk.core.model.StripStatus;
import com.vellanor.meter.link.sdk.core.client.MeterBleClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BleManager implements MeterListener {
    enum ConnectionStatus {
        STATUS_DISCONNECT,
        STATUS_CONNECTED,
        STATUS_CONNECTING
    }

    private static String TAG = "PBGM2-Handler";
    private static int DISCONNECT_RETRIES = 5; // number of 100 ms waits while running

    private Context context;
    private MeterBleClient connection = null;
    private volatile boolean running = false;
    /**
     * Written by callbacks and connect but read by the monitor thread, hence volatile; it starts
     * disconnected so the first pass scans.
     */
    private volatile ConnectionStatus status = ConnectionStatus.STATUS_DISCONNECT;
    private DeviceListener listener; // UI listener

    public BleManager(Context context) {
        this.context = context;
        connection = new MeterBleClient(context);
    }

    /**
     * Runs on each disconnected pass. While running, it always waits the full 5 × 100 ms before
     * restarting the scan, then reports the devices the stopped scan found: the restart clears the
     * live list.
     */
    private void finishDisconnect() {
        connection.stopScan();
        int count = DISCONNECT_RETRIES;   // wait 100 ms in each retry

        try {
            // If stop clears running, the wait ends early, but the scan is still restarted and the
            // devices are still reported.
            while (count > 0 && (running)) {
                Thread.sleep(100);
                count--;
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        List<BluetoothDevice> found = new ArrayList<BluetoothDevice>(connection.getFoundDevices());
        connection.startScan();
        if (listener != null)
            listener.onDevicesFound(found);
    }

    private void checkConnectTimeout() {
        // Polls up to 100 times and leaves early as soon as a callback moves status off
        // CONNECTING.
        int count = 100;   // connect timeout, 10 seconds

        try {
            while (count > 0 && (status == ConnectionStatus.STATUS_CONNECTING)) {
                Thread.sleep(100);
                count--;
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both an expired wait and a disconnect during the wait end up here, so a link that drops
        // while still connecting is also reported through onConnectTimeout, after the listener's
        // onDisconnected.
        if (status != ConnectionStatus.STATUS_CONNECTED) {
            status = ConnectionStatus.STATUS_DISCONNECT;
            if (listener != null)
                listener.onConnectTimeout();
        }
    }

    private void keepAlive() {
    }

    @Override
    public void onServicesReady() {
        // Only this callback ends a connect attempt successfully; checkConnectTimeout reads the
        // CONNECTED value it sets.
        status = ConnectionStatus.STATUS_CONNECTED;
        if (listener != null)
            listener.onConnected();
    }

    @Override
    public void onTemperature(float temperature, boolean hasNoise) {
        // Each callback reaches the listener only when one is set; with none, the event is
        // dropped.
        if (listener != null)
            listener.onTemperature(temperature, hasNoise);
    }


    @Override
    public void onRecordDeleted(int code) {
        if (listener != null)
            listener.onRecordDeleted(code);
    }

    public void connect(BluetoothDevice device) {
        // Set first, so a services-ready callback that comes before connect returns stands.
        status = ConnectionStatus.STATUS_CONNECTING;
        connection.connect(device, this);
    }

    @Override
    public void onInfo(MeterInfo meterInfo) {
        if (listener != null)
            listener.onInfo(meterInfo);
    }

    @Override
    public void onStripStatus(StripStatus stripStatus) {
        if (listener != null)
            listener.onStripStatus(stripStatus);
    }

    @Override
    public void onRecord(MeasurementRecord measurementRecord) {
        if (listener != null)
            listener.onRecord(measurementRecord);
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }


    @Override
    public void onValue(Date time, float mgDl) {
        if (listener != null)
            listener.onTimedValue(time, mgDl);
    }

    @Override
    public void onSerialNumber(byte[] deviceId) {
        if (listener != null)
            listener.onSerialNumber(deviceId);
    }

    @Override
    public void onDisconnected() {
        status = ConnectionStatus.STATUS_DISCONNECT;
        if (listener != null)
            listener.onDisconnected();
    }

    @Override
    public void onVoltage(float voltage, boolean lowBattery) {
        if (listener != null)
            listener.onVoltage(voltage, lowBattery);
    }

    @Override
    public void onSleepSetAck() {
        if (listener != null)
            listener.onSleepSetAck();
    }



    public boolean start() {
        boolean res = true;
        // A second start while already running returns true without starting another thread.
        if (running == false) {
            if (!connection.isBluetoothReady()) {
                Log.d(TAG, "Setup BLE Fail");
                res = false;
            } else {
                running = true;
                status = ConnectionStatus.STATUS_DISCONNECT;

                // Each pass picks a branch from status and then sleeps 1 s. Exceptions are printed
                // and the loop goes on, so only running turning false ends it.
                new Thread(new Runnable() {
                    public void run() {
                        while(running) {
                            try {
                                if (status == ConnectionStatus.STATUS_DISCONNECT)
                                    finishDisconnect();
                                else if (status == ConnectionStatus.STATUS_CONNECTING) {
                                    checkConnectTimeout();
                                } else if (status == ConnectionStatus.STATUS_CONNECTED) {
                                    keepAlive();
                                }

                                Thread.sleep(1000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }

        return res;
    }


    /**
     * The client is closed only if start succeeded. The monitor thread exits after finishing its
     * current pass.
     */
    public void stop() {
        if (running)
            connection.close();
        // running is cleared after close, so a second stop does not close the client again.
        running = false;
    }

}
