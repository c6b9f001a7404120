/*
 * Maps video ids to paths under the app's private files directory. Any "/" in an id is replaced
 * with "^" so the whole id becomes one file name instead of nested folders. Example:
 * "user/clip.mp4" becomes "user^clip.mp4". getVideoUri returns null for a null context or an empty
 * id.
 */
package com.alvatia.library.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class CallerVideoManager {
    static final String DIR_NAME = "alvatia_video";
    static final String DIS_NAME = "video_profile";
    static final String DIR_NAME_ALARM = "alvatia_video_alarm";

    public static Uri getVideoUri(Context context, String videoId) {
        if (context == null || TextUtils.isEmpty(videoId)) {
            return null;
        }
        String fileName = generateFileName(videoId);
        return Uri.parse(getDirPath(context) + File.separator + fileName);
    }

    public static String getDirPath(Context context){
        return context.getFilesDir().getPath() + File.separator + DIR_NAME;
    }

    public static String getDirPathAlarm(Context context){
        return context.getFilesDir().getPath() + File.separator + DIR_NAME_ALARM;
    }

    public static String generateFileName(String name){
        return name.replace("/", "^");
    }

    public static String generateUniversalName(String path){
        return path.replace("/", "^");
    }

    public static String getDisPath(Context context){
        return context.getFilesDir().getPath() + File.separator + DIS_NAME;
    }


}
