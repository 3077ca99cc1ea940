/*
 * Callbacks the client invokes from inside its GATT callbacks, one for each decoded packet kind
 * plus service readiness and disconnection; the client checks for a null listener first.
 */
package com.vellanor.meter.link.sdk.core.model;

import java.util.Date;

public interface MeterListener {
    void onServicesReady();
    void onDisconnected();
    void onStripStatus(StripStatus status);
    void onValue(Date date, float value);
    void onSleepSetAck();
    void onInfo(MeterInfo info);
    void onTemperature(float temp,boolean hasNoise);
    void onSerialNumber(byte[] value);
    void onVoltage(float value,boolean lowBattery);
    void onRecord(MeasurementRecord record);
    void onRecordDeleted(int status);

}
