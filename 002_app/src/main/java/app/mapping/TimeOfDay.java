/*
 * Represents a clock time to the minute as a single count of minutes since midnight, built from a
 * validated hour and minute or parsed from text, and compared or subtracted by that count.
 */
package app.mapping;

public class TimeOfDay implements Comparable {
    /**
     * Ranges from 0 for 00:00 to 1439 for 23:59, so 13:05 is stored as 785.
     */
    private final int minuteOfDay;

    public TimeOfDay(int hour, int minute) throws Exception {
        if (hour < 0 || hour > 23)
            throw new Exception("Invalid hour. Must be between 0 and 23");
        if (minute < 0 || minute > 59)
            throw new Exception("Invalid minute. Must be between 0 and 59");
        this.minuteOfDay = (hour * 60) + minute;
    }

    /*
      Static factory method to convert from a HH:mm:ss value to a TimeOfDay object
    */
    public static TimeOfDay parse(String timestr) throws Exception {
        // Null or empty text gives null rather than an exception; only the first two
        // colon-separated parts are read, so "08:30:00" and "08:30" both give 08:30 and seconds
        // are ignored.
        if (timestr == null || timestr.isEmpty()) return null;
        String[] elements = timestr.split(":");
        if (elements.length < 2) {
            throw new Exception("Time value not recognised. Use format HH:mm:ss [" + timestr + "]");
        } else {
            try {
                String hr = elements[0];
                String min = elements[1];
                return new TimeOfDay(Integer.parseInt(hr.trim()), Integer.parseInt(min.trim()));
            } catch (Exception ex) {
                throw new Exception("Time value not recognised. Use format HH:mm:ss [" + timestr + "]", ex);
            }
        }
    }

    public int getHour() {
        return minuteOfDay / 60;
    }

    public int getMinute() {
        return minuteOfDay % 60;
    }

    /**
     * Positive when this time is later: 10:00 since 09:15 is 600 - 555 = 45.
     */
    public int minutesSince(TimeOfDay o) {
        return (o.minuteOfDay == this.minuteOfDay) ? 0 : this.minuteOfDay - o.minuteOfDay;
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d", getHour(), getMinute());
    }

    @Override
    public int compareTo(Object o) {
        return minutesSince((TimeOfDay) o);
    }

}
