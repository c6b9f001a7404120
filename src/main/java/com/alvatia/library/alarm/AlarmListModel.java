/*
 * Carries one stored alarm: its id, msisdn, label, date and time strings, status, video and
 * thumbnail, the trigger time in milliseconds, and a repeat list. Instances move between
 * components as a Parcel. writeToParcel and the Parcel constructor handle the same eleven fields
 * in the same order, but repeat is left out of the parcel, so a copy read back has a null repeat.
 * The string getters turn null or empty values into "", so callers test them with isEmpty rather
 * than for null.
 */
package com.alvatia.library.alarm;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class AlarmListModel implements Parcelable {
    private int id_alarm;
    private String msisdn;
    private String label;
    private String year;
    private String month;
    private String date;
    private String time;
    private String status;
    private String video;
    private String thumbnail;

    /**
     * AlarmBroadcastReceiver.notifyUser compares this value with exact equality against the fired
     * alarm's time to find the matching entry.
     */
    private long timeInMs;

    /**
     * Unlike the string fields, this list has no empty default. It stays null when the instance
     * was built from a Parcel.
     */
    private ArrayList<Integer> repeat;


    /**
     * Values are stored exactly as given, and the repeat list is kept by reference. Replacing null
     * with "" happens only in the getters.
     */
    public AlarmListModel(int id_alarm, String msisdn, String label, String year, String month, String date, String time, String status, String video, String thumbnail, long timeInMs, ArrayList<Integer> repeat) {
        this.id_alarm = id_alarm;
        this.msisdn = msisdn;
        this.label = label;
        this.year = year;
        this.month = month;
        this.date = date;
        this.time = time;
        this.status = status;
        this.video = video;
        this.thumbnail = thumbnail;
        this.timeInMs = timeInMs;
        this.repeat = repeat;
    }

    /**
     * Reads must follow writeToParcel's order exactly. A field added to one method needs the same
     * position in the other, or every later field is read into the wrong slot.
     */
    protected AlarmListModel(Parcel in) {
        id_alarm = in.readInt();
        msisdn = in.readString();
        label = in.readString();
        year = in.readString();
        month = in.readString();
        date = in.readString();
        time = in.readString();
        status = in.readString();
        video = in.readString();
        thumbnail = in.readString();
        timeInMs = in.readLong();
    }

    /**
     * AlarmPreviewActivity and AlarmLockscreenActivity only play a video when the id they receive
     * is above 0.
     */
    public int getId_alarm() {
        return id_alarm;
    }

    public void setId_alarm(int id_alarm) {
        this.id_alarm = id_alarm;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a null msisdn comes back as "". The other
     * string getters below follow the same rule.
     */
    public String getMsisdn() {
        if (TextUtils.isEmpty(msisdn)){
            return "";
        }else {
            return msisdn;
        }
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getLabel() {
        if (TextUtils.isEmpty(label)){
            return "";
        }else {
            return label;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getYear() {
        if (TextUtils.isEmpty(year)){
            return "";
        }else {
            return year;
        }
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        if (TextUtils.isEmpty(month)){
            return "";
        }else {
            return month;
        }
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDate() {
        if (TextUtils.isEmpty(date)){
            return "";
        }else {
            return date;
        }
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        if (TextUtils.isEmpty(time)){
            return "";
        }else {
            return time;
        }
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStatus() {
        if (TextUtils.isEmpty(status)){
            return "";
        }else {
            return status;
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Because this returns "" for a missing video, AlarmBroadcastReceiver's isEmpty check switches
     * to the profile's video in that case.
     */
    public String getVideo() {
        if (TextUtils.isEmpty(video)){
            return "";
        }else {
            return video;
        }
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getThumbnail() {
        if (TextUtils.isEmpty(thumbnail)){
            return "";
        }else {
            return thumbnail;
        }
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getTimeInMs() {
        return timeInMs;
    }

    public void setTimeInMs(long timeInMs) {
        this.timeInMs = timeInMs;
    }

    /**
     * This can return null, for example after parceling, unlike the string getters.
     */
    public ArrayList<Integer> getRepeat() {
        return repeat;
    }

    public void setRepeat(ArrayList<Integer> repeat) {
        this.repeat = repeat;
    }

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There are eleven writes and no entry for repeat. The order is the contract read back by the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id_alarm);
        dest.writeString(msisdn);
        dest.writeString(label);
        dest.writeString(year);
        dest.writeString(month);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(status);
        dest.writeString(video);
        dest.writeString(thumbnail);
        dest.writeLong(timeInMs);
    }

    /**
     * Android looks up a static field named CREATOR to rebuild instances. newArray returns an
     * array whose slots are all null.
     */
    public static final Creator<AlarmListModel> CREATOR = new Creator<AlarmListModel>() {
        @Override
        public AlarmListModel createFromParcel(Parcel in) {
            return new AlarmListModel(in);
        }

        @Override
        public AlarmListModel[] newArray(int size) {
            return new AlarmListModel[size];
        }
    };
}
