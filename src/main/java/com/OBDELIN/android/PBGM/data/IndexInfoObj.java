/*
 * Pairs compatibility info with meter resource data kept as an unparsed Gson JsonElement.
 */
package com.OBDELIN.android.PBGM.data;

import com.google.gson.JsonElement;

public class IndexInfoObj {
    public CompatibleInfoObj compatible_info;
    public JsonElement meter_resources_info;
}
