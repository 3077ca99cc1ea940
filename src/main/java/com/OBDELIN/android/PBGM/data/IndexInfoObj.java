package com.OBDELIN.android.PBGM.data;

import com.a.c.i;

/**
 * Top-level index holding compatibility info and meter resource info.
 */
public class IndexInfoObj {
    public CompatibleInfoObj compatible_info;
    public i meter_resources_info;
}
