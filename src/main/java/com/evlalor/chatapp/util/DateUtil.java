/*
 * Formats epoch milliseconds as yyyy-MM-dd HH:mm in the device's default time zone.
 */
package com.evlalor.chatapp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static String convertDateString(Long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
