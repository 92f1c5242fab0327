/*
 * Looks up entries through RemedyServer for each record entry, running one qualified query per
 * entry, and serves field values, entry IDs or CSV-joined columns from the cached match results.
 * The constructor turns the retrieve fields into numeric field IDs and notes which are attachment
 * fields. retrieveBatch fills the qualification template through buildQualifier, runs
 * queryEntries, loads attachments for a matched entry and keeps one MatchResult per entry.
 * readValue and readStringValue read those results at batch offsets given by QueryLookup.
 */
package app.lookup2;

import app.connection.Logger;
import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.convert.DataTransformer;
import app.convert.QualifierBuilder;
import app.convert.RemedyServer;
import app.field.FormField;
import app.mapping.LookupQuery;
import app.migration.error.AbortException;
import app.migration.error.DuplicateIdException;
import app.migration.error.SetupException;
import app.model.FieldValue;
import app.model.RecordEntry;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemedyLookup extends QueryLookup {

	/**
	 * Numeric IDs of the retrieve fields in map order, passed to queryEntries as the fields to
	 * fetch.
	 */
	public final int[] fieldIds;
	/**
	 * IDs of retrieve fields the server reports as attachment fields; hasAttachments lets
	 * retrieveBatch skip fetchAttachments when there are none.
	 */
	private final List<Integer> attachFieldIds = new ArrayList<>();
	private final boolean hasAttachments;

	private final RemedyServer remedyServer;
	/**
	 * Results of the last batch, one per entry counted from the batch start; reset clears it.
	 */
	private RemedyServer.MatchResult[] results = null;
	private final Map<String, FormField> fields;
	private final Map<String, Integer> fieldIdMap;
	private boolean batchMode = true;
	/**
	 * Row cap passed to queryEntries; concatenate raises it from 2 to 100.
	 */
	private int maxResults = 2;

	protected RemedyLookup(BaseServer sourceServer, BaseServer targetServer, DataTransformer svrTf, String form, BaseServer.QualificationResult qualTemplate,
						   LinkedHashMap<String, FormField> retrieveFields, int batchSize) throws Exception {
		super(targetServer, sourceServer, svrTf, form, qualTemplate, retrieveFields, batchSize);

		remedyServer = qualTemplate.scope.isTargetLookup() ? (RemedyServer) targetServer : (RemedyServer) sourceServer;

		fieldIds = new int[retrieveFields.size()];
		fields = retrieveFields;
		fieldIdMap = new HashMap<>();
		int index = 0;
		for (FormField fld : retrieveFields.values()) {
			// Field IDs must be numeric strings; otherwise parseInt throws NumberFormatException
			// and construction fails.
			int id = Integer.parseInt(fld.getId());
			fieldIds[index] = id;

			// Build dictionary of Labels to IDs
			fieldIdMap.put(fld.getName(), id);

			// If the field is a filterable Attachment type, keep track of it
			if (remedyServer.isAttachmentField(fld)) {
				attachFieldIds.add(id);
			}

			index++;
		}
		hasAttachments = !attachFieldIds.isEmpty();
	}

	@Override
	public void concatenate() {
		batchMode = true;
		this.maxResults = 100;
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

		results = new RemedyServer.MatchResult[Integer.min(entries.length - start, batchSize)];

		// Load the next batch of entries (while retaining the start index)
		for (int i = start; i < entries.length && i - start < batchSize; i++) {
			try {
				QualifierInfo qualInfo = buildQualifier(this.qualTemplate, entries[i], (tempValues == null ? null : tempValues[i]));
				results[i - start] = remedyServer.queryEntries(formName, qualInfo, fieldIds, maxResults);
				if (results[i - start].matchEntry != null && hasAttachments) {
					fetchAttachments(results[i - start].matchEntry, attachFieldIds, formName);
				}
			} catch (ConnectionException e) {
				throw e;
			} catch (Exception ex) {
				results[i - start] = remedyServer.new MatchResult(String.format("[src=%s] Remedy Lookup Error: %s", entries[i].getLabel(), ex.getMessage()));
				logger.logError(results[i - start].errorText, ex);
			}
		}
		if (logger.isDetailEnabled()) {
			logger.logFormat(Logger.Level.DETAIL, "Lookup Batch Retrieve-End");
		}

		return results.length;
	}

	/**
	 * For each attachment field whose value in the entry is non-null, asks the server to load the
	 * entry's attachments for the whole ID list.
	 */
	private void fetchAttachments(Entry entry, List<Integer> attachFieldIDList, String formName) throws Exception {
		for (Integer fieldId : attachFieldIDList) {
			AttachmentValue attachment = (AttachmentValue) entry.get(fieldId).getValue();
			if (attachment != null) {
				remedyServer.loadEntryAttachments(entry, attachFieldIDList,formName);
			}
		}

	}

	/**
	 * Returns the first matched entry, or throws. A null slot or no match gives AbortException,
	 * and an error gives SetupException. A count of 2 gives DuplicateIdException unless the option
	 * accepts several matches; any other count returns the entry.
	 */
	private Entry getEntry(int rowIndex, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException {
		RemedyServer.MatchResult rst = results[rowIndex];
		if (rst == null) {
			throw new AbortException();
		}

		switch (rst.matchCount) {
			case -1: // Error
				throw new SetupException(rst.errorText);
			case 0: // No Match
				throw new AbortException();
			case 2: // Too many matches
				if (acceptsMultiMatch(multiMatchOption)) { break; } else {
					throw new DuplicateIdException();
				}
		}
		return rst.matchEntry;
	}

	/**
	 * Returns all matched entries for concatenation; a result without an entry list, an error
	 * result included, ends in AbortException.
	 */
	private Entry[] getEntries(int rowIndex) throws AbortException, SetupException {
		if (rowIndex > results.length) {
			throw new AbortException();
		}

		RemedyServer.MatchResult rst = results[rowIndex];
		if (rst == null) {
			throw new AbortException();
		}
		if (rst.matchEntries != null) {
			switch (results[rowIndex].matchCount) {
				case -1: // Error
					throw new SetupException(results[rowIndex].errorText);
				case 0: // No Match
					throw new AbortException();
			}
		} else {
			throw new AbortException();
		}
		return results[rowIndex].matchEntries;
	}

	/**
	 * Formats the field in each matched entry through the server and joins the results as CSV,
	 * quoting each value and doubling embedded quotes; a and b"c give "a","b""c". The text is
	 * wrapped in a Value, or in an empty Value when nothing was written, and typed 4 as readValue
	 * types entry IDs. A null field name yields an empty Value.
	 */
	private FieldValue concatenateColumn(int rowIndex, String fieldName) throws AbortException, SetupException {
		Entry[] eList = getEntries(rowIndex);

		if (fieldName != null) {
			StringBuilder str = new StringBuilder(1000);
			int id = fieldIdMap.get(fieldName);
			FormField fld = fields.get(fieldName);
			for (int i = 0; i < eList.length; i++) {
				String strVal = remedyServer.formatValue(fld, (Object) eList[i].get(id));
				str.append("\"");
				if (strVal.contains("\"")) {
					str.append(strVal.replace("\"", "\"\""));
				} else {
					str.append(strVal);
				}
				str.append("\",");
			}
			if (str.length() > 0) {
				str.delete(str.length()-1, str.length());
			}
			return new FieldValue((str.length() == 0 ? new Value() : new Value(str.toString())), 4);
		} else {
			// Nothing for the entry ID field so far
			return new FieldValue(new Value(), 4);
		}
	}

	@Override
	protected FieldValue readValue(int rowIndex, String fieldName, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException {

		if (batchMode && multiMatchOption == LookupQuery.MultiMatchAction.Concatenate_CSV) {
			return concatenateColumn(rowIndex, fieldName);
		} else {
			Entry e = getEntry(rowIndex, multiMatchOption);
			if (fieldName != null) {
				return new FieldValue(e.get(fieldIdMap.get(fieldName)), fields.get(fieldName).getDataType());
			} else {
				return new FieldValue(e.getEntryId(), 4);
			}
		}
	}

	@Override
	protected String readStringValue(int rowIndex, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException {
		Entry e = getEntry(rowIndex, multiMatchOption);

		return e.getEntryId();
	}

	/**
	 * Writes each component's value through QualifierBuilder.setSegmentValue and returns the
	 * template's own serverQualifier, so every entry reuses one qualifier object and its query
	 * must run before the next entry is built. Temporary variables come from tempValues through
	 * targetTransform; other identifiers come from the entry through sourceTransform. A missing
	 * record or value throws and becomes that entry's error result.
	 */
	private QualifierInfo buildQualifier(BaseServer.QualificationResult templateQualificationObject, RecordEntry currentValues, RecordEntry tempValues) throws Exception {

		for (BaseServer.FieldValue qualComponent : templateQualificationObject.valueMap.keySet()) {
			FieldValue val = null;
			Value remValue = null;

			String id = templateQualificationObject.valueMap.get(qualComponent);

			if (qualComponent.tempVar) {
				if (tempValues == null) {
					throw new Exception(String.format("Temporary Variables not Initialised [%s[", id));
				}
				val = tempValues.getValue(id);
				if (val == null) {
					throw new Exception(String.format("No Value provided for identifier '%s'", id));
				}
				// The cast to Value throws ClassCastException if the transformer returns any other
				// type.
				remValue = (Value) transformValue(val, qualComponent.dataType, this.targetTransform);

			} else {
				val = currentValues.getValue(id);
				if (val == null) {
					throw new Exception(String.format("No Value provided for identifier '%s'", id));
				}
				remValue = (Value) transformValue(val, qualComponent.dataType, this.sourceTransform); // Do not transform if source targets are source to start with
			}

			QualifierBuilder.setSegmentValue(qualComponent, remValue);

		}
		return (QualifierInfo) templateQualificationObject.serverQualifier;
	}

	@Override
	public void reset() {
		// Clears the cached results along with the base state.
		super.reset();
		results = null;
	}

}
