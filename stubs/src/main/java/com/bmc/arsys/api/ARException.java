// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/** An error reported by the server; the message reads "ERROR (number): text". */
public class ARException extends Exception {
    public ARException(int number, String text) {
        super("ERROR (" + number + "): " + text);
    }
}
