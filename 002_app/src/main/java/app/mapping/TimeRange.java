/*
 * Describes a same-day window of clock times with an inclusive start and an exclusive end, where
 * 00:00 to 00:00 is the special whole-day range. Both constructors reject a range whose end is not
 * strictly after its start, so a window cannot wrap past midnight.
 */
package app.mapping;

public class TimeRange {
    public final TimeOfDay startTime;
    public final TimeOfDay endTime;

    public TimeRange(int startHour, int startMin, int endHour, int endMin) throws Exception {
        try {
            startTime = new TimeOfDay(startHour, startMin);
        } catch (Exception ex) {
            throw new Exception("Invalid Start Time", ex);
        }
        try {
            endTime = new TimeOfDay(endHour, endMin);
        } catch (Exception ex) {
            throw new Exception("Invalid End Time", ex);
        }
        // Equal times are rejected unless both are 00:00; 22:00 to 02:00 fails because the end is
        // 1200 minutes earlier.
        if (!isAllDay() && endTime.minutesSince(startTime) <= 0)
            throw new Exception("End Time must be greater then Start Time");
    }

    public TimeRange(TimeOfDay start, TimeOfDay end) throws Exception {
        this.startTime = start;
        this.endTime = end;
        if (startTime == null)
            throw new Exception("Start Time cannot be Empty");
        if (endTime == null)
            throw new Exception("End Time cannot be Empty");
        if (!isAllDay() && endTime.minutesSince(startTime) <= 0)
            throw new Exception("End Time must be greater then Start Time");
    }

    public boolean contains(TimeOfDay t) {
        if (isAllDay()) return true;
        // For 09:00 to 17:00, 09:00 is inside and 17:00 is outside, since minutesSince(endTime) is
        // 0 there.
        return ((t.minutesSince(startTime) >= 0) && (t.minutesSince(endTime) < 0));
    }

    public boolean containsTime(int hour, int min) throws Exception {
        // The time is built first, so an out-of-range hour or minute throws even for an all-day
        // range.
        TimeOfDay t = new TimeOfDay(hour, min);
        if (isAllDay()) return true;
        return ((t.minutesSince(startTime) >= 0) && (t.minutesSince(endTime) < 0));
    }

    public int getStartHour() {
        return startTime.getHour();
    }

    public int getStartMinute() {
        return startTime.getMinute();
    }

    public int getEndHour() {
        return endTime.getHour();
    }

    public int getEndMinute() {
        return endTime.getMinute();
    }

    /**
     * Declared final because both constructors call it while validating.
     */
    public final boolean isAllDay() {
        return startTime.getHour() == 0 && startTime.getMinute() == 0 && endTime.getHour() == 0 && endTime.getMinute() == 0;
    }


}
