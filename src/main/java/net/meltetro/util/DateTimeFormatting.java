/*
 * Static helpers turn epoch-millisecond timestamps and second counts into display strings and date
 * keys. The relative-label methods (getDate, getDateForChatroomList, getDateForStarredMessage)
 * each compare the event's calendar day with today and yesterday in the device's default time
 * zone. The first two then give a weekday name within weekDuration of now and a plain date beyond
 * it. The yyyy-MM-dd helpers work in UTC, so strings from getTodayDate or getTwoDaysAgoDate can be
 * passed to getNextDayDate and getTimestampForLogDate. The only shared state is weekDuration;
 * every call builds its own formatters.
 */
package net.meltetro.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class DateTimeFormatting {
    /**
     * Seven days in milliseconds, 604,800,000; the product is computed in int arithmetic and fits
     * below Integer.MAX_VALUE before widening to long. It is static and not final, so any
     * assignment changes the cutoff for both getDate and getDateForChatroomList.
     */
    static long weekDuration = 7 * 24 * 60 * 60 * 1000;

    /**
     * Takes a count of seconds as text and keeps the two largest units: DD:HH when at least one
     * day is left, HH:MM when at least one hour is left, otherwise MM:SS. Each part is floored and
     * zero-padded by the "00" formatter, which still prints more digits when a value exceeds 99.
     * Non-numeric text makes Float.parseFloat throw NumberFormatException.
     */
    public static String convertLeftOverTime(String timeLeft) {
        Log.i("DateTimeFormatting", "convertLeftOverTime()");
        Log.i("DateTimeFormatting", "timeLeft = " + timeLeft);

        String timeString;

        DecimalFormat formatter = new DecimalFormat("00");

        // Whole days are floor(seconds / 86400), divided in float first; for example "90000" gives
        // 1.04, which floors to 1.
        Float day = Float.parseFloat(timeLeft) / 86400;
        Double day_left = Math.floor(day);

        if (day_left > 0) {
            Float hour = Float.parseFloat(timeLeft) / 3600;
            // Hours left after the whole days are the floored total hours minus days × 24, so
            // "90000" gives floor(25) − 24 = 1 and the result "01:01".
            Double hour_left = Math.floor(hour) - (day_left * 24);

            String day_left2 = formatter.format(day_left);
            String hour_left2 = formatter.format(hour_left);
            timeString = day_left2 + ":" + hour_left2;
        } else {
            Float hour = Float.parseFloat(timeLeft) / 3600;
            Double hour_left = Math.floor(hour);

            if (hour_left > 0) {

                // Minutes past the whole hours; for example "3725" gives 62.08 − 1 × 60 = 2.08,
                // which floors to 2 and yields "01:02".
                Float minute = Float.parseFloat(timeLeft) / 60 - Float.parseFloat(hour_left.toString()) * 60;
                Double minute_left = Math.floor(minute);

                String hour_left2 = formatter.format(hour_left);
                String minute_left2 = formatter.format(minute_left);
                timeString = hour_left2 + ":" + minute_left2;
            } else {

                // hour_left is 0 in this branch, so this is simply the whole minutes.
                Float minute = Float.parseFloat(timeLeft) / 60 - Float.parseFloat(hour_left.toString()) * 60;
                Double minute_left = Math.floor(minute);

                // Seconds past the whole minutes; for example "125" gives 2 minutes and 125 − 120
                // = 5, which yields "02:05".
                Double second = Math.floor(Float.parseFloat(timeLeft) - (minute_left * 60));

                String minute_left2 = formatter.format(minute_left);
                String second2 = formatter.format(second);
                timeString = minute_left2 + ":" + second2;
            }
        }
        return timeString;
    }

    /**
     * Returns the localized Today or Yesterday, the dd/MM/yyyy date for events older than
     * weekDuration, or else a localized weekday name. Days are compared as dd/MM/yyyy strings in
     * the default zone. A time later today therefore still counts as Today, and an event on a
     * later day is never older than weekDuration, so it gets its weekday name.
     */
    public static String getDate(long eventTime) {
        XunApplication application = XunApplication.getInstance();

        Date eventDate = new Date(eventTime);
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTime(eventDate);

        String event = new SimpleDateFormat("dd/MM/yyyy").format(eventDate);

        long currentTimeStamp = System.currentTimeMillis();

        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String today = df.format(now);

        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        // Yesterday is found by stepping the calendar back one date rather than subtracting 24
        // hours, so it stays the previous calendar day across daylight-saving shifts.
        cal.add(Calendar.DATE, -1);
        String yesterday = dateFormat.format(cal.getTime());

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String newDate = simpleDateFormat.format(eventDate).toUpperCase();
        // The weekday is formatted with Locale.ENGLISH so the three-letter prefixes matched below
        // are the same on any device locale; the label shown still comes from the app's string
        // resources.
        SimpleDateFormat weekDayFormat = new SimpleDateFormat("E", Locale.ENGLISH);
        weekDayFormat.setTimeZone(TimeZone.getDefault());
        String weekDay = weekDayFormat.format(eventDate);

        Log.d("DateTime", "getDate: event-->" + event);
        Log.d("DateTime", "getDate: today-->" + today);
        Log.d("DateTime", "getDate: yesterday-->" + yesterday);

        // Order matters: the Today and Yesterday checks run first, and anything older than
        // weekDuration gets the plain date before any weekday prefix is tried.
        if (event.equals(today)) {
            return application.getResources().getString(R.string.Today);
        } else if (event.equals(yesterday)) {
            return application.getResources().getString(R.string.Yesterday);
        } else if ((currentTimeStamp - weekDuration) > eventTime) {
            return newDate;
        } else if (weekDay.contains("Sun")) {
            return application.getResources().getString(R.string.Sunday);
        } else if (weekDay.contains("Mon")) {
            return application.getResources().getString(R.string.Monday);
        } else if (weekDay.contains("Tue")) {
            return application.getResources().getString(R.string.Tuesday);
        } else if (weekDay.contains("Wed")) {
            return application.getResources().getString(R.string.Wednesday);
        } else if (weekDay.contains("Thu")) {
            return application.getResources().getString(R.string.Thursday);
        } else if (weekDay.contains("Fri")) {
            return application.getResources().getString(R.string.Friday);
        } else if (weekDay.contains("Sat")) {
            return application.getResources().getString(R.string.Saturday);
        } else {
            // Reached only if the English weekday text matches none of the seven prefixes.
            return newDate;
        }
    }

    /**
     * Formats the time of day in the default zone as English 12-hour text such as "3:07 PM", with
     * no leading zero on the hour.
     */
    public static String getTime(long eventTime) {
        Date eventDate = new Date(eventTime);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String time = simpleDateFormat.format(eventDate);

        return time;
    }

    /**
     * Formats the time with a caller-supplied SimpleDateFormat pattern, using English names and
     * the default zone. A null or empty pattern falls back to day, short month, year and 12-hour
     * time with seconds. An invalid pattern makes the SimpleDateFormat constructor throw
     * IllegalArgumentException.
     */
    public static String getDateTime(String pattern, long eventTime) {
        String dateFormatPattern = "";

        if (pattern == null || pattern.equals("")) {
            dateFormatPattern = "dd MMM yyyy, h:mm:ss a";
        } else {
            dateFormatPattern = pattern;
        }

        Date eventDate = new Date(eventTime);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatPattern, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String time = simpleDateFormat.format(eventDate);

        return time;
    }


    /**
     * If both instants fall on the same day in the default zone, returns the English h:mm a time;
     * otherwise returns the date of time as d/M/y, which gives an unpadded day and month and a
     * full year. The longs are boxed and go through DateFormat.format(Object), which accepts a
     * Number as epoch milliseconds. Any exception is printed and yields an empty string.
     */
    public static String getTimeDifference(long time, long timeNow) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/y");
            String conversationDate = dateFormat.format(time);
            String currentDate = dateFormat.format(timeNow);
            if (conversationDate.equals(currentDate)) {
                dateFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
                String convertedDate = dateFormat.format(time);
                return convertedDate;
            } else {
                return dateFormat.format(time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Follows the same scheme as getDate, but returns English literals instead of resources and
     * uses d/M/y for events older than weekDuration. The day match uses year, month and
     * day-of-month fields. Calendar.MONTH is zero-based on both sides, so the keys still compare
     * correctly, and the spaces keep keys such as "y 1 11" and "y 11 1" distinct.
     */
    public static String getDateForChatroomList(long eventTime) {

        Date eventDate = new Date(eventTime);
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTime(eventDate);

        String event = eventCal.get(Calendar.YEAR) + " " + eventCal.get(Calendar.MONTH) + " " + eventCal.get(Calendar.DATE);

        long currentTimeStamp = System.currentTimeMillis();

        Date systemDate = new Date(currentTimeStamp);
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(systemDate);
        String today = todayCal.get(Calendar.YEAR) + " " + todayCal.get(Calendar.MONTH) + " " + todayCal.get(Calendar.DATE);

        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.setTime(systemDate);
        yesterdayCal.add(Calendar.DATE, -1);
        String yesterday = yesterdayCal.get(Calendar.YEAR) + " " + yesterdayCal.get(Calendar.MONTH) + " " + yesterdayCal.get(Calendar.DATE);


        // Only the English weekday prefix of this text is matched below; the full "E, dd MMM" text
        // is returned only when no prefix matches.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String newDate = simpleDateFormat.format(eventDate);

        if (event.equals(today)) {
            return "Today";
        } else if (event.equals(yesterday)) {
            return "Yesterday";
        } else if ((currentTimeStamp - weekDuration) > eventTime) {
            SimpleDateFormat dateFormatForChatroom = new SimpleDateFormat("d/M/y");
            return dateFormatForChatroom.format(eventTime);
        } else if (newDate.contains("Sun")) {
            return "Sunday";
        } else if (newDate.contains("Mon")) {
            return "Monday";
        } else if (newDate.contains("Tue")) {
            return "Tuesday";
        } else if (newDate.contains("Wed")) {
            return "Wednesday";
        } else if (newDate.contains("Thu")) {
            return "Thursday";
        } else if (newDate.contains("Fri")) {
            return "Friday";
        } else if (newDate.contains("Sat")) {
            return "Saturday";
        } else {
            return newDate;
        }
    }

    /**
     * Returns the default zone's current offset from UTC in milliseconds, daylight saving
     * included, with the sign flipped: a zone eight hours east of UTC has an offset of 28,800,000,
     * so this returns −28,800,000.
     */
    public static int getTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance();
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        return offsetInMillis * -1;
    }

    /**
     * Returns the English h:mm a time for an event today, "Yesterday" for the previous calendar
     * day, and d/M/y for any other day, future days included; unlike the other label methods,
     * there is no weekday step.
     */
    public static String getDateForStarredMessage(long timestamp) {
        Date eventDate = new Date(timestamp);
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTime(eventDate);

        String event = eventCal.get(Calendar.YEAR) + " " + eventCal.get(Calendar.MONTH) + " " + eventCal.get(Calendar.DATE);

        long currentTimeStamp = System.currentTimeMillis();

        Date systemDate = new Date(currentTimeStamp);
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(systemDate);
        String today = todayCal.get(Calendar.YEAR) + " " + todayCal.get(Calendar.MONTH) + " " + todayCal.get(Calendar.DATE);

        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.setTime(systemDate);
        yesterdayCal.add(Calendar.DATE, -1);
        String yesterday = yesterdayCal.get(Calendar.YEAR) + " " + yesterdayCal.get(Calendar.MONTH) + " " + yesterdayCal.get(Calendar.DATE);

        if (event.equals(today)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            String time = simpleDateFormat.format(eventDate);
            return time;
        } else if (event.equals(yesterday)) {
            return "Yesterday";
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/y");
            return dateFormat.format(timestamp);
        }

    }

    /**
     * Steps back two days on a default-zone calendar, then formats that instant in UTC, so the
     * result is a UTC calendar date that can differ from the local one near midnight.
     */
    public static String getTwoDaysAgoDate() {
        // Get the current date
        Date currentDate = new Date();

        // Create a Calendar instance to manipulate the date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);

        // Subtract 2 days from the current date
        calendar.add(Calendar.DATE, -2);

        // Get the date two days ago
        Date twoDaysAgoDate = calendar.getTime();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Format the date according to the desired format
        return simpleDateFormat.format(twoDaysAgoDate);
    }

    /**
     * Returns today's date as yyyy-MM-dd in UTC, which may differ from the local date; this is the
     * same format and zone that getNextDayDate and getTimestampForLogDate parse.
     */
    public static String getTodayDate() {
        // Get the current date
        Date currentDate = new Date();

        // Format the current date to get the desired date format
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return simpleDateFormat.format(currentDate);
    }

    /**
     * Parses yyyy-MM-dd as UTC midnight, adds one day on a UTC calendar and formats the result in
     * the same pattern, so a month's last day rolls over to the first of the next month. The
     * formatter is lenient by default, so an out-of-range day such as 32 rolls forward rather than
     * being rejected. Any exception, such as a ParseException for unreadable text, is printed and
     * returns an empty string.
     */
    public static String getNextDayDate(String date) {
        // Create a SimpleDateFormat instance with the format yyyy-MM-dd
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // Parse the original date string into a Date object
            Date originalDate = simpleDateFormat.parse(date);

            // Create a Calendar instance and set the time to the original date
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(originalDate);

            // Add 1 day to the original date
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            // Get the next day's date
            Date nextDayDate = calendar.getTime();

            // Format the next day's date in the same format as the original date (yyyy-MM-dd)
            return simpleDateFormat.format(nextDayDate);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the epoch milliseconds of UTC midnight for a yyyy-MM-dd string, or −1 when parsing
     * fails. Every real result is a multiple of 86,400,000, so −1 cannot be mistaken for a parsed
     * date.
     */
    public static long getTimestampForLogDate(String dateString) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date reParseDate = simpleDateFormat.parse(dateString);

            // Get the timestamp in milliseconds
            return reParseDate.getTime();

        } catch (Exception e) {
            e.printStackTrace();
            return -1; // Return -1 in case of an error
        }
    }
}
