/*
 * Holds one history row as four display strings, with no parsing or checking.
 */
package com.OBDELIN.android.PBGM.data;

/**
 * One row of the monthly history list: day of month, time of day, value and meal-slot label.
 */
public class HistoryData {
    private String day;
    private String time;
    private String value;
    private String type;

    /**
     * Values are kept exactly as given and never change, since the class has only getters.
     */
    public HistoryData(String day, String time, String value, String type) {
        this.day = day;
        this.time = time;
        this.value = value;
        this.type = type;
    }

    public String getDay() {
        return day;
    }

    public String getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
