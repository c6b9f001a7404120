/*
 * Mutable holder pairing a time in milliseconds with a list of RepeatModel entries; the
 * constructor and setter keep the caller's list itself, so later changes to that list show
 * through.
 */
package com.alvatia.library.alarm;

import java.util.ArrayList;

public class SetRepeatModel {
    private long timeInMs;
    private ArrayList<RepeatModel> listRepeatDays;

    public SetRepeatModel(long timeInMs, ArrayList<RepeatModel> listRepeatDays) {
        this.timeInMs = timeInMs;
        this.listRepeatDays = listRepeatDays;
    }

    public long getTimeInMs() {
        return timeInMs;
    }

    public void setTimeInMs(long timeInMs) {
        this.timeInMs = timeInMs;
    }

    public ArrayList<RepeatModel> getListRepeatDays() {
        return listRepeatDays;
    }

    public void setListRepeatDays(ArrayList<RepeatModel> listRepeatDays) {
        this.listRepeatDays = listRepeatDays;
    }
}
