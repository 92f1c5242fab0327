/*
 * Holds at most one business-hours TimeRange per weekday and answers whether a given moment falls
 * inside that day's range. Ranges enter the map through setRange, either directly, via setHours,
 * or while fromXml reads BusinessHours elements, and each change sets the modified flag. fromXml
 * and clearModified reset that flag. toXml and fromXml share one layout: a BusinessHoursSet
 * element with a Size attribute, holding BusinessHours elements that carry a DayOfWeek attribute
 * and StartTime and EndTime children, each with zero-padded Hour and Minute. Problems found while
 * reading XML are logged through the owning Project's logger rather than thrown.
 */
package app.mapping;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.connection.LogEntry;
import app.connection.Logger;

public class BusinessHoursSchedule implements XmlSerializable {

    /**
     * Declared Sunday first because isActiveAt indexes values() with Calendar.DAY_OF_WEEK minus 1
     * (Sunday is 1, Saturday is 7); reordering the constants would shift every lookup by one day.
     */
    public static enum DayOfWeek {
        Sunday,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday
    }

    /**
     * Set by setRange and removeDay, and cleared by clearModified, which also runs at the end of a
     * fromXml that got past the Size check.
     */
    private boolean modified;
    /**
     * Used only to reach the logger when XML input cannot be parsed.
     */
    private final Project host;

    /**
     * A missing key means no business hours on that day; putting a range for a day already present
     * replaces the old range.
     */
    private final Map<DayOfWeek, TimeRange> hours = new HashMap<>();

    public BusinessHoursSchedule(Project project) {
        host = project;
    }

    /**
     * Matches case-insensitively by a prefix of at least two characters and returns the first
     * constant in declared order. For example "tu" gives Tuesday, "SA" gives Saturday and "Th"
     * gives Thursday, while "t", "Sundays" or null give null.
     */
    public static DayOfWeek parseDay(String dayOfWeek) {
        if (dayOfWeek == null) {
            return null;
        }
        for (DayOfWeek day : DayOfWeek.values()) {
            if (dayOfWeek.length() >= 2 && day.name().toUpperCase().startsWith(dayOfWeek.toUpperCase())) {
                return day;
            }
        }
        return null;
    }

    public static String dayName(DayOfWeek dayOfWeek) {
        return dayOfWeek.name();
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        // Size records how many days are written, so fromXml can check the number of entries it
        // reads back against it.
        Element businessHoursSet = doc.createElement("BusinessHoursSet");
        businessHoursSet.setAttribute("Size", Integer.toString(hours.size()));
        parent.appendChild(businessHoursSet);
        // HashMap iteration order is not fixed, so the order of BusinessHours elements may differ
        // from the weekday order.
        for (DayOfWeek day : hours.keySet()) {
            Element businessHours = doc.createElement("BusinessHours");
            businessHours.setAttribute("DayOfWeek", day.name());
            businessHoursSet.appendChild(businessHours);
            Element startTime = writeTime(doc, parent, "StartTime", hours.get(day).startTime);
            Element endTime = writeTime(doc, parent, "EndTime", hours.get(day).endTime);
            businessHours.appendChild(startTime);
            businessHours.appendChild(endTime);
        }
        return businessHoursSet;
    }

    /**
     * Hour and minute are written with %02d, so 9:05 becomes Hour "09" and Minute "05"; readTime
     * parses them back with Integer.parseInt.
     */
    private Element writeTime(Document doc, Element parent, String rootTag, TimeOfDay timeOfDay) {
        Element time = doc.createElement(rootTag);
        parent.appendChild(time);
        Element hour = doc.createElement("Hour");
        hour.setTextContent(String.format("%02d", timeOfDay.getHour()));
        time.appendChild(hour);
        Element minute = doc.createElement("Minute");
        minute.setTextContent(String.format("%02d", timeOfDay.getMinute()));
        time.appendChild(minute);
        return time;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        // Cleared first so the loaded XML replaces the current days rather than merging with them.
        hours.clear();
        int listSize = 0;
        try {
            // A missing or non-numeric Size aborts the load after logging, leaving the schedule
            // empty.
            listSize = Integer.parseInt(root.getAttribute("Size"));
        } catch (NumberFormatException ex) {
            host.getLogger().logError(ex);
            return;
        }

        Element e;
        DayOfWeek dayOfWeek;
        TimeRange range;
        NodeList nl = root.getChildNodes();

        // Only direct BusinessHours children count; a child with an unrecognised day, or without a
        // complete and valid time range, is skipped without a message of its own.
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                e = (Element) n;
                if (e.getNodeName().equals("BusinessHours")) {
                    dayOfWeek = parseDay(e.getAttribute("DayOfWeek"));
                    range = readRange(doc, e);
                    if (dayOfWeek != null && range != null) {
                        try {
                            // A repeated day overwrites the earlier entry, so hours.size() ends
                            // smaller than Size and the mismatch below is logged.
                            setRange(dayOfWeek, range);
                        } catch (Exception ex) {
                            host.getLogger().logError(ex);
                        }
                    }
                }
            }
        }

        // Needed because each setRange call above set the modified flag; a freshly loaded schedule
        // counts as unchanged.
        clearModified();
        // Compared after loading, so skipped or duplicate entries show up as one logged error
        // while the entries that did load are kept.
        if (listSize != hours.size()) {
            host.getLogger().logMessage("Business Hours: Size attribute and element count do not match", Logger.Level.ERROR);
        }
    }

    /**
     * Returns null unless both StartTime and EndTime are present; if either appears more than
     * once, the last one wins.
     */
    private TimeRange readRange(Document doc, Element root) {
        Element e;
        NodeList nl = root.getChildNodes();
        TimeOfDay startTime = null, endTime = null;

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                e = (Element) n;
                if (nl.item(i).getNodeName().equals("StartTime")) {
                    startTime = readTime(doc, e);
                } else if (nl.item(i).getNodeName().equals("EndTime")) {
                    endTime = readTime(doc, e);
                }
            }
        }

        if (startTime == null || endTime == null) {
            return null;
        }

        // Any exception from the TimeRange constructor is logged and turned into null, so fromXml
        // drops that day.
        try {
            return new TimeRange(startTime, endTime);
        } catch (Exception ex) {
            host.getLogger().logError(ex);
            return null;
        }
    }

    /**
     * Missing Hour or Minute children default to 0, and unparsable text is logged and also becomes
     * 0; for example an element holding only <Hour>08</Hour> reads as 8:00.
     */
    private TimeOfDay readTime(Document doc, Element root) {
        Element e;
        NodeList nl = root.getChildNodes();
        int hour = 0, minute = 0;

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                e = (Element) n;
                if (nl.item(i).getNodeName().equals("Hour")) {
                    try {
                        hour = Integer.parseInt(e.getTextContent());
                    } catch (NumberFormatException ex) {
                        hour = 0;
                        host.getLogger().logError(ex);
                    }
                } else if (nl.item(i).getNodeName().equals("Minute")) {
                    try {
                        minute = Integer.parseInt(e.getTextContent());
                    } catch (NumberFormatException ex) {
                        minute = 0;
                        host.getLogger().logError(ex);
                    }
                }
            }
        }

        // Exceptions from the TimeOfDay constructor are logged and give null, which makes
        // readRange return null too.
        try {
            return new TimeOfDay(hour, minute);
        } catch (Exception ex) {
            host.getLogger().logError(ex);
            return null;
        }
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        return true;
    }

    @Override
    public void clearModified() {
        modified = false;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        TimeRange range;

        // Walks the enum rather than the map, so lines always come out Sunday first whatever the
        // map's order.
        for (DayOfWeek day : DayOfWeek.values()) {
            range = hours.get(day);
            if (range != null) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                // Hours are not padded but minutes are, so Monday from 9:05 to 17:30 prints as
                // "Monday 9:05 - 17:30".
                sb.append(String.format("%s %d:%02d - %d:%02d",
                                        day.name(),
                                        range.getStartHour(),
                                        range.getStartMinute(),
                                        range.getEndHour(),
                                        range.getEndMinute()));
            }
        }

        if (sb.length() == 0) {
            return "No Business Times Defined";
        }
        return sb.toString();
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    /**
     * Any exception thrown while building the TimeRange propagates, and the day is left unchanged.
     */
    public void setHours(DayOfWeek day, int startHour, int startMin, int endHour, int endMin) throws Exception {
        setRange(day, new TimeRange(startHour, startMin, endHour, endMin));
    }

    public void setRange(DayOfWeek day, TimeRange range) {
        hours.put(day, range);
        modified = true;
    }

    /**
     * Marks the schedule modified even when the day had no entry.
     */
    public void removeDay(DayOfWeek day) throws Exception {
        hours.remove(day);
        modified = true;
    }

    /**
     * Returns null when day not set
     *
     * @param day
     * @return the business hours of the day, or null
     */
    public TimeRange getRange(DayOfWeek day) {
        return hours.get(day);
    }

    public int size() {
        return hours.size();
    }

    /**
     * Is the current time within the bounds of business time
     *
     * @return true when the current time is within business time
     * @throws java.lang.Exception
     */
    public boolean isActiveNow() throws Exception {
        return isActiveAt(new Date());
    }

    /**
     * Is the given time within the bounds of business time
     *
     * @param now
     * @return true when the given time is within business time
     * @throws java.lang.Exception
     */
    public boolean isActiveAt(Date now) throws Exception {
        // Calendar.getInstance uses the default time zone, so the same Date can map to a different
        // day or time under another zone setting.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);

        // For a Wednesday DAY_OF_WEEK is 4, so index 3 selects Wednesday.
        DayOfWeek dayOfWeek = DayOfWeek.values()[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        TimeRange range = hours.get(dayOfWeek);
        if (range == null) {
            return false;
        }

        // Only hour and minute are compared and seconds are dropped, so 17:29:59 is tested as
        // 17:29.
        return range.contains(new TimeOfDay(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
    }
}
