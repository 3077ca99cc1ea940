/*
 * Gives the information table's content URI, whose authority must match the one PbgmProvider's URI
 * matcher registers.
 */
package com.OBDELIN.android.PBGM.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class InformationContract implements BaseColumns
{
    public final static Uri CONTENT_URI = Uri.parse(String.format("content://%s.smartpbgm/information", "com.OBDELIN.android.PBGM2"));
}
