/*
 * Mutable holder that handleInfoReport fills with version text, meter type and serial text. The
 * defaults are empty strings and MeterType.UNKNOWN, and the getters return these until a setter
 * runs.
 */
package com.vellanor.meter.link.sdk.core.model;

public class MeterInfo {
    private String version="";

    private MeterType type= MeterType.UNKNOWN;

    private String serialNumber="";

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setType(MeterType type) {
        this.type = type;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public MeterType getType() {
        return type;
    }
}
