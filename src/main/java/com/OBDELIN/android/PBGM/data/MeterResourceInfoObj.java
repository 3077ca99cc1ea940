/*
 * Holds two string fields plus five ResourceDetail entries, each giving a zip URL and version.
 */
package com.OBDELIN.android.PBGM.data;

public class MeterResourceInfoObj {
    public String meter;
    public String strip;
    public ResourceDetail meter_about;
    public ResourceDetail company_about;
    public ResourceDetail app_about;
    public ResourceDetail agreement;
    public ResourceDetail movie_manual;
}
