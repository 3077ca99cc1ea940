/*
 * Groups two AndroidObj entries, one per field, with an HTML zip URL string.
 */
package com.OBDELIN.android.PBGM.data;

public class CompatibleInfoObj {
    public AndroidObj android;
    public AndroidObj ios;
    public String html_zip_url;
}
