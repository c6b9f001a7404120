/*
 * Small replacement for the TimeKeeper alarm library: one alarm, an id and the wall-clock time
 * (ms) it is due at. Parcelable, so due alarms travel in the "alarms" extra of the broadcast.
 */
package com.tomergoldst.timekeeper.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An alarm; persist says whether TimeKeeper keeps it in its store.
 */
public class Alarm implements Parcelable {
    private final String uid;
    private final long time;
    private boolean persist;

    public Alarm(String uid, long time) {
        this.uid = uid;
        this.time = time;
    }

    private Alarm(Parcel in) {
        uid = in.readString();
        time = in.readLong();
        persist = in.readInt() != 0;
    }

    public String getUid() {
        return uid;
    }

    public long getTime() {
        return time;
    }

    public boolean isPersist() {
        return persist;
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeLong(time);
        dest.writeInt(persist ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
}
