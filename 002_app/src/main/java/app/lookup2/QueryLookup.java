/*
 * Base for lookups that resolve a value for each of a caller's record entries by querying a server
 * in batches. create picks the subclass from the type of the server being searched. Callers supply
 * entries with setEntries or setSourceAndTargetEntries, then read by entry index through
 * lookupValue, lookupStringValue, lookupValues or lookupEntry. Those keep a window of batchSize
 * entries starting at currentIndex: retrieveBatch loads a new window when the index falls outside
 * it, and readValue or readStringValue read inside it. The constructor settles the transformers
 * that convert qualification values between server kinds.
 */
package app.lookup2;

import app.connection.Logger;
import app.convert.BaseServer;
import app.convert.DataTransformer;
import app.convert.DbServer;
import app.convert.RemedyServer;
import app.convert.ServiceNowServer;
import app.field.FormField;
import app.mapping.LookupQuery;
import app.migration.error.AbortException;
import app.migration.error.DuplicateIdException;
import app.migration.error.SetupException;
import app.model.FieldValue;
import app.model.RecordEntry;
import expression.AssignmentExpression;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class QueryLookup {

	protected final BaseServer targetServer;
	protected final BaseServer.QualificationResult qualTemplate;

	protected final String formName;
	/**
	 * Index of the first entry in the loaded batch, or -1 when none is loaded; setEntries,
	 * setSourceAndTargetEntries and reset return it to -1 to force a fresh fetch.
	 */
	int currentIndex = -1;
	protected final int batchSize;

	protected final Map<String, FormField> retrieveFields;

	/**
	 * Records that drive the qualification, one query per element; a null element is never queried
	 * and looks up as null.
	 */
	protected RecordEntry[] entries = null;
	/**
	 * Records read for temporary variables, at the same index as entries; they are only stored
	 * when the qualification has temporary variables.
	 */
	protected RecordEntry[] tempValues = null;

	protected final Logger logger;

	protected final DataTransformer sourceTransform; // when source and target data types don't match
	protected final DataTransformer targetTransform; // when qualification references vars and the query happens on the source server whose data types don't match with temp source vars

	protected QueryLookup(BaseServer targetServer, BaseServer sourceServer, DataTransformer svrTf, String form, BaseServer.QualificationResult qualTemplate,
						  LinkedHashMap<String, FormField> retrieveFields, int batchSize) throws Exception {

		this.qualTemplate = qualTemplate;
		this.formName = form;
		this.retrieveFields = retrieveFields;
		this.batchSize = batchSize;
		this.logger = targetServer.getLogger();

		// Both transformers are settled here, so a required but missing transformer makes
		// construction fail rather than a later lookup.
		this.sourceTransform = buildForwardTransform(sourceServer, targetServer, qualTemplate, svrTf);
		this.targetTransform = buildReverseTransform(sourceServer, targetServer, qualTemplate, svrTf);

		this.targetServer = targetServer;

	}

	/**
	 * Searches the target server for a target lookup and the source server otherwise. It builds
	 * the subclass matching that server's type with the server's lookup batch size; any other
	 * server type throws.
	 */
	public static QueryLookup create(BaseServer sourceServer, BaseServer targetServer, DataTransformer svrTf, String form, BaseServer.QualificationResult qualTemplate,
									 LinkedHashMap<String, FormField> retrieveFields) throws Exception {

		QueryLookup lookup = null;

		BaseServer searchServer = qualTemplate.scope.isTargetLookup() ? targetServer : sourceServer;

		if (searchServer instanceof ServiceNowServer) {
			lookup = new BatchReferenceLookup(sourceServer, targetServer, svrTf, form, qualTemplate, retrieveFields, searchServer.getLookupBatchSize());
		} else if (searchServer instanceof RemedyServer) {
			lookup = new RemedyLookup(sourceServer, targetServer, svrTf, form, qualTemplate, retrieveFields, searchServer.getLookupBatchSize());
		} else if (searchServer instanceof DbServer) {
			lookup = new DatabaseLookup(sourceServer, targetServer, svrTf, form, qualTemplate, retrieveFields, searchServer.getLookupBatchSize());
		} else {
			throw new Exception("Server type does not support query based lookups");
		}

		return lookup;
	}

	protected abstract int retrieveBatch(int start) throws Exception;

	protected abstract FieldValue readValue(int entryIndex, String fieldName, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException;

	protected abstract String readStringValue(int entryIndex, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException;

	/**
	 * Reads from the loaded batch when entryIndex lies in [currentIndex, currentIndex +
	 * batchSize), otherwise loads a new batch starting at entryIndex. With batchSize 100 and
	 * currentIndex 0, index 42 reads offset 42. Index 150 instead fetches entries 150 to 249, sets
	 * currentIndex to 150 and reads offset 0.
	 */
	public FieldValue lookupValue(int entryIndex, String fieldName, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException, Exception {

		FieldValue val = null;

		if (entryIndex > entries.length) {
			throw new ArrayIndexOutOfBoundsException("Entry Index out of bounds");
		}

		if (entries[entryIndex] == null) {
			return null;
		}

		if (currentIndex != -1 && entryIndex < (currentIndex + batchSize) && entryIndex >= currentIndex) {
			val = readValue(entryIndex - currentIndex, fieldName, multiMatchOption);
		} else {
			retrieveBatch(entryIndex);
			currentIndex = entryIndex;
			val = readValue(0, fieldName, multiMatchOption);
		}

		return val;

	}

	/**
	 * Same window logic as lookupValue, but returns the matched record's identifier as text
	 * through readStringValue.
	 */
	public String lookupStringValue(int entryIndex, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, Exception {
		String val = null;

		if (entryIndex > entries.length) {
			throw new ArrayIndexOutOfBoundsException("Entry Index out of bounds");
		}

		if (entries[entryIndex] == null) {
			return null;
		}

		if ((currentIndex != -1 && entryIndex < (currentIndex + batchSize) && entryIndex >= currentIndex)) {
			val = readStringValue((entryIndex - currentIndex), multiMatchOption);
		} else {
			retrieveBatch(entryIndex);
			currentIndex = entryIndex;
			val = readStringValue(0, multiMatchOption);
		}
		return val;

	}

	// Get all values from the related entries (for VLOOKUPs)
	public FieldValue[] getValues(int entryIndex, List<String> fieldNames) throws Exception {
		// Reads straight from the caller-supplied record at that index; no query or batch is
		// involved.
		FieldValue[] values = new FieldValue[fieldNames.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = entries[entryIndex].getValue(fieldNames.get(i));
		}
		return values;
	}

	// Get all values from the related entries (for VLOOKUPs)
	public FieldValue[] lookupValues(int entryIndex, List<String> fieldNames, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, Exception {
		// Makes one lookupValue call per field; at most the first can load a batch, since the rest
		// fall in the same window.
		FieldValue[] values = new FieldValue[fieldNames.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = lookupValue(entryIndex, fieldNames.get(i), multiMatchOption);
		}
		return values;
	}

	/**
	 * Builds a record from the looked-up fields plus the match's identifier from
	 * lookupStringValue; every read after the first hits the same window.
	 */
	public RecordEntry lookupEntry(int entryIndex, List<String> fieldNames, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, Exception {
		FieldValue[] values = new FieldValue[fieldNames.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = lookupValue(entryIndex, fieldNames.get(i), multiMatchOption);
		}

		RecordEntry entry = new RecordEntry(fieldNames, values, lookupStringValue(entryIndex, multiMatchOption));
		return entry;

	}

	/**
	 * Replaces the entries and forces a refetch on the next lookup. Passing null to
	 * storeTempValues makes this throw when the qualification uses temporary variables, so such
	 * lookups need setSourceAndTargetEntries.
	 */
	public void setEntries(RecordEntry[] entries) throws Exception {
		this.entries = entries;
		storeTempValues(null);
		currentIndex = -1;
	}

	/**
	 * Chooses the driving entries by scope and offers the target entries as temporary values. When
	 * those are kept, their length must equal the entries' length, because both are read at the
	 * same index.
	 */
	public void setSourceAndTargetEntries(RecordEntry[] sourceEntries, RecordEntry[] targetEntries) throws Exception {
		if (qualTemplate.scope.isSourceScope()) {
			this.entries = sourceEntries;
		} else {
			this.entries = targetEntries;
		}
		storeTempValues(targetEntries);

		if (tempValues != null && tempValues.length != entries.length) {
			throw new Exception("Temporary Variables are referenced in the Query, but the array of values provided is not the correct size");
		}
		currentIndex = -1;
	}

	/**
	 * Drops the entries and the window; entries must be set again before the next lookup.
	 */
	public void reset() {
		this.entries = null;
		currentIndex = -1;
	}

	public boolean usesTargetEntries() {
		return qualTemplate.scope.isTargetLookup();
	}

	public int getBatchSize() {
		return batchSize;
	}

	public BaseServer.QualificationResult getQualTemplate() {
		return qualTemplate;
	}

	/**
	 * Stores the values only when the qualification has temporary variables, and otherwise leaves
	 * tempValues unchanged.
	 */
	private void storeTempValues(RecordEntry[] values) throws Exception {
		if (qualTemplate.hasTempVariables()) {
			if (values == null) {
				throw new Exception("Temporary Variables are referenced in the Query, but vaues have not been provided");
			}
			this.tempValues = values;
		}
	}

	/**
	 * Default for lookups that cannot join multiple matches; DatabaseLookup and RemedyLookup
	 * override it.
	 */
	public void concatenate() {
		throw new UnsupportedOperationException("Concatenation of Lookup results is not supported");
	}

	/**
	 * Base lookups report no prefetching; DatabaseLookup and RemedyLookup return their batchMode
	 * flag instead.
	 */
	public boolean isPrefetched() {
		return false;
	}

	// Attempt to transform the source value into target data values
	// This only needs to be done when :
	// 1) The source and target servers are of different types
	// 2) The Qualification references source values
	private static DataTransformer buildForwardTransform(BaseServer targetServer, BaseServer sourceServer, BaseServer.QualificationResult query, DataTransformer s2tTransformer) throws Exception {
		if (sourceServer.getServerKind() != targetServer.getServerKind()) {
			if (query.scope.isTargetLookup() && query.scope.isSourceScope()) {
				if (s2tTransformer == null) {
					throw new Exception("Source values are referenced in the Query and their values need to be transformed to target values, but the transformer has not been provided");
				}
				return s2tTransformer;
			}
		} else {
			if (s2tTransformer == null) {
				return null;
			}
			return s2tTransformer;
		}
		return null;
	}

	// Attempt to create reverse transform to change target values to source
	// This only needs to happen when :
	// 1) We are running a query on the source server
	// 2) The Query references temporary variables (current target values)
	// 3) The source and target servers are of different types
	private static DataTransformer buildReverseTransform(BaseServer targetServer, BaseServer sourceServer, BaseServer.QualificationResult query, DataTransformer s2tTransformer) throws Exception {
		if (sourceServer.getServerKind() == targetServer.getServerKind()) {
			return null;
		}
		if (query.scope.isSourceLookup() && query.hasTempVariables()) {
			if (s2tTransformer == null) {
				throw new Exception("Temporary Variables are referenced in the Query and their values need to be reverse transformed to source values, but the reverse transformer cannot be created");
			}

			return s2tTransformer.createReverse();
		}

		return null;
	}

	/**
	 * A null value gives null, and with no transformer the raw value passes through. Otherwise the
	 * value is converted to the qualification component's data type.
	 */
	protected static Object transformValue(FieldValue val, AssignmentExpression.DataType2 assDataType, DataTransformer tf) throws Exception {
		if (val == null) {
			return null;
		}
		if (tf == null) {
			return val.value;
		}
		return tf.convertToType(val.value, assDataType);
	}

	/**
	 * Use_First and Concatenate_CSV both accept several matches, by reading the first or joining
	 * them all. Any other option turns several matches into DuplicateIdException in the
	 * subclasses' row readers.
	 */
	protected boolean acceptsMultiMatch(LookupQuery.MultiMatchAction multiMatchOption) {
		return multiMatchOption == LookupQuery.MultiMatchAction.Use_First || multiMatchOption == LookupQuery.MultiMatchAction.Concatenate_CSV;
	}
}
