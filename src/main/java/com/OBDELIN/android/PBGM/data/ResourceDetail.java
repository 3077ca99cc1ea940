/*
 * Pairs an HTML zip URL with a long version number for one resource.
 */
package com.OBDELIN.android.PBGM.data;

public class ResourceDetail {
    public String html_zip_url;
    public long version;
}
