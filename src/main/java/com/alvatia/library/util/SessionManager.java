/*
 * Persists app data as JSON strings in shared preferences: the alarm and repeat lists, the user's
 * profile and a RawModel snapshot, each under its own key. Every save serialises with the shared
 * Gson and writes through the alarm package's PreferenceUtil editor using commit. The write
 * therefore finishes on the calling thread, and its boolean result is ignored. Each reader pulls
 * the string back and parses it into a new object. saveProfile reads the stored profile first and
 * merges into it, while the other saves replace the stored value whole.
 */
package com.alvatia.library.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.alvatia.library.alarm.AlarmListModel;
import com.alvatia.library.alarm.SetRepeatModel;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.pojo.RawModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores JSON snapshots in shared preferences through com.alvatia.library.alarm.PreferenceUtil.
 * Key names come from this package's PreferenceUtil or from fixed strings.
 */
public class SessionManager
{
    /**
     * One Gson shared by every method here; a Gson instance can be used from several threads.
     */
    private static final Gson gson = new Gson();

    /**
     * Stores the whole list as one JSON array, replacing the previous one. An empty list is
     * written as [] and read back as an empty ArrayList. A null list becomes the text null, which
     * getAlarmArrayList turns back into null.
     */
    public static void saveAlarmArrayList(Context context,List<AlarmListModel> list)
    {
        String json = gson.toJson(list);
        // commit writes synchronously, so the calling thread waits for the disk write before this
        // method returns.
        com.alvatia.library.alarm.PreferenceUtil.getEditor(context).putString(PreferenceUtil.ALARM,json).commit();
    }

    /**
     * Same scheme as saveAlarmArrayList, but under REPEAT_ALARM. The whole previous repeat list is
     * replaced.
     */
    public static void saveAlarmRepeatArrayList(Context context,List<SetRepeatModel> list){
        String json = gson.toJson(list);
        com.alvatia.library.alarm.PreferenceUtil.getEditor(context).putString(PreferenceUtil.REPEAT_ALARM,json).commit();
    }

    /**
     * Returns null when no alarm list has been saved, since Gson yields null for a null string.
     * Callers must check before iterating.
     */
    public static ArrayList<AlarmListModel> getAlarmArrayList(Context context)
    {
        String json = com.alvatia.library.alarm.PreferenceUtil.getPref(context).getString(PreferenceUtil.ALARM,null);
        // Guava's TypeToken keeps the generic argument through its anonymous subclass. Gson
        // therefore builds AlarmListModel elements instead of generic maps.
        java.lang.reflect.Type type = new TypeToken<ArrayList<AlarmListModel>>(){}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Merges the argument into the stored profile field by field and saves the result under "own".
     * A field that is null in the argument keeps its stored value, so nothing can be cleared to
     * null this way. Example: stored name A and email e1, plus an argument with name B and email
     * null, saves name B and email e1. When no profile is stored yet, the argument is saved as it
     * is.
     */
    public static ContactItem saveProfile(Context context, ContactItem contactItem)
    {
        // Read first so the merge below starts from what is already stored. Null means nothing has
        // been saved yet.
        ContactItem own = getProfile(context);

        if (own != null)
        {
            if (contactItem.name != null)
            {
                own.name = contactItem.name;
            }
            if (contactItem.name_phone_book != null)
            {
                own.name_phone_book = contactItem.name_phone_book;
            }
            if (contactItem.email != null)
            {
                own.email = contactItem.email;
            }
            if (contactItem.caller_pic != null)
            {
                own.caller_pic = contactItem.caller_pic;
            }

            if (contactItem.video_caller != null)
            {
                own.video_caller = contactItem.video_caller;
            }

            if (contactItem.status_caller != null)
            {
                own.status_caller = contactItem.status_caller;
            }

            // profiles is taken only if it holds at least one entry, so an empty list keeps the
            // stored one. When profiles is non-null, its list must also be non-null, or size()
            // throws.
            if (contactItem.profiles != null && contactItem.profiles.list.size() > 0)
            {
                own.profiles = contactItem.profiles;
            }

            if (contactItem.profile_status != null)
            {
                own.profile_status = contactItem.profile_status;
            }

            if (contactItem.device != null)
            {
                own.device = contactItem.device;
            }

             if (contactItem.gender!= null)
             {
                 own.gender= contactItem.gender;
             }

             if (contactItem.ratio != null)
             {
                 own.ratio= contactItem.ratio;
             }

            if (contactItem.total_video_likes != null)
            {
                own.total_video_likes= contactItem.total_video_likes;
            }

            // From here the merged stored copy is serialised and returned, not the caller's
            // object. The caller's ContactItem is left unchanged, and any field not checked above
            // comes from the stored copy.
            contactItem = own;
        }

        String contact = gson.toJson(contactItem, ContactItem.class);
        // The literal key "own" must match the one read in getProfile.
        com.alvatia.library.alarm.PreferenceUtil.getEditor(context).putString("own", contact).commit();
        return contactItem;
    }

    /**
     * Returns null when the "own" entry is missing or empty, since TextUtils.isEmpty covers both
     * null and "". Otherwise each call parses a new ContactItem, so edits to it stay in memory
     * until passed to saveProfile.
     */
    public static ContactItem getProfile(Context context)
    {
        String json = com.alvatia.library.alarm.PreferenceUtil.getPref(context).getString("own", null);

        if (!TextUtils.isEmpty(json))
        {
            return gson.fromJson(json, ContactItem.class);
        }
        else
        {
            return null;
        }
    }

    /*
    * A method for save data user globally.
    * Model : RawModel.class
    * saved this data in sharepreferences
    * */
    public static RawModel saveRawModel(Context context,RawModel rawModel){
        // Each block below keeps a non-empty value by setting it back as is and replaces an empty
        // string with null. The caller's object is changed in place and then returned. Gson leaves
        // null fields out of its JSON by default, so an empty field drops out of the snapshot and
        // reads back as null. Example: name "" becomes null, is not written, and after getRawModel
        // getName() gives null.
        if (!TextUtils.isEmpty(rawModel.getCaller_id()))
        {
            rawModel.setCaller_id(rawModel.getCaller_id());
        }else
        {
            rawModel.setCaller_id(null);
        }

        if (!TextUtils.isEmpty(rawModel.getAction()))
        {
            rawModel.setAction(rawModel.getAction());
        }else
        {
            rawModel.setAction(null);
        }

        if (!TextUtils.isEmpty(rawModel.getMsisdn()))
        {
            rawModel.setMsisdn(rawModel.getMsisdn());
        }else
        {
            rawModel.setMsisdn(null);
        }

        if (!TextUtils.isEmpty(rawModel.getName()))
        {
            rawModel.setName(rawModel.getName());
        }else
        {
            rawModel.setName(null);
        }

        if (!TextUtils.isEmpty(rawModel.getGender()))
        {
            rawModel.setGender(rawModel.getGender());
        }else
        {
            rawModel.setGender(null);
        }

        if (!TextUtils.isEmpty(rawModel.getEmail()))
        {
            rawModel.setEmail(rawModel.getEmail());
        }else
        {
            rawModel.setEmail(null);
        }

        if (!TextUtils.isEmpty(rawModel.getProfile_status()))
        {
            rawModel.setProfile_status(rawModel.getProfile_status());
        }else
        {
            rawModel.setProfile_status(null);
        }

        if (!TextUtils.isEmpty(rawModel.getStatus_caller()))
        {
            rawModel.setStatus_caller(rawModel.getStatus_caller());
        }else
        {
            rawModel.setStatus_caller(null);
        }

        if (!TextUtils.isEmpty(rawModel.getSerial_sim()))
        {
            rawModel.setSerial_sim(rawModel.getSerial_sim());
        }else
        {
            rawModel.setSerial_sim(null);
        }

        if (!TextUtils.isEmpty(rawModel.getCcode()))
        {
            rawModel.setCcode(rawModel.getCcode());
        }else
        {
            rawModel.setCcode(null);
        }
        if (!TextUtils.isEmpty(rawModel.getCaller_id_like()))
        {
            rawModel.setCaller_id_like(rawModel.getCaller_id_like());
        }else
        {
            rawModel.setCaller_id_like(null);
        }

        if (!TextUtils.isEmpty(rawModel.getApp_version()))
        {
            rawModel.setApp_version(rawModel.getApp_version());
        }else
        {
            rawModel.setApp_version(null);
        }
        if (!TextUtils.isEmpty(rawModel.getDevice_id()))
        {
            rawModel.setDevice_id(rawModel.getDevice_id());
        }else
        {
            rawModel.setDevice_id(null);
        }
        if (!TextUtils.isEmpty(rawModel.getOs()))
        {
            rawModel.setOs(rawModel.getOs());
        }else
        {
            rawModel.setOs(null);
        }
        if (!TextUtils.isEmpty(rawModel.getSource()))
        {
            rawModel.setSource(rawModel.getSource());
        }else
        {
            rawModel.setSource(null);
        }
        if (!TextUtils.isEmpty(rawModel.getRef()))
        {
            rawModel.setRef(rawModel.getRef());
        }else
        {
            rawModel.setRef(null);
        }
        if (!TextUtils.isEmpty(rawModel.getVideo_like()))
        {
            rawModel.setVideo_like(rawModel.getVideo_like());
        }else
        {
            rawModel.setVideo_like(null);
        }

        if (!TextUtils.isEmpty(rawModel.getVideo_caller()))
        {
            rawModel.setVideo_caller(rawModel.getVideo_caller());
        }else
        {
            rawModel.setVideo_caller(null);
        }
        if (!TextUtils.isEmpty(rawModel.getStatus()))
        {
            rawModel.setStatus(rawModel.getStatus());
        }else
        {
            rawModel.setStatus(null);
        }
        if (!TextUtils.isEmpty(rawModel.getType()))
        {
            rawModel.setType(rawModel.getType());
        }else
        {
            rawModel.setType(null);
        }
        if (!TextUtils.isEmpty(rawModel.getLang()))
        {
            rawModel.setLang(rawModel.getLang());
        }else
        {
            rawModel.setLang(null);
        }
        if (!TextUtils.isEmpty(rawModel.getDeal_id()))
        {
            rawModel.setDeal_id(rawModel.getDeal_id());
        }else
        {
            rawModel.setDeal_id(null);
        }
        if (!TextUtils.isEmpty(rawModel.getContent_id()))
        {
            rawModel.setContent_id(rawModel.getContent_id());
        }else
        {
            rawModel.setContent_id(null);
        }
        if (!TextUtils.isEmpty(rawModel.getReferrer()))
        {
            rawModel.setReferrer(rawModel.getReferrer());
        }else
        {
            rawModel.setReferrer(null);
        }
        if (!TextUtils.isEmpty(rawModel.getOtp()))
        {
            rawModel.setOtp(rawModel.getOtp());
        }else
        {
            rawModel.setOtp(null);
        }
        if (!TextUtils.isEmpty(rawModel.getCaller_id_target()))
        {
            rawModel.setCaller_id_target(rawModel.getCaller_id_target());
        }else
        {
            rawModel.setCaller_id_target(null);
        }
        if (!TextUtils.isEmpty(rawModel.getId()))
        {
            rawModel.setId(rawModel.getId());
        }else
        {
            rawModel.setId(null);
        }
        if (!TextUtils.isEmpty(rawModel.getLast_updated()))
        {
            rawModel.setLast_updated(rawModel.getLast_updated());
        }else
        {
            rawModel.setLast_updated(null);
        }
        if (!TextUtils.isEmpty(rawModel.getReg_id()))
        {
            rawModel.setReg_id(rawModel.getReg_id());
        }else
        {
            rawModel.setReg_id(null);
        }
        if (!TextUtils.isEmpty(rawModel.getProfile()))
        {
            rawModel.setProfile(rawModel.getProfile());
        }else
        {
            rawModel.setProfile(null);
        }

        if (!TextUtils.isEmpty(rawModel.getSource_content()))
        {
            rawModel.setSource_content(rawModel.getSource_content());
        }else
        {
            rawModel.setSource_content(null);
        }
        if (!TextUtils.isEmpty(rawModel.getUrl()))
        {
            rawModel.setUrl(rawModel.getUrl());
        }else
        {
            rawModel.setUrl(null);
        }

        if (!TextUtils.isEmpty(rawModel.getPrice()))
        {
            rawModel.setPrice(rawModel.getPrice());
        }else
        {
            rawModel.setPrice(null);
        }
        if (!TextUtils.isEmpty(rawModel.getReward_id()))
        {
            rawModel.setReward_id(rawModel.getReward_id());
        }else
        {
            rawModel.setReward_id(null);
        }

        if (!TextUtils.isEmpty(rawModel.getAction()))
        {
            rawModel.setAction(rawModel.getAction());
        }else
        {
            rawModel.setAction(null);
        }
        if (!TextUtils.isEmpty(rawModel.getContentID()))
        {
            rawModel.setContentID(rawModel.getContentID());
        }else
        {
            rawModel.setContentID(null);
        }
        if (!TextUtils.isEmpty(rawModel.getTrx_id()))
        {
            rawModel.setTrx_id(rawModel.getTrx_id());
        }else
        {
            rawModel.setTrx_id(null);
        }
        if (!TextUtils.isEmpty(rawModel.getProduct_purchased()))
        {
            rawModel.setProduct_purchased(rawModel.getProduct_purchased());
        }else
        {
            rawModel.setProduct_purchased(null);
        }
        if (!TextUtils.isEmpty(rawModel.getPeriod()))
        {
            rawModel.setPeriod(rawModel.getPeriod());
        }else
        {
            rawModel.setPeriod(null);
        }
        if (!TextUtils.isEmpty(rawModel.getId_alarm()))
        {
            rawModel.setId_alarm(rawModel.getId_alarm());
        }else
        {
            rawModel.setId_alarm(null);
        }
        if (!TextUtils.isEmpty(rawModel.getLabel()))
        {
            rawModel.setLabel(rawModel.getLabel());
        }else
        {
            rawModel.setLabel(null);
        }
        if (!TextUtils.isEmpty(rawModel.getYear()))
        {
            rawModel.setYear(rawModel.getYear());
        }else
        {
            rawModel.setYear(null);
        }

        if (!TextUtils.isEmpty(rawModel.getMonth()))
        {
            rawModel.setMonth(rawModel.getMonth());
        }else
        {
            rawModel.setMonth(null);
        }
        if (!TextUtils.isEmpty(rawModel.getDate()))
        {
            rawModel.setDate(rawModel.getDate());
        }else
        {
            rawModel.setDate(null);
        }
        if (!TextUtils.isEmpty(rawModel.getHour()))
        {
            rawModel.setHour(rawModel.getHour());
        }else
        {
            rawModel.setHour(null);
        }
        if (!TextUtils.isEmpty(rawModel.getMinute()))
        {
            rawModel.setMinute(rawModel.getMinute());
        }else
        {
            rawModel.setMinute(null);
        }
        if (!TextUtils.isEmpty(rawModel.getTimeInMs()))
        {
            rawModel.setTimeInMs(rawModel.getTimeInMs());
        }else
        {
            rawModel.setTimeInMs(null);
        }
        if (!TextUtils.isEmpty(rawModel.getVideostock()))
        {
            rawModel.setVideostock(rawModel.getVideostock());
        }else
        {
            rawModel.setVideostock(null);
        }
        if (!TextUtils.isEmpty(rawModel.getDeeplink()))
        {
            rawModel.setDeeplink(rawModel.getDeeplink());
        }else
        {
            rawModel.setDeeplink(null);
        }
        if (!TextUtils.isEmpty(rawModel.getFilename()))
        {
            rawModel.setFilename(rawModel.getFilename());
        }else
        {
            rawModel.setFilename(null);
        }
        if (!TextUtils.isEmpty(rawModel.getRepeat()))
        {
            rawModel.setRepeat(rawModel.getRepeat());
        }else
        {
            rawModel.setRepeat(null);
        }
        // The two flags are written back unchanged. Only the text fields go through the
        // empty-to-null step.
        rawModel.setShowcase_finish(rawModel.isShowcase_finish());
        rawModel.setCanceled(rawModel.isCanceled());


        // Replaces the whole snapshot. Unlike saveProfile there is no merge, so a field left null
        // here erases the value saved before.
        String json = gson.toJson(rawModel,RawModel.class);
        // The literal key "raw_model" must match the one read in getRawModel.
        com.alvatia.library.alarm.PreferenceUtil.getEditor(context).putString("raw_model",json).commit();
        return rawModel;
    }

    /**
     * Reader for the snapshot; returns null when none is stored or it is empty.
     */
    public static RawModel getRawModel(Context context){
        String json = com.alvatia.library.alarm.PreferenceUtil.getPref(context).getString("raw_model",null);
        if(!TextUtils.isEmpty(json)){
            // Each call parses a new RawModel, so changes to the returned object persist only if
            // it is passed back to saveRawModel.
            return gson.fromJson(json,RawModel.class);
        }else{
            return null;
        }
    }
}
