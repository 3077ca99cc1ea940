/*
 * Read-only holder for one downloaded measurement: the meter's timestamp, the big-endian value and
 * the raw status byte, built by handleRecordReport.
 */
package com.vellanor.meter.link.sdk.core.model;

import java.util.Date;

public class MeasurementRecord {


    private Date date;
    private float value;
    private int status;

    public MeasurementRecord(Date date, float value, int status) {
        this.date = date;
        this.value = value;
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    public float getValue() {
        return value;
    }

    public int getStatus() {
        return status;
    }
}
