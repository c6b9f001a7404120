/*
 * Holds one caller record as public string fields plus a ProfileItem, filled by ContactDBManager
 * lookups or set directly. Most getters turn a null or empty field into a default: an empty
 * string, or fixed values for status, ratio, likes and duration. Parcelable support writes
 * nineteen strings and then the profiles object. The Parcel constructor reads them back in exactly
 * that order, so the two lists must change together.
 */
package com.alvatia.library.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

// Data Class / cursor
public class ContactItem implements Parcelable {
    public String caller_id;
    public String msisdn;
    public String name;
    public String name_phone_book;
    public String status_caller;
    public String video_caller;
    public String status;
    public String device;
    public String created_date;
    public String email;
    public String caller_pic;
    public String profile_status;
    public String ratio;
    public String gender;
    public String total_video_likes;
    public String like_status;
    public String duration;
    public String video_thumb;

    public String video_path;

    /**
     * Starts as an empty ProfileItem, but database lookups or unparcelling can replace it with
     * null.
     */
    public ProfileItem profiles = new ProfileItem();

    public String getLike_status() {
        return like_status;
    }

    public String getVideo_path() {
        return video_path;
    }

    /**
     * Returns an empty string for a null or empty name, while getName(defaultName) returns the
     * given fallback.
     */
    public String getName() {
        return TextUtils.isEmpty(name) ? "" : name;
    }

    public String getName(String defaultName) {
        return !TextUtils.isEmpty(name) ? name : defaultName;
    }

    public String getCaller_id() {
        return TextUtils.isEmpty(caller_id) ? "" : caller_id;
    }

    public String getMsisdn() {
        return TextUtils.isEmpty(msisdn) ? "" : msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getName_phone_book(String defaultValue) {
        return !TextUtils.isEmpty(name_phone_book) ? name_phone_book : defaultValue;
    }

    /**
     * Only null is replaced; an empty email is returned as it is.
     */
    public String getEmail() {
        return email == null ? "" : email;
    }

    public String getVideo_caller() {
        return TextUtils.isEmpty(video_caller) ? "" : video_caller;
    }

    public void setVideo_caller(String video_caller) { this.video_caller = video_caller; }

    public String getStatusCaller() {
        // A null or empty status falls back to a fixed greeting text.
        return TextUtils.isEmpty(status_caller) ? "Hai Saya menggunakan AlvaTia" : status_caller;
    }

    public String getDevice() {
        return TextUtils.isEmpty(device) ? "" : device;
    }

    /**
     * 4:5 is used when no ratio is set, as happens for items returned by getCallerByID.
     */
    public String getRatio() {
        return TextUtils.isEmpty(ratio) ? "4:5" : ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public String getGender() {
        return TextUtils.isEmpty(gender) ? "" : gender;
    }

    /**
     * Likes stay a string, and the default is the text "0".
     */
    public String getTot_like() {
        return TextUtils.isEmpty(total_video_likes) ? "0" : total_video_likes;
    }

    /**
     * This default of "5" is also what insertContact stores when duration is empty.
     */
    public String getDuration() {
        return TextUtils.isEmpty(duration) ? "5" : duration;
    }

    public String getProfile_status() {
        return TextUtils.isEmpty(profile_status) ? "" : profile_status;
    }

    public String getCaller_pic() {
        return TextUtils.isEmpty(caller_pic) ? "" : caller_pic;
    }

    public String getThumb_video() {
        return TextUtils.isEmpty(video_thumb) ? "" : video_thumb;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; any mismatch shifts every
     * later value.
     */
    protected ContactItem(Parcel in) {
        caller_id = in.readString();
        msisdn = in.readString();
        name = in.readString();
        name_phone_book = in.readString();
        status_caller = in.readString();
        video_caller = in.readString();
        status = in.readString();
        device = in.readString();
        created_date = in.readString();
        email = in.readString();
        caller_pic = in.readString();
        profile_status = in.readString();
        ratio = in.readString();
        gender = in.readString();
        total_video_likes = in.readString();
        like_status = in.readString();
        duration = in.readString();
        video_thumb = in.readString();
        video_path = in.readString();
        // The ProfileItem class loader is needed to rebuild the object that writeValue wrote.
        profiles = (ProfileItem) in.readValue(ProfileItem.class.getClassLoader());
    }

    public static final Creator<ContactItem> CREATOR = new Creator<ContactItem>() {
        @Override
        public ContactItem createFromParcel(Parcel in) {
            return new ContactItem(in);
        }

        @Override
        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(caller_id);
        dest.writeString(msisdn);
        dest.writeString(name);
        dest.writeString(name_phone_book);
        dest.writeString(status_caller);
        dest.writeString(video_caller);
        dest.writeString(status);
        dest.writeString(device);
        dest.writeString(created_date);
        dest.writeString(email);
        dest.writeString(caller_pic);
        dest.writeString(profile_status);
        dest.writeString(ratio);
        dest.writeString(gender);
        dest.writeString(total_video_likes);
        dest.writeString(like_status);
        dest.writeString(duration);
        dest.writeString(video_thumb);
        dest.writeString(video_path);
        // profiles must stay last so that it matches the final read in the Parcel constructor.
        dest.writeValue(profiles);
    }

    public ContactItem() {
    }
}
