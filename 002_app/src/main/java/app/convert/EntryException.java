/*
 * Checked exception that records the ID of the entry being processed when it failed, with an
 * optional cause.
 */
package app.convert;

public class EntryException extends Exception {

	public final String entryId;

	public EntryException(String msg, String entryID, Exception source) {
		super(msg, source);
		this.entryId = entryID;
	}

	public EntryException(String msg, String entryID) {
		super(msg, null);
		this.entryId = entryID;
	}
}
