/*
 * Meter model decoded from byte 7 of an info reply.
 */
package com.vellanor.meter.link.sdk.core.model;

public enum MeterType {
    UNKNOWN(-1),
    PBGM(0);

    int code;

    MeterType(int code) {
        this.code = code;
    }


    /**
     * Maps 0 to PBGM and every other value to UNKNOWN; the -1 code is never matched here.
     */
    public static MeterType fromCode(int code) {

        MeterType meterType;

        switch (code) {
            case 0:
                meterType = PBGM;
                break;

            default:
                meterType = UNKNOWN;
                break;

        }

        return meterType;
    }

}
