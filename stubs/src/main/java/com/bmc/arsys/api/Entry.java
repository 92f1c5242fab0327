// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.util.LinkedHashMap;

/** An entry's field values by field id, with the entry id. */
public class Entry extends LinkedHashMap<Integer, Value> {
    private String entryId;

    public Entry() {
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }
}
