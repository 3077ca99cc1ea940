/*
 * Command codes carried in byte 3 of a packet and matched through getCode in the client's
 * dispatch. Requests and acknowledgements come in pairs where the ack code is one lower, for
 * example APP_READ_SN 0x75 and APP_READ_SN_ACK 0x74.
 */
package com.vellanor.meter.link.sdk.core.model;

public  enum MeterCommand {
    UNKNOWN(0),
    METER_REQUEST_APP_ACK(0x50),
    METER_REQUEST_APP(0x51),

    METER_REPORT_STATUS_ACK(0x52),
    METER_REPORT_STATUS(0x53),

    METER_REPORT_VALUE_ACK(0x56),
    METER_REPORT_VALUE(0x57),

    METER_ASK_DATE_ACK(0x58),
    METER_ASK_DATE(0x59),

    APP_LINK_METER_ACK(0x70),
    APP_LINK_METER(0x71),

    APP_READ_SN_ACK(0x74),
    APP_READ_SN(0x75),

    APP_READ_INFO_ACK(0x76),
    APP_READ_INFO(0x77),

    APP_READ_TEMP_ACK(0x78),
    APP_READ_TEMP     (0x79),

    APP_READ_VOLTAGE_ACK(0x7A),
    APP_READ_VOLTAGE(0x7B),

    APP_DOWNLOAD_RECORD_ACK(0x7C),
    APP_DOWNLOAD_RECORD(0x7D),

    APP_DELETE_RECORD_ACK(0x7E),
    APP_DELETE_RECORD(0x7F),

    APP_SET_DISPLAY_ACK(0x80),
    APP_SET_DISPLAY(0x81),

    APP_REQUEST_SLEEPSET_ACK(0x8A),
    APP_REQUEST_SLEEPSET(0x8B),

    MAX  (0xFF);



    /**
     * Compared with an unsigned byte, so only codes from 0 to 255 can ever match.
     */
    int code;

    MeterCommand(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
