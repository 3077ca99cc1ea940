/*
 * Strip and measurement states reported in byte 5 of a status packet and passed to onStripStatus.
 */
package com.vellanor.meter.link.sdk.core.model;

public enum StripStatus {
    UNKNOWN(0),
    STRIP_INSERTED(1),
    STRIP_REMOMVED(2),
    STRIP_INVALID(3),
    STRIP_USED(4),
    LOW_BATTERY(5),
    OVER_TEMPATURE(6),
    BLOOD_NOT_ENOUGH(7),
    BLOOD_IS_IN(8);

    long code;

    StripStatus(long code) {
        this.code = code;
    }


    /**
     * Codes 1 through 8 map to the constant declared with that code, and any other value,
     * including 0, gives UNKNOWN. The switch does not read the code field, so a new constant needs
     * both a code and a case here.
     */
    public static StripStatus fromCode(int code) {

        StripStatus stripStatus;

        switch (code) {
            case 1:
                stripStatus = STRIP_INSERTED;
                break;
            case 2:
                stripStatus = STRIP_REMOMVED;
                break;
            case 3:
                stripStatus = STRIP_INVALID;
                break;
            case 4:
                stripStatus=STRIP_USED;
                break;
            case 5:
                stripStatus=LOW_BATTERY;
                break;
            case 6:
                stripStatus=OVER_TEMPATURE;
                break;
            case 7:
                stripStatus=BLOOD_NOT_ENOUGH;
                break;
            case 8:
                stripStatus=BLOOD_IS_IN;
                break;
            default:
                stripStatus = UNKNOWN;
                break;

        }

        return stripStatus;
    }

}
