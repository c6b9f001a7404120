/*
 * Carries a list of msisdn and profile pairs in a form Android can parcel, and the same object is
 * stored as Gson JSON by Database. The parcel begins with a one-byte flag, 1 followed by the list
 * or 0 for a null list, and the reading constructor mirrors that flag so a null list comes back as
 * null. Each Item writes its two strings as msisdn then profile and reads them back in that order.
 */
package com.alvatia.library.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProfileItem implements Parcelable {
    /**
     * Starts empty, but can be null after reading a parcel whose flag byte was 0.
     */
    public ArrayList<Item> list = new ArrayList<>();

    public ProfileItem() {

    }

    public static final Creator<ProfileItem> CREATOR = new Creator<ProfileItem>() {
        @Override
        public ProfileItem createFromParcel(Parcel in) {
            return new ProfileItem(in);
        }

        @Override
        public ProfileItem[] newArray(int size) {
            return new ProfileItem[size];
        }
    };

    /**
     * Must read exactly what writeToParcel wrote, in the same order, or the parcel stream goes out
     * of step.
     */
    protected ProfileItem(Parcel in) {
        if (in.readByte() == 0x01) {
            list = new ArrayList<Item>();
            // The Item class loader lets readList find Item.CREATOR for each element.
            in.readList(list, Item.class.getClassLoader());
        } else {
            list = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (list == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(list);
        }
    }

    public static class Item implements Parcelable {
        public String msisdn;
        public String profile;

        public Item() {
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        /**
         * Reads msisdn first and profile second, matching writeToParcel.
         */
        protected Item(Parcel in) {
            msisdn = in.readString();
            profile = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(msisdn);
            dest.writeString(profile);
        }
    }
}
