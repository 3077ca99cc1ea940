/*
 * Maps meter codes to a model name and display label in a static table filled once at class load,
 * and lists the states of a meter session.
 */
package com.OBDELIN.android.PBGM;

import java.util.HashMap;

public class MeterModels
{
    public static class MeterModel
    {
        // Model name
        public String name;

        // Display label
        public String label;

        MeterModel(String name, String label){
            this.name = name;
            this.label = label;
        }
    }

    public enum MeterState
    {
        WAIT,
        HAND_SHAKE,
        GET_METER_INFO,
        DOWNLOAD_RECORD,
        WAIT_STRIP,
        STRIP_MODE,
        CODECARD_MODE,
        RESPONSE_MODE
    }

    /**
     * Keyed by meter code; a code with no entry gives null from get. The map is public and
     * mutable, so any write is seen by every reader.
     */
    public final static HashMap<Integer, MeterModel> models = new HashMap<>();

    static {
        models.put(255, new MeterModel("NA", "NA"));
        models.put(0, new MeterModel("PBGM", "PBGM Strip"));
        models.put(10, new MeterModel("iCONNECT", "OK-2"));
        models.put(11, new MeterModel("Smart BGM", "OK-14C"));
    }
}
