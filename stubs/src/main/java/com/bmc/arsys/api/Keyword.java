// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/** Keywords a qualifier value can hold; evaluated when the query runs (the server clock, UTC). */
public enum Keyword {
    AR_KEYWORD_TIMESTAMP, AR_KEYWORD_DATE_ONLY, AR_KEYWORD_TIME_ONLY
}
