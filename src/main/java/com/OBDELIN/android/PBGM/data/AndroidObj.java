/*
 * Plain holder pairing a table URL string with a long version number.
 */
package com.OBDELIN.android.PBGM.data;

public class AndroidObj {
    public String table_url;
    public long version;
}
