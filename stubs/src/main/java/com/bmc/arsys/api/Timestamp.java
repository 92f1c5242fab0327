// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.util.Date;

/** A date/time value in seconds since 1970-01-01 00:00:00 UTC. */
public class Timestamp {
    private final long seconds;

    /** Now. */
    public Timestamp() {
        this(System.currentTimeMillis() / 1000L);
    }

    public Timestamp(long epochSeconds) {
        this.seconds = epochSeconds;
    }

    public Timestamp(Date date) {
        this(Math.floorDiv(date.getTime(), 1000L));
    }

    public long getValue() {
        return seconds;
    }

    public Date toDate() {
        return new Date(seconds * 1000L);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp) o).seconds == seconds;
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
