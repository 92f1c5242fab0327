/*
 * Retrieves source-form entries for one data mapping in chunks, working under a parent
 * data-migrate step. The constructor resolves both forms, builds the source qualification, counts
 * matching entries, checks that every mapped source field exists, and checks the target of each
 * field mapping and validates it by type, failing with a descriptive exception on the first
 * problem. At run time initBatch must create the record buffer before process is called. process
 * then either pages straight through the source query or, when the inclusion filter yields a value
 * field, walks a cursor of inclusion values, adding clauses for them to the shared qualification
 * and paging through each. nextIndex and the cursor carry position between process calls, and
 * cleanUp drops the buffers and releases the value-set candidate.
 */
package migration.step;

import app.connection.LogEntry;
import app.connection.Logger;

import app.model.FieldValue;
import app.model.RecordSet;

import app.migration.error.MigrationException;

import app.config.ValueSetFilter;

import app.mapping.AssignmentMapping;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.ValueSetInclusionFilter;
import app.mapping.LookupMapping;
import app.mapping.ReferenceMapping;
import app.mapping.SimpleMapping;
import app.mapping.ValueFieldMapping;

import app.field.FormField;
import app.field.Form2;

import app.convert.BaseServer;
import app.convert.ConnectionException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

//============================================================================//
public class DataRetrieveStep extends EntityStep {
    public static final int VERSION = 1;
    /**
     * The base source qualification. When an inclusion filter is active, addInclusionClause is
     * applied to this same object before each inclusion query, so later queries reuse it.
     */
    private final BaseServer.QualificationResult sourceQuery;
    private final BaseServer server;
    private final Form2 sourceForm;
    private final Form2 targetForm;
    private final FormField inclusionValueField;
    private final FormField inclusionTargetField;
    private final boolean includeNulls;
    /**
     * Insertion order matters: its keys become the RecordSet columns in initBatch, and the same
     * map is passed to every queryEntries call.
     */
    private LinkedHashMap<String, FormField> fields;
    private final DataMappingDefinition mapping;
    /**
     * Buffer for the current chunk. It is created by initBatch and read through records.size() by
     * the retrieval loops, so it must exist before process runs.
     */
    private RecordSet records;
    private int weight = 0;
    /**
     * Upper bound on records per chunk. It comes from the mapping's chunk size, or from the global
     * option when that is not positive.
     */
    private final int maxRecords;
    /**
     * Count of the base query taken in the constructor, before any inclusion clause;
     * getSourceCount falls back to it.
     */
    protected final int entryCount;
    /**
     * Offset to resume the current query from on the next process call; 0 means start fresh or
     * finished.
     */
    private int nextIndex;
    /**
     * Created lazily on the first inclusion-filtered process call and kept across calls so values
     * are consumed once.
     */
    private BaseServer.ValueSetCursor inclusionIterator;

    /**
     * Ordering matters: mapping is assigned before resolveMaxRecords and findValueSetField, both
     * of which read it.
     */
    DataRetrieveStep(DataMigrateStep parentStep, DataMappingDefinition definition) throws Exception {
        super(parentStep, MigrationStep.StepType.DATA_RETRIEVE, definition);
        mapping = definition;
        sourceForm = sourceObjectCache.getForm(definition.getSourceForm());
        targetForm = targetObjectCache.getForm(definition.getTargetForm());
        this.server = sourceServer;
        maxRecords = resolveMaxRecords();
        if (sourceForm == null) {
            throw new Exception(String.format(sourceServer.substituteTokens("Source [#Form#] '%s' not found"),
                    definition.getSourceForm()));
        }
        if (targetForm == null) {
            throw new Exception(String.format(targetServer.substituteTokens("Target [#Form#] '%s' not found"),
                    definition.getTargetForm()));
        }
        // Qualification failures are rethrown with server tokens substituted in the message so the
        // user sees readable form names.
        try {
            sourceQuery = sourceServer.buildQualification(sourceForm.getName(), executionContext.getVariables(),
                    definition.getSourceQualification());
        } catch (Exception ex) {
            throw new Exception(String.format("Invalid Source Data Filter Query%n%s",
                    sourceServer.substituteTokens(ex.getMessage())));
        }
        try {
            // A failed count aborts construction; the step cannot report progress without a base
            // count.
            entryCount = sourceServer.countMatches(sourceForm.getName(), sourceQuery);
        } catch (Exception ex) {
            throw new Exception(String.format("Failed to retrieve Source entry count%n%s", ex.getMessage()), null);
        }
        List<LogEntry> errors = new ArrayList<>();
        // Only the first validation error collected by the filter is put into the message.
        if (!definition.getSourceInclusionFilter().validate(errors, "")) {
            throw new Exception(String.format("Invalid Inclusion Filter: %n%s", errors.get(0).getMessage()), null);
        }
        inclusionValueField = findValueSetField(mapping.getSourceInclusionFilter());
        // The source-form field that inclusion values are matched against, looked up only when a
        // value field was found.
        inclusionTargetField = inclusionValueField == null ? null : sourceForm.getField(mapping.getSourceInclusionFilter().getSourceField());
        // Read once here; retrieveIncluded copies it per call because it is consumed after the
        // first clause.
        includeNulls = mapping.getSourceInclusionFilter().getNullAction() == ValueSetInclusionFilter.NullValueAction.INCLUDE_ENTRY;
        if (!sourceObjectCache.hasForm(sourceForm.getName())) {
            throw new Exception(sourceObjectCache.resolveSource("Source [#Form#] does not exist on Server"), null);
        }
        if (!targetObjectCache.hasForm(targetForm.getName())) {
            throw new Exception(targetObjectCache.resolveSource("Target [#Form#] does not exist on Server"), null);
        }
        fields = new LinkedHashMap<>();
        // A lookup that throws and a lookup that returns null give different messages, but both
        // stop construction on the first bad field.
        for (String fieldName : definition.getMappedFields()) {
            FormField field;
            try {
                field = sourceObjectCache.getField(definition.getSourceForm(), fieldName);
            } catch (Exception ex) {
                throw new Exception(String.format("Failed to retrieve Source %s Info: %s%n%s", sourceServer.getFieldLabel(), fieldName,
                        ex.getMessage()), null);
            }
            if (field != null) {
                fields.put(field.getName(), field);
                continue;
            }
            throw new Exception(String.format("%s '%s' does not exist on source form", sourceServer.getFieldLabel(), fieldName), null);
        }
        for (FieldMapping fieldMapping : definition.getFieldMappings().getMappingList()) {
            // Checked per mapping so a long validation can be stopped between mappings.
            checkCancelled();
            // Variable targets must exist among the mapping's temporary variables; all other
            // targets must exist on the target form.
            switch (fieldMapping.getTargetType()) {
                case VARIABLE:
                    {
                        if (mapping.getVariables().findVariable(fieldMapping.getTargetField()) == null) {
                            throw new Exception(String.format("Temporary Variable %s does not exist on %s",
                                    fieldMapping.getTargetField(), mapping.getIdentifier()));
                        }
                        break;
                    }
                default:
                    {
                        if (targetObjectCache.getField(targetForm.getName(), fieldMapping.getTargetField()) == null) {
                            throw new Exception(String.format("Field %s does not exist on %s",
                                    fieldMapping.getTargetField(), mapping.getTargetForm()));
                        }
                        break;
                    }
            }
            // Each case ends in continue on success. In each case an exception raised inside the
            // try, including the one built from a non-empty error buffer, is caught and rethrown
            // with the mapping's target field in the message.
            switch (fieldMapping.getType()) {
                case Assignment:
                    try {
                        AssignmentMapping assignment = (AssignmentMapping) fieldMapping;
                        mapping.getProject().applyAssignment(mapping, assignment.getTargetType(),
                                assignment.getTargetField(), assignment.getAssignment());
                        continue;
                    } catch (Exception ex) {
                        throw new Exception(String.format("Validation of the Assignment Expression for '%s' failed%n%s",
                                fieldMapping.getTargetField(),
                                ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }
                case Reference:
                    // Reference mappings need lookup support from the source server; without it
                    // construction fails before any validation.
                    if (!server.supportsLookups()) {
                        throw new Exception(String.format("Reference Mappings are not supported for %s Servers",
                                server.getServerName()));
                    }
                    try {
                        StringBuilder str = new StringBuilder();
                        ((ReferenceMapping) fieldMapping).collectErrors(str, definition.getProject(),
                                definition.getFieldMappings());
                        if (str.length() > 0) {
                            throw new Exception(String.format("Validation of the Reference Mapping for '%s' failed%n%s",
                                    fieldMapping.getTargetField(), str.toString()));
                        }
                        continue;
                    } catch (Exception ex) {
                        throw new Exception(String.format("Validation of the Reference Mapping for '%s' failed%n%s",
                                fieldMapping.getTargetField(),
                                ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }
                case Value:
                    try {
                        StringBuilder str = new StringBuilder();
                        if (((ValueFieldMapping) fieldMapping).checkAgainstProject(str, definition.getProject(),
                                definition.getFieldMappings()) > 0) {
                            throw new Exception(String.format("Validation of the Value Mapping for '%s' failed%n%s",
                                    fieldMapping.getTargetField(), str.toString()));
                        }
                        continue;
                    } catch (Exception ex) {
                        throw new Exception(String.format("Validation of the Value Mapping for '%s' failed%n%s",
                                fieldMapping.getTargetField(),
                                ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }
                case Lookup:
                    try {
                        StringBuilder str = new StringBuilder();
                        if (((LookupMapping) fieldMapping).validateAndReport(str, definition.getProject(),
                                definition.getFieldMappings()) > 0) {
                            throw new Exception(String.format("Validation of the Lookup Mapping for '%s' failed%n%s",
                                    fieldMapping.getTargetField(), str.toString()));
                        }
                        continue;
                    } catch (Exception ex) {
                        throw new Exception(String.format("Validation of the Lookup Mapping for '%s' failed%n%s",
                                fieldMapping.getTargetField(),
                                ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }
                case Simple:
                    try {
                        StringBuilder str = new StringBuilder();
                        if (((SimpleMapping) fieldMapping).collectErrors(str, definition.getProject(),
                                definition.getFieldMappings()) > 0) {
                            throw new Exception(String.format("Validation of the Simple Mapping for '%s' failed%n%s",
                                    fieldMapping.getTargetField(), str.toString()));
                        }
                        continue;
                    } catch (Exception ex) {
                        throw new Exception(String.format("Validation of the Simple Mapping for '%s' failed%n%s",
                                fieldMapping.getTargetField(),
                                ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }
                default:
                    continue;
            }
        }
        // Fields this mapping contributes to value sets are registered with the shared factory so
        // other mappings can draw values from them.
        Set<String> inclusionFields = project.getValueSetFields(mapping);
        if (inclusionFields.size() > 0) {
            ValueSetFilter fieldSet = executionContext.getValueSetFactories().getOrCreateFactory(definition, 0);
            fieldSet.addFields(inclusionFields);
        }
        // Must run after fields is filled, since the weight depends on its size.
        computeWeight();
    }

    // Weight grows with the number of fields per batch, capped at 10
    private void computeWeight() {
        // Integer division. For example, 30 fields with a page size of 100 gives 1 + 0 = 1, and
        // 250 fields with a page size of 50 gives 1 + 5 = 6.
        weight = Integer.min(10, 1 + fields.size() * 1 / server.getPageSize());
    }

    @Override
    public double getProgressWeight() {
        return weight;
    }

    /**
     * Starts a fresh chunk, discarding any earlier buffer, and marks the state as running.
     */
    public void initBatch() {
        records = new RecordSet(new ArrayList<>(fields.keySet()), 0);
        state.set(1);
    }

    public RecordSet getBatch() {
        return records;
    }

    /**
     * Returns true when retrieval is finished. Without a filter that is when the source query
     * reports exhaustion; with one, the cursor must also have no values left, since a 0 index only
     * means the current inclusion query ended.
     */
    @Override
    public boolean process() throws Exception {
        if (inclusionValueField == null) {
            nextIndex = retrieveBatches(nextIndex, true);
            return nextIndex == 0;
        }
        nextIndex = retrieveIncluded(nextIndex);
        return nextIndex == 0 && !inclusionIterator.hasNext();
    }

    // Returns the index to continue from, or 0 once the source query is exhausted
    private int retrieveBatches(int startIndex, boolean recordProgress) throws Exception {
        RecordSet batch = null;
        int retryCount = 0;
        do {
            // Never asks for more than fits in the chunk. For example, with page size 100,
            // maxRecords 250 and 200 records held, only 50 are requested.
            int retrieveSize = Integer.min(server.getPageSize(), maxRecords - records.size());
            try {
                batch = null;
                // batch is reset first so that a failed query leaves it null and the loop retries.
                batch = server.queryEntries(sourceForm.getName(), sourceQuery, startIndex, retrieveSize, fields);
            } catch (ConnectionException connectError) {
                retryCount++;
                // The shared error handler decides between retry and abort from the retry count.
                // RETRY and the default both loop again, because batch stays null.
                switch (handleConnectionError("Connection Error While Retrieving Records", connectError, retryCount)) {
                    case RETRY:
                        log(String.format("Error while retrieving records from %s. Retrying...[%d]%n%s",
                                sourceForm.toString(), Integer.valueOf(retryCount), connectError.getMessage()),
                                Logger.Level.WARNING, false);
                        break;
                    case ABORT:
                        throw createError(MigrationException.ErrorLevel.FATAL,
                                String.format("Failed to retrieve records after %d attempts%n%s",
                                Integer.valueOf(retryCount), connectError.getMessage()), null, connectError);
                    default:
                        break;
                }
            } catch (Exception ex) {
                // Any other failure marks the step as failed and is not retried.
                state.set(-1);
                throw createError(MigrationException.ErrorLevel.MAPPING_LEVEL,
                        String.format("Failed to retrieve records%n%s",
                        ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), null, ex);
            }
            if (batch != null) {
                // A success clears the retry count, so the retry limit applies to consecutive
                // failures only.
                retryCount = 0;
                records.addAll(batch);
                startIndex += batch.size();
                reportRetrieved();
                // A short page means the query is exhausted. For example, requesting 50 and
                // getting 30 resets the index to 0, which ends the loop and signals completion. A
                // page that exactly fills the request is followed by an empty one that does the
                // same.
                if (batch.size() < retrieveSize) {
                    startIndex = 0;
                }
            }
        } while (batch == null || startIndex > 0 && records.size() < maxRecords);
        return startIndex;
    }

    private int retrieveIncluded(int startIndex) throws Exception {
        // Local copy so the null clause can be requested only once per call.
        boolean incNulls = includeNulls;
        if (inclusionIterator == null) {
            Set<FieldValue> inclusionFilterValueSet;
            // Ad hoc filters query their own value-set form; the other filter types get values
            // from the shared value-set factories.
            if (mapping.getSourceInclusionFilter().getType() == ValueSetInclusionFilter.FilterType.ADHOC_QUERY) {
                inclusionFilterValueSet = retrieveAdHocValueSet();
            } else {
                inclusionFilterValueSet = executionContext.getValueSetFactories().resolveInclusionValues(mapping.getSourceInclusionFilter());
            }
            if (inclusionFilterValueSet == null) {
                throw new Exception("Unable to retrieve inclusion value set");
            }
            inclusionIterator = new BaseServer.ValueSetCursor(inclusionFilterValueSet);
            inclusionIterator.start();
        }
        // A non-zero index means the previous call stopped mid-query because the chunk was full,
        // so that query is finished before new clauses are added.
        if (startIndex > 0) {
            startIndex = retrieveBatches(startIndex, false);
        }
        if (startIndex == 0) {
            // Handle at most 1000 inclusion values per call
            int inclusionIndex = inclusionIterator.position();
            // Runs while the chunk has room, fewer than 1000 values have been consumed in this
            // call, and values remain or a null clause is pending. The position and hasNext tests
            // can only end the loop if addInclusionClause advances the cursor.
            while (records.size() < maxRecords && inclusionIterator.position() < inclusionIndex + 1000
                    && (inclusionIterator.hasNext() || incNulls)) {
                // Once values have been consumed, the parent's total is refreshed with the
                // extrapolated count from getSourceCount.
                if (inclusionIterator.position() > 0) {
                    parentStep.setRecordCount(getSourceCount());
                    reportRetrieved();
                }
                server.addInclusionClause(sourceQuery, inclusionIterator, inclusionTargetField, incNulls);
                // Only the first clause of a call carries the null condition.
                incNulls = false;
                mapping.getLogger().logFormat(Logger.Level.DETAIL, "Create Inclusion Query: %s",
                        sourceQuery.extra.toString());
                // Each clause query starts at the index left by the previous one, which is 0
                // unless the chunk filled. A non-zero result can only come with a full chunk,
                // which also ends this loop.
                startIndex = retrieveBatches(startIndex, false);
            }
        }
        return startIndex;
    }

    /**
     * Pages through the ad hoc value-set form, reading only the value field, and collects the
     * values from each page into a HashSet.
     */
    private Set<FieldValue> retrieveAdHocValueSet() throws Exception {
        Set<FieldValue> inclusionValueSet = new HashSet<>();
        int lastRetrieveIndex = 0;
        RecordSet batch = null;
        int retryCount = 0;
        String valueSetForm = mapping.getSourceInclusionFilter().getValueSetForm();
        FormField valueSetFieldObj = inclusionValueField;
        LinkedHashMap<String, FormField> valueSetFieldMap = new LinkedHashMap<>();
        // The value field is resolved in the constructor; without it the ad hoc set cannot be
        // read.
        if (valueSetFieldObj == null) {
            throw new Exception(String.format("Inclusion Value Field %s not found",
                    mapping.getSourceInclusionFilter().getValueSetSourceField()));
        }
        valueSetFieldMap.put(valueSetFieldObj.getName(), valueSetFieldObj);
        BaseServer.QualificationResult adHocQuery = server.buildQualification(valueSetForm, executionContext.getVariables(),
                mapping.getSourceInclusionFilter().getValueSetQuery());
        mapping.getLogger().logFormat(Logger.Level.DETAIL, "Ad Hoc Inclusion Sey Query created\n%s",
                adHocQuery.serverQualifier.toString());
        do {
            // Checked before every page, including retries, so a large value set can be cancelled.
            checkCancelled();
            try {
                batch = null;
                // Cleared first so that a connection failure leaves batch null and triggers
                // another pass.
                batch = server.queryEntries(valueSetForm, adHocQuery, lastRetrieveIndex, server.getPageSize(), valueSetFieldMap);
            } catch (ConnectionException connectError) {
                retryCount++;
                switch (handleConnectionError("Connection Error While Retrieving Inclusion Set Records", connectError,
                        retryCount)) {
                    case RETRY:
                        log(String.format("Error while retrieving inclusion set records from %s. Retrying...%n%s",
                                sourceForm.toString(), connectError.getMessage()), Logger.Level.WARNING, false);
                        break;
                    case ABORT:
                        throw createError(MigrationException.ErrorLevel.FATAL,
                                String.format("Failed to retrieve inclusion set records after %d attempts%n%s",
                                Integer.valueOf(retryCount), connectError.getMessage()), null, connectError);
                    default:
                        break;
                }
            } catch (Exception ex) {
                throw createError(MigrationException.ErrorLevel.MAPPING_LEVEL,
                        String.format("Failed to retrieve inclusion set records%n%s",
                        ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), null, ex);
            }
            if (batch != null) {
                retryCount = 0;
                // Adds values from this page's value-field column to the set.
                ValueSetFilter.collectValuesMissingOnServer(server, inclusionValueSet, batch, valueSetFieldObj.getName());
                lastRetrieveIndex += batch.size();
                logProgress(0.0, String.format("Ad-Hoc Inclusion Set Retrieval from %s. %d records retrieved",
                        valueSetForm, Integer.valueOf(lastRetrieveIndex)), Logger.Level.DETAIL, true);
            }
        } while (batch == null || batch.size() == server.getPageSize());
        return inclusionValueSet;
    }

    @Override
    protected final MigrationException createError(MigrationException.ErrorLevel eType, String msg, String id, Throwable source) {
        return createDetailedError(eType, getStepName(), msg, sourceForm.toString(), targetForm.toString(), id, source);
    }

    @Override
    public String getStepName() {
        return "Data Retrieve";
    }

    @Override
    public String toString() {
        return String.format("%s step [%s->%s]", getStepName(), sourceForm.toString(), targetForm.toString());
    }

    @Override
    protected void cleanUp() {
        records = null;
        fields = null;
        executionContext.getValueSetFactories().releaseCompletedCandidate(project, mapping);
        inclusionIterator = null;
    }

    /**
     * Progress reflects the current chunk only, not the records the parent has already processed.
     */
    private void reportRetrieved() {
        updateEntryProgress(records.size(), String.format("Retrieving Records. %d retrieved...",
                Integer.valueOf(records.size())));
    }

    // The value set field of the inclusion filter, or null when the filter includes every entry
    private FormField findValueSetField(ValueSetInclusionFilter filter) throws Exception {
        // FROM_MIGRATION looks the field up on the source form of the value-set mapping, and
        // ADHOC_QUERY looks it up on the filter's value-set form; both use the source object
        // cache.
        switch (filter.getType()) {
            case FROM_MIGRATION:
                return sourceObjectCache.getField(filter.getValueSetMapping().getSourceForm(), filter.getValueSetSourceField());
            case ADHOC_QUERY:
                return sourceObjectCache.getField(filter.getValueSetForm(), filter.getValueSetSourceField());
            default:
                return null;
        }
    }

    private int resolveMaxRecords() {
        // A chunk size of zero or below means use the global migration chunk size option.
        if (mapping.getMigrationChunkSize() <= 0) {
            return options.getMigrateChunkSize();
        }
        return mapping.getMigrationChunkSize();
    }

    public int getRetrievedCount() {
        // Records handled by the parent so far plus those buffered in the current chunk.
        return parentStep.recordsProcessed + records.size();
    }

    public boolean usesInclusionFilter() {
        return inclusionValueField != null;
    }

    /**
     * Without a filter this is the constructor's count. With one it extrapolates from the share of
     * values consumed: for example, 400 processed plus 100 buffered, with a cursor of 2000 values
     * at position 200, gives 500 * 2000 / 200 = 5000.
     */
    public int getSourceCount() {
        if (inclusionValueField == null) {
            return entryCount;
        }
        if (inclusionIterator != null && inclusionIterator.position() > 0) {
            return (parentStep.recordsProcessed + records.size()) * inclusionIterator.size() / inclusionIterator.position();
        }
        // Before any inclusion value is consumed there is nothing to extrapolate from, so the base
        // query count is returned.
        return entryCount;
    }
}
