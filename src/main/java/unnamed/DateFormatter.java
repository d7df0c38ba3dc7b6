package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is an utility class intended to do the needed formatting
 * for the dates and times requirements the midlet has.
 *
 * The format of the dates is defined in a language file and can
 * be either dd/mm/yyyy or mm/dd/yyyy
 *
 * The time format is "HH:mm" for day-first formats and
 * "hh:mm am/pm" otherwise.
 *
 * The date formatter uses the default time zone.
 */
public final class DateFormatter {

    /**
     * Holds the sigleton instance of DateFormatter
     */
    private static final DateFormatter instance = new DateFormatter();

    /**
     * Used to format numbers with Zeros
     */
    private final ZeroPadder numberFormatter;

    /**
     * Holds the format order
     * of the months and days in the date.
     */
    private final String dateFormatOrder;

    /**
     * The string to use as the date separator
     */
    private final String dateSeparator;

    /**
     * The string to use to separate the time segments
     */
    private final String timeSeparator;

    /**
     * The timezone the client is running in
     */
    private final TimeZone timeZone;

    /**
     * An array of names of all the days in the week
     */
    private static String[] dayNames;

    /**
     * Private constructor
     */
    private DateFormatter() {

        // Only these four orders are accepted. Anything else, including a null string, falls back
        // to "mdy" with a warning.
        String dateFormat = Localizer.getString("dateFormat");
        if ("mdy".equals(dateFormat)
                || "dmy".equals(dateFormat)
                || "ymd".equals(dateFormat)
                || "ydm".equals(dateFormat)) {
            dateFormatOrder = dateFormat;
        } else {
            LogCanvas.getInstance().warn("Invalid date format in the localization file '" + dateFormat + "'. Using default 'mdy'.");
            dateFormatOrder = "mdy";
        }

        dateSeparator = Localizer.getString("dateSeparator");
        timeSeparator = Localizer.getString("timeSeparator");

        // Size 8 because the Calendar day constants run from 1 (SUNDAY) to 7 (SATURDAY). Slot 0
        // stays null.
        dayNames = new String[8];
        // dayNames is static but filled here, so it is set when the singleton is built during
        // class initialization.
        dayNames[Calendar.MONDAY] = Localizer.getString("mon");
        dayNames[Calendar.TUESDAY] = Localizer.getString("tue");
        dayNames[Calendar.WEDNESDAY] = Localizer.getString("wed");
        dayNames[Calendar.THURSDAY] = Localizer.getString("thu");
        dayNames[Calendar.FRIDAY] = Localizer.getString("fri");
        dayNames[Calendar.SATURDAY] = Localizer.getString("sat");
        dayNames[Calendar.SUNDAY] = Localizer.getString("sun");

        // The zone is read once. Later changes to the default zone are not reflected.
        timeZone = TimeZone.getDefault();
        numberFormatter = ZeroPadder.create();
        // Width 2 keeps day, month, hour and minute fields at two characters each, for example 7
        // as "07".
        numberFormatter.setWidth(2);
    }

    /**
     * Formats a date according to the locale's settings
     *
     * @param date The data to be formatted
     * @return The formatted date
     */
    public final String formatDate(Date date) {
        final Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);

        final StringBuffer formattedDate = new StringBuffer();

        // Day comes first only for "dmy" and "ydm". The year is always written last, so "ymd"
        // renders like "mdy" and "ydm" like "dmy".
        if ("dmy".equals(dateFormatOrder)
                || "ydm".equals(dateFormatOrder)) {
            // day-month-year
            formattedDate.append(
                    numberFormatter.padNumber(c.get(Calendar.DAY_OF_MONTH)));
            formattedDate.append(dateSeparator);
            formattedDate.append(
                    numberFormatter.padNumber(c.get(Calendar.MONTH) + 1));
        } else {
            // month-day-year
            formattedDate.append(
                    numberFormatter.padNumber(c.get(Calendar.MONTH) + 1));
            formattedDate.append(dateSeparator);
            formattedDate.append(
                    numberFormatter.padNumber(c.get(Calendar.DAY_OF_MONTH)));
        }
        formattedDate.append(dateSeparator);
        formattedDate.append(
                numberFormatter.padNumber(c.get(Calendar.YEAR)));

        return formattedDate.toString();
    }

    /**
     * Formats a date as day of week, date and time
     *
     * @param date The data to be formatted
     * @return The formatted date
     */
    public final String formatFullDate(Date date) {
        final StringBuffer formattedDate = new StringBuffer();
        final Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);

        // Day of Week prefix
        formattedDate.append(dayNames[c.get(Calendar.DAY_OF_WEEK)] + " ");
        // Date
        formattedDate.append(formatDate(date) + " ");
        // Time
        formattedDate.append(formatTime(date));

        return formattedDate.toString();
    }
    
    /**
     * Formats time segment of a date according to the locale's settings
     *
     * @param date The data to be formatted
     * @return The formatted time
     */
    public final String formatTime(Date date) {
        final Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);

        return formatTimeOfDay(c);
    }

    /**
     * Formats a calendar's time according to the locale's settings
     * Note: the date fields in the calendar are left in the same state on exit.
     *
     * @param c The calendar to format
     * @return The formatted time
     */
    public final String formatTimeOfDay(Calendar c) {

        final StringBuffer formattedDate = new StringBuffer();
        // The 24-hour clock goes with the day-first orders and the 12-hour clock with the rest.
        // Fields are only read, so the calendar is unchanged.
        if ("dmy".equals(dateFormatOrder)
                || "ydm".equals(dateFormatOrder)) {
            // hours:minutes in 24 hour format
            formattedDate.append(
                    numberFormatter.padNumber(c.get(Calendar.HOUR_OF_DAY)));
            formattedDate.append(timeSeparator);
            formattedDate.append(
                    numberFormatter.padNumber(c.get(Calendar.MINUTE)));
        } else {
            // hours:minutes in 12 hour format with am/pm
            int hour = c.get(Calendar.HOUR);
            // Calendar.HOUR runs 0 to 11. Showing 0 as 12 turns 00:30 into "12:30 am" and 12:30
            // into "12:30 pm".
            if (hour == 0) {
                hour = 12;
            }
            formattedDate.append(numberFormatter.padNumber(hour));
            formattedDate.append(timeSeparator);
            formattedDate.append(
                    numberFormatter.padNumber(c.get(Calendar.MINUTE)));

            formattedDate.append(" ");
            if (c.get(Calendar.AM_PM) == Calendar.AM) {
                formattedDate.append(Localizer.getString("am"));
            } else {
                formattedDate.append(Localizer.getString("pm"));
            }//end if
        }//end if

        return formattedDate.toString();
    }


    /**
     * Returns the shared instance
     */
    public static DateFormatter getInstance() {
        return DateFormatter.instance;
    }

    /**
     * Returns the list of days names (short format)
     */
    public static String[] getDayNames() {
        // Returns the shared array itself, not a copy, so changes by callers affect every later
        // formatFullDate.
        return DateFormatter.dayNames;
    }


} //end class
