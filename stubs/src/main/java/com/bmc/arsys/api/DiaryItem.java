// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/** One diary entry: text, author and time. */
public class DiaryItem {
    private final String text;
    private final String user;
    private final Timestamp timestamp;

    public DiaryItem(String text, String user, Timestamp timestamp) {
        this.text = text;
        this.user = user;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public String getUser() {
        return user;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return timestamp + " " + user + ": " + text;
    }
}
