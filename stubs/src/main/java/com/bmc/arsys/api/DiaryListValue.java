// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.util.ArrayList;

/** A diary: its items, oldest first. */
public class DiaryListValue extends ArrayList<DiaryItem> {
    public DiaryListValue() {
    }

    /** The items' texts joined by new lines, oldest first. */
    public String getAppendedText() {
        StringBuilder text = new StringBuilder();
        for (DiaryItem item : this) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(item.getText());
        }
        return text.toString();
    }
}
