/*
 * Formats and parses date-times with three fixed patterns and converts local values to zoned and
 * epoch forms in the system default zone. between chains parsing, betweenSecond and secondsFormat
 * to turn two timestamps into an elapsed time in HH:mm:ss form.
 */
package com.fenvitor.infra.utils;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeUtils {

    /**
     * yyyy-MM-dd HH:mm:ss gives 19 characters, and it is the only pattern between accepts.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * XXX prints the zone offset as in +08:00, or Z when the offset is zero.
     */
    private static final DateTimeFormatter formatterTXXX = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private static final DateTimeFormatter formatter23 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private DateTimeUtils() {
    }

    /**
     * A null date yields an empty string rather than throwing.
     */
    public static String format19(LocalDateTime dateTime) {
        if (dateTime == null) {
            return "";
        }
        return dateTime.format(formatter);
    }

    public static String currDateTime19() {
        LocalDateTime dateTime = LocalDateTime.now();
        return dateTime.format(formatter);
    }

    /**
     * LocalDateTime.now is read in the default zone and then tagged with that zone's offset.
     */
    public static String currDateTime19TXXX() {
        LocalDateTime dateTime = LocalDateTime.now();
        ZonedDateTime zonedDateTime = dateTime.atZone(ZoneId.systemDefault());
        return zonedDateTime.format(formatterTXXX);
    }

    public static String dateTimeFormat19TXXX(LocalDateTime dateTime) {
        ZonedDateTime zonedDateTime = dateTime.atZone(ZoneId.systemDefault());
        return zonedDateTime.format(formatterTXXX);
    }

    public static String currDateTime23() {
        LocalDateTime dateTime = LocalDateTime.now();
        return dateTime.format(formatter23);
    }

    /**
     * Timestamp.toString gives yyyy-mm-dd hh:mm:ss followed by fractional seconds, so the first 19
     * characters drop the fraction.
     */
    public static String currDateTime19(Timestamp currTimestamp) {
        return currTimestamp.toString().substring(0, 19);
    }

    /**
     * Argument order does not matter because the sign is dropped.
     */
    public static long betweenSecond(LocalDateTime dateTime1, LocalDateTime dateTime2) {
        long totalSecond = Duration.between(dateTime1, dateTime2).getSeconds();
        return Math.abs(totalSecond);
    }

    public static String between(String dt1, String dt2) {
        LocalDateTime dateTime1 = LocalDateTime.parse(dt1, formatter);
        LocalDateTime dateTime2 = LocalDateTime.parse(dt2, formatter);
        long seconds = betweenSecond(dateTime1, dateTime2);
        return secondsFormat(seconds);
    }

    /**
     * Hours do not wrap at 24: 3725 seconds gives 01:02:05 and 90000 gives 25:00:00, and each part
     * under 10 gets a leading zero.
     */
    public static String secondsFormat(long totalSecond) {
        long second = totalSecond % 60;
        long minute = (totalSecond / 60) % 60;
        long hour = (totalSecond / 60) / 60;
        return (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute) + ":"
                + (second > 9 ? second : "0" + second);
    }

    public static String timestampFormat23(Long timestamp) {
        LocalDateTime dateTime = timestampToLocalDateTime(timestamp);
        if (dateTime == null) {
            return "-";
        }
        return dateTime.format(formatter23);
    }

    public static String timestampFormat19(Long timestamp) {
        LocalDateTime dateTime = timestampToLocalDateTime(timestamp);
        if (dateTime == null) {
            return "-";
        }
        return dateTime.format(formatter);
    }

    /**
     * Zero is treated like null, so both formatters above print - for either.
     */
    public static LocalDateTime timestampToLocalDateTime(Long timestamp) {
        if (timestamp == null || timestamp == 0) {
            return null;
        }
        Instant instant = Instant.ofEpochMilli(timestamp);
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    /**
     * A null date stands for the current time.
     */
    public static long timestamp(LocalDateTime dateTime) {
        if (dateTime == null) {
            return System.currentTimeMillis();
        }
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

}
