// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/** A time of day in seconds since midnight. */
public class Time {
    private final long seconds;

    public Time(long seconds) {
        this.seconds = seconds;
    }

    public long getValue() {
        return seconds;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && ((Time) o).seconds == seconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds);
    }

    @Override
    public String toString() {
        return Long.toString(seconds);
    }
}
