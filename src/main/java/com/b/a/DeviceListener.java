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

    /**
     * BleManager maps MeterListener callbacks onto these names: onWeight gets temperatures, onCode
     * deleted-record codes, onDeviceInfo records, onData serial bytes, onScanFinished date
     * requests.
     */
    public void onFrame(MeterInfo meterInfo);
    public void onCode(int number);
    public void onMeasurement(StripStatus measurementStatus);
    public void onResistance(float adc, boolean milli);  // 电阻值
    public void onWeight(float temperature, boolean ambient);
    public void onTimedValue(Date time, float value);
    public void onDeviceInfo(MeasurementRecord measurementRecord);
    public void onData(byte[] data);
    public void onDevicesFound(List<BluetoothDevice> devices); // 搜索到的设备
    public void onConnectTimeout();
    public void onScanFinished();
}
