/*
 * Looks up database rows for a batch of record entries, running one query per entry, and serves
 * single values or CSV-joined columns from the cached results. The constructor builds a base
 * SELECT from the qualification template's server qualifier. For each entry, buildQuery fills that
 * SELECT's variable markers, runQuery executes it and packs the rows into a BatchResult, and
 * retrieveBatch stores the results in the batch array. getRow, getRows and readValue read that
 * array by offsets that QueryLookup computes relative to the batch start.
 */
package app.lookup2;

import app.connection.Logger;
import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.convert.DataTransformer;
import app.convert.DbServer;
import app.convert.QueryBuilderUtil;
import app.field.FormField;
import app.mapping.LookupQuery;
import app.migration.error.AbortException;
import app.migration.error.DuplicateIdException;
import app.migration.error.SetupException;
import app.model.FieldValue;
import app.model.RecordEntry;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseLookup extends QueryLookup {

	/**
	 * Server that runs every query: the target server when the qualification scope is a target
	 * lookup, otherwise the source server. The cast throws if that server is not a DbServer.
	 */
	private final DbServer dbServer;
	/**
	 * Results of the last retrieveBatch call, one slot per entry counted from the batch start;
	 * reset clears it.
	 */
	private BatchResult[] batch = null;
	/**
	 * Data types of the retrieve fields in map order; readValue maps row position k to
	 * fieldTypes[k - 1] because it treats position 0 as the row id.
	 */
	private final int[] fieldTypes;
	private final List<String> columns;
	/**
	 * Maps each qualification component, whose value is a DbServer.VariableMarker, to the
	 * identifier looked up in the entry's values.
	 */
	private final Map<BaseServer.FieldValue, String> qualComponents;

	private boolean batchMode = true;
	/**
	 * Row cap passed to runQuery; the default of 2 is enough to tell one match from several, and
	 * concatenate raises it to 100.
	 */
	private int maxResults = 2;
	/**
	 * Query text with its variable markers still unfilled; buildQuery copies it per entry, so the
	 * template is never altered.
	 */
	private String baseQuery;

	protected DatabaseLookup(BaseServer sourceServer, BaseServer targetServer, DataTransformer svrTf, String form, BaseServer.QualificationResult qualTemplate,
							 LinkedHashMap<String, FormField> retrieveFields, int batchSize) throws Exception {
		super(targetServer, sourceServer, svrTf, form, qualTemplate, retrieveFields, batchSize);

		dbServer = qualTemplate.scope.isTargetLookup() ? (DbServer) targetServer : (DbServer) sourceServer;

		qualComponents = qualTemplate.valueMap;


		this.fieldTypes = new int[retrieveFields.size()];
		columns = new ArrayList<>(retrieveFields.size());
		int index = 0;
		for (FormField fld : retrieveFields.values()) {
			fieldTypes[index] = fld.getDataType();
			columns.add(fld.getName());
			index++;
		}

		// The default query limits the result to two rows with ROWNUM, enough for getRow to detect
		// a duplicate. The server qualifier is wrapped in parentheses so any OR terms inside it
		// stay under the ROWNUM condition.
		baseQuery = String.format("SELECT %s FROM %s WHERE ROWNUM<=2 AND (%s)", DbServer.buildSelectFieldList(columns, true), form, (String)qualTemplate.serverQualifier);
	}

	@Override
	public void concatenate() {
		batchMode = true;
		maxResults = 100;
		baseQuery = String.format("SELECT %s FROM %s WHERE %s ORDER BY %s", DbServer.buildSelectFieldList(columns, true), formName, (String)qualTemplate.serverQualifier, "NULL");
	}

	@Override
	public boolean isPrefetched() {
		return batchMode;
	}

	@Override
	protected int retrieveBatch(int start) throws Exception {
		if (entries == null) {
			throw new Exception("Lookup not yet initialised");
		}
		if (logger.isDetailEnabled()) {
			logger.logFormat(Logger.Level.DETAIL, "Lookup Batch Retrieve-Start");
		}

		batch = new BatchResult[Integer.min(entries.length - start, batchSize)];

		// Load the next batch of entries (while retaining the start index)
		for (int i = start; i < entries.length && i - start < batchSize; i++) {
			try {
					// tempValues is read at the same index as entries; setSourceAndTargetEntries
					// checks that both arrays have the same length.
					String qryString = buildQuery(entries[i], (tempValues == null ? null : tempValues[i]));
					batch[i - start] = runQuery(formName, qryString, columns, maxResults);
			} catch (ConnectionException e) {
					throw e;
			} catch (Exception ex) {
				batch[i - start] = new BatchResult(String.format("[src=%s] Database Lookup Error: %s", entries[i].getLabel(), ex.getMessage()));
				logger.logError(batch[i - start].error, ex);
			}
		}
		if (logger.isDetailEnabled()) {
			logger.logFormat(Logger.Level.DETAIL, "Lookup Batch Retrieve-End");
		}

		return batch.length;
	}

	/**
	 * Returns the first matching row at this batch offset, or throws. A null slot or no match
	 * gives AbortException, and a stored error gives SetupException with its message. More than
	 * one row gives DuplicateIdException unless the option accepts multiple matches.
	 */
	private Object[] getRow(int rowIndex, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException {
		BatchResult rst = batch[rowIndex];
		if (rst == null) {
			throw new AbortException();
		}

		switch (rst.matchCount) {
			case -1: // Error
				throw new SetupException(rst.error);
			case 0: // No Match
				throw new AbortException();
			default: // Too many matches when more than one
				if (rst.matchCount > 1 && !acceptsMultiMatch(multiMatchOption)) {
					throw new DuplicateIdException();
				}
		}
		return rst.valueSet;
	}

	/**
	 * Returns every kept row for concatenation. An error result carries no row list, so here it
	 * surfaces as AbortException, the same as no match.
	 */
	private Object[][] getRows(int rowIndex) throws AbortException, SetupException {
		if (rowIndex > batch.length) {
			throw new AbortException();
		}

		BatchResult rst = batch[rowIndex];
		if (rst == null) {
			throw new AbortException();
		}
		if (rst.valueSets != null) {
			switch (batch[rowIndex].matchCount) {
				case -1: // Error
					throw new SetupException(batch[rowIndex].error);
				case 0: // No Match
					throw new AbortException();
			}
		} else {
			throw new AbortException();
		}

		return batch[rowIndex].valueSets;
	}

	/**
	 * Joins one column across all kept rows as CSV: each value is quoted, embedded quotes are
	 * doubled, and null becomes an empty quoted value. For a, b"c and null, the result is
	 * "a","b""c","".
	 */
	private FieldValue concatenateColumn(int rowIndex, int fieldIndex) throws AbortException, SetupException {
		Object[][] rows = getRows(rowIndex);

		StringBuilder str = new StringBuilder(1000);
		for (int i = 0; i < rows.length; i++) {
			String strVal = rows[i][fieldIndex] == null ? "" : rows[i][fieldIndex].toString();
			str.append("\"");
			if (strVal.contains("\"")) {
				str.append(strVal.replace("\"", "\"\""));
			} else {
				str.append(strVal);
			}
			str.append("\",");
		}
		if (str.length() > 0) {
			str.delete(str.length() - 1, str.length());
		}

		// The joined text is always typed VARCHAR, whatever the column's own type.
		return new FieldValue(str.length() == 0 ? "" : str.toString(), Types.VARCHAR);
	}

	@Override
	protected FieldValue readValue(int rowIndex, String fieldName, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException {

		int fieldIndex = columns.indexOf(fieldName) +1;

		// Joining applies only in batchMode with Concatenate_CSV; every other case reads the first
		// row through getRow and its duplicate check.
		if (batchMode && multiMatchOption == LookupQuery.MultiMatchAction.Concatenate_CSV) {
			return concatenateColumn(rowIndex, fieldIndex);
		} else {
			Object[] e = getRow(rowIndex, multiMatchOption);
			if (fieldIndex == 0) {
				return new FieldValue(e[fieldIndex], Types.ROWID);
			} else {
				return new FieldValue(e[fieldIndex], fieldTypes[fieldIndex - 1]);
			}
		}
	}

	@Override
	protected String readStringValue(int rowIndex, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException {
		Object[] e = getRow(rowIndex, multiMatchOption);
		return (String) e[0];
	}

	/**
	 * Fills each marker in a copy of baseQuery with the value formatted for the marker's target
	 * type. Temporary variables come from the matching tempValues record through targetTransform;
	 * other identifiers come from the entry itself through sourceTransform. A missing record or
	 * value throws, and retrieveBatch stores that as the entry's lookup error.
	 */
	private String buildQuery(RecordEntry currentValues, RecordEntry tempValues) throws Exception{
		StringBuilder sbQuery = new StringBuilder(baseQuery);
		Object dbValue = null;

		for (BaseServer.FieldValue qualComponent : qualComponents.keySet()) {
			FieldValue val = null;
			dbValue = null;

			DbServer.VariableMarker marker = (DbServer.VariableMarker)qualComponent.value;
			String id = qualComponents.get(qualComponent);

			if (qualComponent.tempVar) {
				if (tempValues == null) {
					throw new Exception(String.format("Temporary Variables not Initialised [%s[", id));
				}
				val = tempValues.getValue(id);
				if (val == null) {
					throw new Exception(String.format("No Value provided for identifier '%s'", id));
				}
				dbValue = transformValue(val, qualComponent.dataType, this.targetTransform);

			} else {
				val = currentValues.getValue(id);
				if (val == null) {
					throw new Exception(String.format("No Value provided for identifier '%s'", id));
				}
				dbValue = transformValue(val, qualComponent.dataType, this.sourceTransform); // Do not transform if source targets are source to start with
			}
			QueryBuilderUtil.replaceVariable(marker, this.dbServer.formatValue(dbValue, marker.targetDataType), sbQuery);

		}
		return sbQuery.toString();
	}

	@Override
	public void reset() {
		super.reset();
		// Drops the cached results along with the base state.
		batch = null;
	}

	/**
	 * Executes the SQL and packs the outcome into a BatchResult; no rows gives matchCount 0. With
	 * maxResults above 1, up to maxResults rows are kept and matchCount is their count, so the
	 * default cap of 2 yields 2 for any duplicate. With maxResults of 1 or less, only the first
	 * row is kept, and matchCount is 2 if another row follows, otherwise 1. The result set is
	 * closed in every case.
	 */
	public DatabaseLookup.BatchResult runQuery(String form, String sql, List<String> retriveCols, int maxResults) throws Exception {

		ResultSet rst = null;
		// Local buffer sized to the row cap, trimmed to the rows actually read by Arrays.copyOf;
		// it shadows the batch field.
		Object[][] batch = new Object[maxResults][];

		try {

			rst = dbServer.executeQuery(sql);
			int colCount = rst.getMetaData().getColumnCount();

			// If multiple results are requested
			if (maxResults > 1) {
				if (!rst.next()) {
					return new DatabaseLookup.BatchResult(0, null); // No Result
				} else {
					int rowCount = 0;
					do {
						Object[] rowData = new Object[colCount];
						for (int i = 0; i < colCount; i++) {
							// JDBC columns are 1-based, so column i+1 goes into rowData[i].
							rowData[i] = rst.getObject((i + 1));
						}
						batch[rowCount++] = rowData;
					} while (rst.next() && rowCount < maxResults);
					return new DatabaseLookup.BatchResult(Arrays.copyOf(batch, rowCount));
				}
			} else {
				if (!rst.next()) {
					return new DatabaseLookup.BatchResult(0, null); // No Result
				} else {
					Object[] rowData = new Object[colCount];
					for (int i = 0; i < colCount; i++) {
						rowData[i] = rst.getObject((i + 1));
					}
					return new DatabaseLookup.BatchResult(((rst.next()) ? 2 : 1), rowData); // Single Result
				}
			}

		} catch (ConnectionException e) {
			throw e;
		} catch (Exception ex) {
			// Connection failures were rethrown unchanged above; any other failure is wrapped with
			// its cause.
			throw new Exception("Remedy Server Lookup Failed", ex);
		} finally {
			if (rst != null) {
				DbServer.closeQuery(rst);
			}
		}
	}

	// matchCount : 0=NoResult, 1=SingleResult, 2=MultipleResults, -1=Error (the row count when all rows are kept)
	public class BatchResult {

		/**
		 * -1 means an error and 0 means no rows. Otherwise it is the kept-row count, except that
		 * from the single-row constructor 2 means more than one row.
		 */
		public final int matchCount;
		public final Object[] valueSet; // column values of the first matching row
		/**
		 * All kept rows, set only by the row-list constructor; getRows needs this to be non-null.
		 */
		public final Object[][] valueSets;
		public final String error;

		public BatchResult(int matchCount, Object[] valueSet) {
			this.matchCount = matchCount;
			this.valueSet = valueSet;
			this.valueSets = null;
			this.error = null;
		}

		/**
		 * The count comes from the array length, and the first row doubles as valueSet, so getRow
		 * also works on concatenation results.
		 */
		public BatchResult(Object[][] valueSets) {
			this.matchCount = valueSets.length;
			this.valueSet = (this.matchCount > 0 ? valueSets[0] : null);
			this.valueSets = valueSets;
			this.error = null;
		}

		/**
		 * Error result: no rows and matchCount -1; the message is logged and later carried by
		 * SetupException.
		 */
		public BatchResult(String error) {
			this.matchCount = -1;
			this.valueSet = null;
			this.valueSets = null;
			this.error = error;
		}

	}
}
