package migration.step;

import app.connection.LogEntry;
import diagnostics.ValidationError;

import data.DataValue;
import app.model.RecordSet;

import errors.MigrationError;

import inclusion.InclusionFieldSet;

import app.mapping.AssignmentMapping;
import mapping.DataMapping;
import app.mapping.FieldMapping;
import mapping.InclusionFilter;
import app.mapping.LookupMapping;
import app.mapping.ReferenceMapping;
import app.mapping.SimpleMapping;
import mapping.ValueMapping;

import model.Field;
import model.Form;

import app.convert.ConnectionException;
import remote.ServerApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

//============================================================================//
public class DataRetrieveStep extends MappingStep {
    public static final int VERSION = 1;
    private final ServerApi.Query sourceQuery;
    private final ServerApi server;
    private final Form sourceForm;
    private final Form targetForm;
    private final Field inclusionValueField;
    private final Field inclusionTargetField;
    private final boolean includeNulls;
    private LinkedHashMap<String, Field> fields;
    private final DataMapping mapping;
    private RecordSet records;
    private int weight = 0;
    private final int maxRecords;
    protected final int entryCount;
    private int nextIndex;
    private ServerApi.InclusionIterator inclusionIterator;

    DataRetrieveStep(CompositeStep parentStep, DataMapping definition) throws Exception {
        super(parentStep, StepDescriptor.StepType.DATA_RETRIEVE, definition);
        mapping = definition;
        sourceForm = parentStep.context.sourceForms().find(definition.getSourceFormName());
        targetForm = parentStep.context.targetForms().find(definition.getTargetFormName());
        this.server = parentStep.context.sourceServer();
        maxRecords = resolveMaxRecords();
        if (sourceForm == null) {
            throw new Exception(String.format(parentStep.context.sourceServer().translate("Source [#Form#] '%s' not found"),
                    definition.getSourceFormName()));
        }
        if (targetForm == null) {
            throw new Exception(String.format(parentStep.context.targetServer().translate("Target [#Form#] '%s' not found"),
                    definition.getTargetFormName()));
        }
        try {
            sourceQuery = parentStep.context.sourceServer().createQuery(sourceForm.getName(), parentStep.context.variables(),
                    definition.getFilterQuery());
        } catch (Exception ex) {
            throw new Exception(String.format("Invalid Source Data Filter Query%n%s",
                    parentStep.context.sourceServer().translate(ex.getMessage())));
        }
        try {
            entryCount = parentStep.context.sourceServer().countEntries(sourceForm.getName(), sourceQuery);
        } catch (Exception ex) {
            throw new Exception(String.format("Failed to retrieve Source entry count%n%s", ex.getMessage()), null);
        }
        List<ValidationError> errors = new ArrayList<>();
        if (!definition.getInclusionFilter().validate(errors, "")) {
            throw new Exception(String.format("Invalid Inclusion Filter: %n%s", errors.get(0).getMessage()), null);
        }
        inclusionValueField = mapping.getInclusionFilter().getValueField();
        inclusionTargetField = mapping.getInclusionFilter().getTargetField();
        includeNulls = mapping.getInclusionFilter().getNullMode() == InclusionFilter.NullMode.INCLUDE_ENTRY;
        if (!sourceSchema.formExists(sourceForm.getName())) {
            throw new Exception(sourceSchema.translate("Source [#Form#] does not exist on Server"), null);
        }
        if (!targetSchema.formExists(targetForm.getName())) {
            throw new Exception(targetSchema.translate("Target [#Form#] does not exist on Server"), null);
        }
        fields = new LinkedHashMap<>();
        for (String fieldName : definition.getSourceFieldNames()) {
            Field field;
            try {
                field = sourceSchema.getField(definition.getSourceFormName(), fieldName);
            } catch (Exception ex) {
                throw new Exception(String.format("Failed to retrieve Source %s Info: %s%n%s", fieldLabel, fieldName,
                        ex.getMessage()), null);
            }
            if (field != null) {
                fields.put(field.getName(), field);
                continue;
            }
            throw new Exception(String.format("%s '%s' does not exist on source form", fieldLabel, fieldName), null);
        }
        for (FieldMapping fieldMapping : definition.getFieldMappings().getMappings().values()) {
            checkCancelled();
            switch (fieldMapping.getTargetKind()) {
                case VARIABLE:
                    {
                        if (mapping.getVariables().find(fieldMapping.getTargetName()) == null) {
                            throw new Exception(String.format("Temporary Variable %s does not exist on %s",
                                    fieldMapping.getTargetName(), mapping.getName()));
                        }
                        mapping.getVariables().find(fieldMapping.getTargetName()).markUsed();
                        break;
                    }
                default:
                    {
                        if (targetSchema.getField(targetForm.getName(), fieldMapping.getTargetName()) == null) {
                            throw new Exception(String.format("Field %s does not exist on %s",
                                    fieldMapping.getTargetName(), mapping.getTargetFormName()));
                        }
                        targetSchema.registerField(targetForm.getName(), fieldMapping.getTargetName());
                        break;
                    }
            }
            switch (fieldMapping.getType()) {
                case Assignment:
                    try {
                        AssignmentMapping assignment = (AssignmentMapping) fieldMapping;
                        mapping.getEvaluator().validateAssignment(mapping, assignment.getTargetKind(),
                                assignment.getTargetName(), assignment.getExpression());
                        continue;
                    } catch (Exception ex) {
                        throw new Exception(String.format("Validation of the Assignment Expression for '%s' failed%n%s",
                                fieldMapping.getTargetName(),
                                ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }
                case Reference:
                    if (!api.supportsReferences()) {
                        throw new Exception(String.format("Reference Mappings are not supported for %s Servers",
                                api.getServerType()));
                    }
                    try {
                        StringBuilder str = new StringBuilder();
                        ((ReferenceMapping) fieldMapping).validate(str, definition.getEvaluator(),
                                definition.getFieldMappings());
                        if (str.length() > 0) {
                            throw new Exception(String.format("Validation of the Reference Mapping for '%s' failed%n%s",
                                    fieldMapping.getTargetName(), str.toString()));
                        }
                        continue;
                    } catch (Exception ex) {
                        throw new Exception(String.format("Validation of the Reference Mapping for '%s' failed%n%s",
                                fieldMapping.getTargetName(),
                                ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }
                case Value:
                    try {
                        StringBuilder str = new StringBuilder();
                        if (((ValueMapping) fieldMapping).validate(str, definition.getEvaluator(),
                                definition.getFieldMappings()) > 0) {
                            throw new Exception(String.format("Validation of the Value Mapping for '%s' failed%n%s",
                                    fieldMapping.getTargetName(), str.toString()));
                        }
                        continue;
                    } catch (Exception ex) {
                        throw new Exception(String.format("Validation of the Value Mapping for '%s' failed%n%s",
                                fieldMapping.getTargetName(),
                                ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }
                case Lookup:
                    try {
                        StringBuilder str = new StringBuilder();
                        if (((LookupMapping) fieldMapping).validate(str, definition.getEvaluator(),
                                definition.getFieldMappings()) > 0) {
                            throw new Exception(String.format("Validation of the Lookup Mapping for '%s' failed%n%s",
                                    fieldMapping.getTargetName(), str.toString()));
                        }
                        continue;
                    } catch (Exception ex) {
                        throw new Exception(String.format("Validation of the Lookup Mapping for '%s' failed%n%s",
                                fieldMapping.getTargetName(),
                                ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }
                case Simple:
                    try {
                        StringBuilder str = new StringBuilder();
                        if (((SimpleMapping) fieldMapping).validate(str, definition.getEvaluator(),
                                definition.getFieldMappings()) > 0) {
                            throw new Exception(String.format("Validation of the Simple Mapping for '%s' failed%n%s",
                                    fieldMapping.getTargetName(), str.toString()));
                        }
                        continue;
                    } catch (Exception ex) {
                        throw new Exception(String.format("Validation of the Simple Mapping for '%s' failed%n%s",
                                fieldMapping.getTargetName(),
                                ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
                    }
                default:
                    continue;
            }
        }
        Set<String> inclusionFields = context.getProject().getInclusionRegistry().getInclusionFields(mapping);
        if (inclusionFields.size() > 0) {
            InclusionFieldSet fieldSet = context.inclusionCache().getFieldSet(definition, 0);
            fieldSet.addFields(inclusionFields);
        }
        computeWeight();
    }

    // Weight grows with the number of fields per batch, capped at 10
    private void computeWeight() {
        weight = Integer.min(10, 1 + fields.size() * 1 / server.getBatchSize());
    }

    @Override
    public double getWeight() {
        return weight;
    }

    public int getEntryCount() throws Exception {
        return entryCount;
    }

    public void prepare() {
        records = new RecordSet(new ArrayList<>(fields.keySet()), 0);
        status.set(1);
    }

    public RecordSet getRecords() {
        return records;
    }

    @Override
    public boolean execute() throws Exception {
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
            int retrieveSize = Integer.min(api.getBatchSize(), maxRecords - records.size());
            try {
                batch = null;
                batch = api.retrieve(sourceForm.getName(), sourceQuery, startIndex, retrieveSize, fields);
            } catch (ConnectionException connectError) {
                retryCount++;
                switch (handleConnectionError("Connection Error While Retrieving Records", connectError, retryCount)) {
                    case RETRY:
                        log(String.format("Error while retrieving records from %s. Retrying...[%d]%n%s",
                                sourceForm.toString(), Integer.valueOf(retryCount), connectError.getMessage()),
                                LogEntry.Level.WARNING, false);
                        break;
                    case ABORT:
                        throw createError(MigrationError.Severity.FATAL,
                                String.format("Failed to retrieve records after %d attempts%n%s",
                                Integer.valueOf(retryCount), connectError.getMessage()), null, connectError);
                    default:
                        break;
                }
            } catch (Exception ex) {
                status.set(-1);
                throw createError(MigrationError.Severity.MAPPING_LEVEL,
                        String.format("Failed to retrieve records%n%s",
                        ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), null, ex);
            }
            if (batch != null) {
                retryCount = 0;
                records.addAll(batch);
                startIndex += batch.size();
                reportRetrieved();
                if (batch.size() < retrieveSize) {
                    startIndex = 0;
                }
            }
        } while (batch == null || startIndex > 0 && records.size() < maxRecords);
        return startIndex;
    }

    private int retrieveIncluded(int startIndex) throws Exception {
        boolean incNulls = includeNulls;
        if (inclusionIterator == null) {
            Set<DataValue> inclusionFilterValueSet;
            if (mapping.getInclusionFilter().getValueSource() == InclusionFilter.ValueSource.ADHOC_QUERY) {
                inclusionFilterValueSet = retrieveAdHocValueSet();
            } else {
                inclusionFilterValueSet = context.inclusionCache().getValueSet(mapping.getInclusionFilter());
            }
            if (inclusionFilterValueSet == null) {
                throw new Exception("Unable to retrieve inclusion value set");
            }
            inclusionIterator = new ServerApi.InclusionIterator(api, inclusionFilterValueSet, inclusionValueField);
            inclusionIterator.start();
        }
        if (startIndex > 0) {
            startIndex = retrieveBatches(startIndex, false);
        }
        if (startIndex == 0) {
            // Handle at most 1000 inclusion values per call
            int inclusionIndex = inclusionIterator.position();
            while (records.size() < maxRecords && inclusionIterator.position() < inclusionIndex + 1000
                    && (inclusionIterator.hasNext() || incNulls)) {
                if (inclusionIterator.position() > 0) {
                    progress.update(inclusionProgress());
                    reportRetrieved();
                }
                api.applyInclusion(sourceQuery, inclusionIterator, inclusionTargetField, incNulls);
                incNulls = false;
                mapping.getLogger().log(LogEntry.Level.DETAIL, "Create Inclusion Query: %s",
                        sourceQuery.inclusionClause.toString());
                startIndex = retrieveBatches(startIndex, false);
            }
        }
        return startIndex;
    }

    private Set<DataValue> retrieveAdHocValueSet() throws Exception {
        Set<DataValue> inclusionValueSet = new HashSet<>();
        int lastRetrieveIndex = 0;
        RecordSet batch = null;
        int retryCount = 0;
        String valueSetForm = mapping.getInclusionFilter().getValueSetForm();
        Field valueSetFieldObj = mapping.getInclusionFilter().getValueField();
        LinkedHashMap<String, Field> valueSetFieldMap = new LinkedHashMap<>();
        if (valueSetFieldObj == null) {
            throw new Exception(String.format("Inclusion Value Field %s not found",
                    mapping.getInclusionFilter().getValueFieldName()));
        }
        valueSetFieldMap.put(valueSetFieldObj.getName(), valueSetFieldObj);
        ServerApi.Query adHocQuery = api.createQuery(valueSetForm, context.variables(),
                mapping.getInclusionFilter().getQuery());
        mapping.getLogger().log(LogEntry.Level.DETAIL, "Ad Hoc Inclusion Sey Query created\n%s",
                adHocQuery.qualifier.toString());
        do {
            checkCancelled();
            try {
                batch = null;
                batch = api.retrieve(valueSetForm, adHocQuery, lastRetrieveIndex, api.getBatchSize(), valueSetFieldMap);
            } catch (ConnectionException connectError) {
                retryCount++;
                switch (handleConnectionError("Connection Error While Retrieving Inclusion Set Records", connectError,
                        retryCount)) {
                    case RETRY:
                        log(String.format("Error while retrieving inclusion set records from %s. Retrying...%n%s",
                                sourceForm.toString(), connectError.getMessage()), LogEntry.Level.WARNING, false);
                        break;
                    case ABORT:
                        throw createError(MigrationError.Severity.FATAL,
                                String.format("Failed to retrieve inclusion set records after %d attempts%n%s",
                                Integer.valueOf(retryCount), connectError.getMessage()), null, connectError);
                    default:
                        break;
                }
            } catch (Exception ex) {
                throw createError(MigrationError.Severity.MAPPING_LEVEL,
                        String.format("Failed to retrieve inclusion set records%n%s",
                        ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), null, ex);
            }
            if (batch != null) {
                retryCount = 0;
                InclusionFieldSet.collectValues(server, inclusionValueSet, batch, valueSetFieldObj.getName());
                lastRetrieveIndex += batch.size();
                reportProgress(0.0, String.format("Ad-Hoc Inclusion Set Retrieval from %s. %d records retrieved",
                        valueSetForm, Integer.valueOf(lastRetrieveIndex)), LogEntry.Level.DETAIL, true);
            }
        } while (batch == null || batch.size() == api.getBatchSize());
        return inclusionValueSet;
    }

    @Override
    protected final MigrationError createError(MigrationError.Severity eType, String msg, String id, Throwable source) {
        return buildError(eType, getStepName(), msg, sourceForm.toString(), targetForm.toString(), id, source);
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
    protected void cleanup() {
        records = null;
        fields = null;
        context.inclusionCache().release(executionId, mapping);
        inclusionIterator = null;
    }

    private void reportRetrieved() {
        updateProgress(records.size(), String.format("Retrieving Records. %d retrieved...",
                Integer.valueOf(records.size())));
    }

    private int inclusionProgress() {
        double fractionComplete = (double) inclusionIterator.position() / inclusionIterator.size();
        return (int) (progress.count * fractionComplete);
    }

    private int resolveMaxRecords() {
        if (mapping.getMaxRecords() <= 0) {
            return settings.defaultRecordLimit();
        }
        return mapping.getMaxRecords();
    }

    public int getRetrievedCount() {
        return progress.count + records.size();
    }

    public boolean usesInclusionFilter() {
        return inclusionValueField != null;
    }

    public int getEstimatedTotal() {
        if (inclusionValueField == null) {
            return entryCount;
        }
        if (inclusionIterator != null && inclusionIterator.position() > 0) {
            return (progress.count + records.size()) * inclusionIterator.size() / inclusionIterator.position();
        }
        return entryCount;
    }
}
