package com.alvatia.library.alarm;

/**
 * One repeat day of an alarm, as listed in a SetRepeatModel.
 */
public class RepeatModel {
}
