/*
 * Formats server times given in seconds, multiplying by 1000 before building a Date, and parses
 * one fixed text format into milliseconds. Each call creates its own SimpleDateFormat in the
 * device's default zone and locale.
 */
package com.zennerex.check.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具类(服务端与本地之间的时间单位为秒)
 */
public class TimeUtils {

    /**
     * 今天的消息显示时分，其他日期显示年月日时分
     *
     * @param time  时间(秒)
     * @param today 今天，格式 yyyy-M-d
     */
    public static String timeRule(long time, String today) {
        Date date = new Date(time * 1000);
        // today must use the same unpadded month and day. A zero-padded string never matches, so
        // every time then gets the full form.
        if (new SimpleDateFormat("yyyy-M-d").format(date).equals(today)) {
            return new SimpleDateFormat("HH:mm").format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    /**
     * 按格式显示时间
     *
     * @param pattern  格式
     * @param dateTime 时间(秒)
     */
    public static String getFormattedDateTime(String pattern, long dateTime) {
        return new SimpleDateFormat(pattern).format(new Date(dateTime * 1000));
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 转为毫秒，无法解析时返回 0
     */
    public static long strToTime(String time) {
        try {
            // This returns milliseconds, unlike the seconds the other methods take.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // Zero on a parse failure cannot be told apart from the epoch itself.
            return 0;
        }
    }

    /**
     * 当前时间(秒)
     */
    public static long getTimeSecond() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 毫秒转为 "mm:ss"
     */
    public static String timeToStrMS(long ms) {
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        // Example: 125000 ms gives 125 s, which is 2 min 5 s, so "02:05". Minutes never roll into
        // hours: 3700000 ms gives "61:40".
        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
