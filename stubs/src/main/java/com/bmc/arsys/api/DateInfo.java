// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.time.LocalDate;

/** A date as a Julian day number (2440588 is 1970-01-01). */
public class DateInfo {
    static final int EPOCH_JULIAN_DAY = 2440588;

    private final int julianDay;

    public DateInfo(int julianDay) {
        this.julianDay = julianDay;
    }

    public DateInfo(int year, int month, int day) {
        this((int) LocalDate.of(year, month, day).toEpochDay() + EPOCH_JULIAN_DAY);
    }

    public int getValue() {
        return julianDay;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateInfo && ((DateInfo) o).julianDay == julianDay;
    }

    @Override
    public int hashCode() {
        return julianDay;
    }

    @Override
    public String toString() {
        return Integer.toString(julianDay);
    }
}
