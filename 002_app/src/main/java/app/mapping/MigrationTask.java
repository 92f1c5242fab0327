package app.mapping;

import app.connection.LoggerProvider;

/**
 * Subclasses must provide the filtering and logger contracts as well as the two methods below.
 */
public abstract class MigrationTask extends StatusEntity implements RecordFilter, LoggerProvider {
	
	/**
	 * Compares values of a list entry
	 * @param val1
	 * @param val2
	 */
	public abstract int replaceIdentifier(String val1, String val2);
	
	/**
	 * Returns the target record
	 */
	public abstract VariableList getVariables();
}
