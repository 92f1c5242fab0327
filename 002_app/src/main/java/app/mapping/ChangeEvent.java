/*
 * Immutable event value describing a change to a Configurable: its source, one of the ChangeType
 * kinds and an optional message. The two-argument constructor sets the message to an empty string,
 * not null.
 */
package app.mapping;

public class ChangeEvent {
	private final Configurable source;
	private final ChangeType type;
	private final String message;
	
	public static enum ChangeType {
		REMOVE,
		ADD,
		UPDATE,
		VALIDATE,
		REMOVEALL,
		INVALIDATE_MAPPING,
		QUAL_CHANGE,
		VARIABLE_REMOVE,
		UPDATE_LOOKUP_QUERY
	};
	
	public ChangeEvent(Configurable source, ChangeType type) {
		this.source = source;
		this.type = type;
		
		this.message = "";
	}
	
	public ChangeEvent(Configurable source, ChangeType type, String message) {
		this.source = source;
		this.type = type;
		this.message = message;
	}
	
	public ChangeType getType() {
		return type;
	}
	
	public Configurable getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}
}
