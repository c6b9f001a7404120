/*
 * Intent extra keys for passing a video URL or list.
 */
package com.alvatia.library.util;

public class Constants {
	public static final String VIDEO_URL = "VIDEO_URL";
	public static final String VIDEO_LIST = "VIDEO_LIST";
}
