/*
 * Callbacks that BleManager delivers to the UI: connection state changes, meter data forwarded
 * from the client, the device list from each scan restart, and connect timeouts.
 */
package com.b.a;

import android.bluetooth.BluetoothDevice;

import com.vellanor.meter.link.sdk.core.model.MeasurementRecord;
import com.vellanor.meter.link.sdk.core.model.MeterInfo;
import com.vellanor.meter.link.sdk.core.model.StripStatus;

import java.util.Date;
import java.util.List;

public interface DeviceListener {
    public void onConnected();                 // 连接成功
    public void onDisconnected();           // 断开连接

    public void onInfo(MeterInfo meterInfo);
    public void onRecordDeleted(int status);
    public void onStripStatus(StripStatus measurementStatus);
    public void onVoltage(float adc, boolean milli);  // 电阻值
    public void onTemperature(float temperature, boolean hasNoise);
    public void onTimedValue(Date time, float value);
    public void onRecord(MeasurementRecord measurementRecord);
    public void onSerialNumber(byte[] serialNumber);
    public void onDevicesFound(List<BluetoothDevice> devices); // 搜索到的设备
    /**
     * Called when a connect attempt ends without onServicesReady, including when the link drops
     * while it is still connecting.
     */
    public void onConnectTimeout();
    public void onSleepSetAck();
}
