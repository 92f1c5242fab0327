package migration.step;

import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.AssignmentMapping;
import app.mapping.KeyMapping;
import app.mapping.LookupMapping;
import app.mapping.ReferenceMapping;
import app.mapping.SettingsManager;
import app.field.FormField;
import app.field.Form2;
import app.config.RecordMapper;
import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.convert.DataTransformer;
import app.migration.error.DuplicateIdException;
import app.migration.error.DuplicateTargetException;
import app.migration.error.AbortException;
import app.migration.error.MigrationException;
import app.model.RecordEntry;
import app.model.RecordSet;
import app.model.ProcessResult;
import app.idmapping.AbstractIdMapping;
import app.idmapping.KeyMappingCache;
import app.idmapping.FileIdMapping;
import app.reference.ReferenceLookup;
import app.reference.IdReferenceLookup;
import app.reference.TargetKeyReferenceLookup;
import app.connection.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implements the data transformation step of a data-mapping task: converting source records to target records using
 * the defined mappings and matching them to target records by key mappings or record ID. Target records are not
 * written to the target server by this step.
 *
 * The primary function of this step is to convert the RecordEntry instances in the SourceEntrySet to TargetEntry
 * instances contained in the TargetEntrySet and to set the successful TargetEntries Id to reference the matching
 * target Entry Id.
 *
 * Source entries which are not successful are skipped by this step: their entries in the target entry set inherit
 * the status of the source entry.
 */
public class TransformStep extends EntityStep {

    public static int defaultRetries = 5;

    /* The source entry set */
    private RecordSet sourceEntrySet;
    /* Field names to transfer source to target */
    private List<String> mappedFieldNames;

    /* The target entry set built from the source entries */
    private RecordSet targetEntrySet;

    private List<FieldMapping> mappings;

    private Map<String, FormField> valueCache;

    private final Form2 targetForm;

    private final Form2 sourceForm;
    private final DataMappingDefinition stepConfig;
    RecordMapper mappingEngine;

    private final KeyMapping.MultiMatchAction multiMatchPolicy;
    private final SettingsManager.UpdateOption existingEntryPolicy;
    private final SettingsManager.CreateOption missingEntryPolicy;

    private int totalCost = 0;
    private final int entryCost;
    private final int setupCost;
    private final int cacheCapacity;
    private ReferenceLookup idMapper = null;

    public TransformStep(DataMigrateStep context, DataMappingDefinition config) throws Exception {
        super(context, MigrationStep.StepType.TRANSFORM, config);

        // retrieve the target form
        targetForm = config.getTargetFormObject();
        this.valueCache = new HashMap<>();

        // source form
        sourceForm = config.getSourceFormObject();
        mappings = new ArrayList<>(config.getFieldMappings().getMappingList().size());
        this.cacheCapacity = targetServer.getLookupBatchSize();

        stepConfig = config;
        // resolve the existing/missing entry policies from the step or the default options
        existingEntryPolicy = resolveExistingEntryPolicy();
        missingEntryPolicy = resolveMissingEntryPolicy();
        // Without key mappings, multiple matches can only be logged as errors.
        if (stepConfig.getKeyMappingType() == KeyMapping.KeyType.Mappings) {
            multiMatchPolicy = stepConfig.getKeyMapping().getMultiMatchAction();
        } else {
            multiMatchPolicy = KeyMapping.MultiMatchAction.Log_Error;
        }
        // This is the configured target field order, which is also the field order of the target
        // entry set built in setSourceEntrySet.
        mappedFieldNames = Collections.unmodifiableList(stepConfig.getFieldMappings().getTargetFieldNames());

        // cache all mappings
        for (FieldMapping mapping : stepConfig.getFieldMappings().getMappingList()) {
            mappings.add(mapping);
        }

        mappingEngine = context.getContext().getRecordMappers().getOrCreateMapper(config, DataTransformer.createTransformer(this.executionContext, resolveDefaultMode()));

        entryCost = computeEntryCost();
        setupCost =  getBaseCost();
        computeTotalCost();
    }

    /**
     * An ordered list of the target field names so that lookup of mappings can be done
     * @return list of field names
     */
    public List<String> getMappedFieldNames() {
        return mappedFieldNames;
    }

    /**
     * Called by parent step to provide the source entry set. It also creates the TargetEntrySet to which the
     * source records are mapped.
     * @param src source entry set
     */
    public void setSourceEntrySet(RecordSet src)  {
        // Must be called before process(). Each call replaces the target entry set with a new
        // empty one, sized for the source set.
        sourceEntrySet = src;
        targetEntrySet = new RecordSet(mappedFieldNames, sourceEntrySet.size());
    }

    private void computeTotalCost() {
        // For example, key mappings with an entry cost of 4 give a progress weight of 7.
        this.totalCost = getBaseCost() + computeEntryCost();
    }

    @Override
    public double getProgressWeight() {
        return this.totalCost;
    }

    /**
     * Accessor method for the list of Target entries produced
     * @return RecordSet containing the Target Records
     */
    public RecordSet getTargetEntrySet()   {
        return targetEntrySet;
    }

    /**
     * Accessor for the list of source entries
     * @return RecordSet containing the Source Records
     */
    public RecordSet getSourceEntrySet() {
        return sourceEntrySet;
    }

    /**
     * Gets values from source records, transforms them (by copying, formatting or retrieving values from other Form
     * entries) and creates an entry in target set. Updates the status of the entries in the Source Entry Set
     *
     * @return true if completed successfully
     * @throws Exception Execution Failed
     */
    @Override
    public boolean process() throws Exception {
        // With no source entries the target set stays empty and no ID mapping is attempted.
        if (sourceEntrySet.size() == 0) {
            updateProgress(0, "Transformation Complete (no entries)");
            return true;
        }
        RecordEntry[] sourceEntries, targetEntries;

        sourceEntries = sourceEntrySet.getEntries().toArray(new RecordEntry[0]);
        targetEntries = createTargetEntries(sourceEntries);

        mappingEngine.open(sourceEntries, targetEntries);

        // Batches hold at most 100 entries. For example, 250 entries are mapped as 0-99, 100-199
        // and 200-249.
        int batchSize = Integer.min(100, sourceEntries.length);
        AbstractIdMapping idCache = idMappingCache.getCache(stepConfig.getIdentifier());

        if (idCache != null) {
            if (idCache instanceof KeyMappingCache) {
                // The lookup is built on the first call and reused by later calls of process();
                // only the entries it works on are replaced.
                if (idMapper == null) {
                    idMapper = new TargetKeyReferenceLookup(targetServer, (KeyMappingCache) idCache,  cacheCapacity, !idCache.isLoaded());
                }
                ((TargetKeyReferenceLookup) idMapper).setTargetEntries(targetEntries);
            } else {
                if (idMapper == null) {
                    idMapper = new IdReferenceLookup(targetServer, (FileIdMapping) idCache, stepConfig.getKeyMapping().isUseAlternateSourceIdAsPrimary(), cacheCapacity);
                }
                ((IdReferenceLookup) idMapper).setSourceEntries(sourceEntries);
            }
        }

        int batchStartIndex = 0;
        int retryCount = 0;

        while (batchStartIndex < sourceEntries.length) {
            checkCancelled();

            try {
                // Each mapping is applied to the whole batch before the next mapping starts. A
                // mapping that depends on another therefore sees that field already set for every
                // entry of the batch.
                for (FieldMapping mInfo : sortMappingsByDependency(mappings)) {
                    for (int i = batchStartIndex; i < (batchStartIndex + batchSize) && i < sourceEntries.length; i++) {
                        // A null entry marks a source entry that was not successful; see
                        // createTargetEntries.
                        if (targetEntries[i] == null) {
                            //not transform-able or ignorable
                            continue;
                        }
                        try {
                            mappingEngine.mapTarget(mInfo, i);
                        } catch (ConnectionException ex) {
                            throw ex;
                        } catch (Exception ex) {
                            targetEntries[i].markError(ex.getMessage());
                            sourceEntries[i].markError(ex.getMessage());
                            executionContext.getLog().logError(createError(MigrationException.ErrorLevel.ENTRY_LEVEL,
                                    ex.getMessage(), sourceEntries[i].getEntryId(), ex));
                        }
                    }
                }
                // Reached only when every mapping of the batch has finished. The retry counter
                // restarts, so each batch gets its own retries.
                retryCount = 0;
                batchStartIndex += batchSize;
                // Transformation counts as half an entry each. For example, after the second batch
                // of 100 the reported progress is 100.
                reportProgress(0.5, batchStartIndex, "Transforming data");
            } catch (ConnectionException connectError) {
                switch (this.handleConnectionError("Connection Error While Transforming Records", connectError, retryCount)) {
                    // batchStartIndex is unchanged, so the batch is mapped again from its first
                    // entry with all mappings, including entries that were already mapped before
                    // the failure.
                    case RETRY:
                        retryCount++;
                        this.log(String.format("Error while transforming batch of records [%d to %d of %d]. Retrying [%d]...%n",
                                        batchStartIndex + 1, Integer.min(batchStartIndex + batchSize, sourceEntries.length),
                                        sourceEntries.length, retryCount),
                                Logger.Level.WARNING, false);
                        break;
                    case ABORT:
                        throw createError(MigrationException.ErrorLevel.FATAL,
                                String.format("User Aborted: Failed to transform batch of records [%d to %d of %d] after %d attempts%n%s",
                                        batchStartIndex + 1,  Integer.min(batchStartIndex + batchSize, sourceEntries.length),
                                        sourceEntries.length, retryCount, connectError.getMessage()), null, connectError);
                }
            }
        }

        // now step through all successful entries and attempt to map their IDs
        // only attempt this if there is an ID mapping cache
        // mapping errors are handled at entry level
        if (idMapper != null) {
            for (int i = 0; i < sourceEntries.length; i++) {
                if (targetEntries[i] != null && targetEntries[i].isSuccessful()) {
                    try {
                        // Under Use_First the first lookup already asks for the first match. A
                        // DuplicateIdException is still handled below according to the policy.
                        targetEntries[i].setEntryId(idMapper.lookupTargetId(i, multiMatchPolicy == KeyMapping.MultiMatchAction.Use_First));
                        resolveExistingEntry(targetEntries[i]);
                        retryCount = 0;
                    } catch (AbortException ex) {
                        targetEntries[i].setEntryId(null);
                        // see if target exists
                        resolveExistingEntry(targetEntries[i]);
                    } catch (DuplicateTargetException ex) {
                        targetEntries[i].markError("Entry contains a NULL key field value");
                        targetEntries[i].setEntryId(ex.targetId);
                    } catch (DuplicateIdException ex) {
                        switch (multiMatchPolicy) {
                            case Use_First:
                                // The entry is flagged as duplicate. If the second lookup still
                                // reports duplicates, the target ID and source key from the
                                // exception are stored. UpdateStep later uses that key to fill a
                                // missing target ID from the ID mapping cache.
                                targetEntries[i].markDuplicate();
                                try {
                                    targetEntries[i].setEntryId(idMapper.lookupTargetId(i, true));
                                } catch (AbortException ex2) {
                                    // ignore a record handler exception
                                } catch (DuplicateTargetException ex2) {
                                    targetEntries[i].markError("Entry contains a NULL key field value");
                                    targetEntries[i].setEntryId(ex2.targetId);
                                } catch (DuplicateIdException ex2) {
                                    targetEntries[i].setEntryId(ex2.duplicateTargetId);
                                    targetEntries[i].setKey(ex2.duplicateSourceId);
                                }
                                break;
                            case Skip_Record:
                                targetEntries[i].markSkipped("Multiple matching target records found for update");
                                break;
                            case Log_Error:
                                targetEntries[i].markError("Multiple matching target records found for update");
                                break;
                        }
                    } catch (ConnectionException connectError) {
                        switch (this.handleConnectionError("Connection Error while mapping IDs", connectError, retryCount)) {
                            case RETRY:
                                retryCount++;
                                // Decrementing i makes the loop's i++ repeat the same entry.
                                // retryCount resets after the next successful lookup.
                                i--; // retry the ID mapping for this entry
                                this.log(String.format("Error while mapping IDs. Retrying [%d]...%n",
                                                retryCount),
                                        Logger.Level.WARNING, false);
                                break;
                            case ABORT:
                                throw createError(MigrationException.ErrorLevel.FATAL, String.format("User Aborted: Failed to map ID or source entry [%s] after %d attempts%n%s",
                                        sourceEntries[i].getEntryId(), retryCount, connectError.getMessage()), null, connectError);
                        }
                    }
                }
                // Progress and cancellation are checked every 100 entries, starting at entry 0.
                // Entries skipped because they were not successful also count.
                if (i % 100 == 0) {
                    reportProgress(1.0, i, "ID Mapping");
                    checkCancelled();
                }
            }
        }
        reportProgress(1.0, sourceEntries.length, "Transform Completed");
        return true;
    }

    /**
     * Factory Method to create an error object applicable to this step
     * @param eType Error Type Code
     * @param msg error message
     * @param id source entry ID
     * @param source Execution exception
     * @return execution error
     */
    @Override
    protected MigrationException createError(MigrationException.ErrorLevel eType, String msg, String id, Throwable source) {
        return createDetailedError(eType, getStepName(), msg, sourceForm.getName(), targetForm.getName(), id, source);
    }

    @Override
    public String getStepName() {
        return "Transformation";
    }

    @Override
    public String toString() {
        return String.format("%s step [%s->%s]", getStepName(), sourceForm, targetForm);
    }

    @Override
    protected void cleanUp() {
        // Releases the entry sets and mappings; process() cannot run again after this.
        targetEntrySet = null;
        sourceEntrySet = null;
        mappings = null;
        mappedFieldNames = null;
        valueCache = null;
        mappingEngine.close();
    }

    /**
     * Applies the existing and missing entry policies to the entry
     *
     * @param data - the entry data object
     * @return the validity of the entry
     */
    private ProcessResult.Validity resolveExistingEntry(RecordEntry data) throws Exception {

        String sourceId = data.getLabel();

        // When updates and creates are both allowed there is nothing to check, and the entry is
        // left unchanged. Only the ERROR and SKIP options change the entry; any other option
        // leaves it as it is.
        if (existingEntryPolicy != SettingsManager.UpdateOption.UPDATE
                || missingEntryPolicy != SettingsManager.CreateOption.CREATE) {

            String targetId = data.getEntryId();
            if (targetId != null) {
                switch (existingEntryPolicy) {
                    case ERROR:
                        executionContext.getLog().logError(createError(MigrationException.ErrorLevel.ENTRY_LEVEL,
                                String.format("Existing target Entry [%s] detected for source entry %s. This entry will be skipped",
                                        targetId, sourceId), sourceId, null));
                        data.markError("Target Entry Exists and No Updates Allowed");
                        break;
                    case SKIP:
                        data.markSkipped("Target Entry Exists and No Updates Allowed");
                        break;
                }
            } else {
                switch (missingEntryPolicy) {
                    case ERROR:
                        data.markError("Target Entry does not Exist and No Creates Allowed");
                        executionContext.getLog().logError(createError(MigrationException.ErrorLevel.ENTRY_LEVEL,
                                String.format("Create Entry detected for source entry %s. This entry will be skipped",
                                        sourceId), sourceId, null));
                        break;
                    case SKIP:
                        data.markSkipped("Target Entry does not Exist and No Creates Allowed");
                        break;
                }
            }
        }
        return data.getValidity();
    }

    // place target field definitions after dependancies, i.e. anything used by lookups or assignments
    private List<FieldMapping> sortMappingsByDependency(List<FieldMapping> fieldMappings) throws Exception {
        int swapCount;
        int loopCount = 0;
        // The method works on a copy, so the stored mappings keep their configured order.
        // process() sorts again for every batch.
        List<FieldMapping> orderedList = new ArrayList<>(fieldMappings);

        try {
            do {
                swapCount = 0;
                // Elements are swapped while the list is being iterated. set() only replaces
                // elements and does not change the list's structure, so the for-each iterator does
                // not throw ConcurrentModificationException. A swapped-in mapping is not visited
                // again in this pass, and the moved one is visited twice; the repeated passes
                // cover this.
                for (FieldMapping m : orderedList) {
                    LookupMapping lm;
                    AssignmentMapping am;

                    if (m.getType() == FieldMapping.MappingType.Lookup) {
                        lm = (LookupMapping) m;
                        if (lm.getLookupQuery() == null) {
                            continue;
                        }
                        if (lm.getLookupQuery().getLookupType().equals("Target")) {
                            // For target lookups every value of the qualification template is
                            // treated as a possible field reference.
                            for (String fieldName : mappingEngine.getServerLookup(lm.getQueryId()).getQualTemplate().valueMap.values()) {
                                FieldMapping referencedMapping = stepConfig.getFieldMappings().getMapping(fieldName);
                                if (referencedMapping == null) {
                                    // ignore field references which do not exist in the mapping list
                                    continue;
                                }
                                int referencedMappingIndex = orderedList.indexOf(referencedMapping);
                                int referencingMappingIndex = orderedList.indexOf(m);
                                // The referencing mapping is moved only when it currently precedes
                                // the one it depends on. For example, [A, B] with A referencing B
                                // becomes [B, A].
                                if (referencingMappingIndex < referencedMappingIndex) {
                                    // swap the field so that the mapping which is used as reference comes first
                                    orderedList.set(referencingMappingIndex, referencedMapping);
                                    orderedList.set(referencedMappingIndex, m);
                                    swapCount++;
                                }
                            }
                            // target lookup mappings must go after any source field mappings that they require
                        } else if (lm.getLookupQuery().getLookupType().equals("Source")) {
                            // find vars (which are assumed to be field names) in lookup query and expressions
                            List<String> tempVars = mappingEngine.getServerLookup(lm.getQueryId()).getQualTemplate().valueMap.entrySet()
                                    .stream().filter(entry -> (entry.getKey().tempVar))
                                    .map(e -> e.getValue()).collect(Collectors.toList());

                            // For source lookups only template entries flagged as tempVar count as
                            // field references.
                            for (String fieldName : tempVars) {
                                FieldMapping referencedMapping = stepConfig.getFieldMappings().getMapping(fieldName);
                                if (referencedMapping == null) {
                                    // ignore field references which do not exist in the mapping list
                                    continue;
                                }
                                int referencedMappingIndex = orderedList.indexOf(referencedMapping);
                                int referencingMappingIndex = orderedList.indexOf(m);
                                if (referencingMappingIndex < referencedMappingIndex) {
                                    orderedList.set(referencingMappingIndex, referencedMapping);
                                    orderedList.set(referencedMappingIndex, m);
                                    swapCount++;
                                }
                            }
                        }
                    } else if (m.getType() == FieldMapping.MappingType.Assignment) {
                        am = (AssignmentMapping) m;
                        for (String varName : am.getExpression().getIdentifiers()) {
                            FieldMapping referencedMapping = stepConfig.getFieldMappings().getMapping(varName);
                            if (referencedMapping == null) {
                                // ignore field references which do not exist in the mapping list
                                continue;
                            }
                            int referencedMappingIndex = orderedList.indexOf(referencedMapping);
                            int referencingMappingIndex = orderedList.indexOf(m);
                            if (referencingMappingIndex < referencedMappingIndex) {
                                // swap the field so that the mapping which is used in expression comes first
                                orderedList.set(referencingMappingIndex, referencedMapping);
                                orderedList.set(referencedMappingIndex, m);
                                swapCount++;
                            }
                        }
                    }
                }
                // At most 100 passes are made. A circular dependency between mappings, which would
                // otherwise swap forever, ends with the order left by the last pass.
                loopCount++;
            } while (swapCount > 0 && loopCount < 100);
        } catch (Exception ex) {
            // A failure part way through is only logged. The partly reordered list is still
            // returned and used.
            project.getLogger().logMessage(String.format("Failed to complete re-order the mapping list\n[%s] %s", ex.getClass().getName(), ex.getMessage()), Logger.Level.ERROR);
        }
        return orderedList;
    }

    /**
     * 1 for record-ID matching, 3 for key mappings, and 0 when neither key mapping type applies.
     */
    private int getBaseCost() {
        switch (stepConfig.getKeyMappingType()) {
            case RecordID:
                return 1;
            case Mappings:
                return 3;
        }
        return 0;
    }

    /**
     * Estimates the relative work per entry from the mapping types, truncated to an int and
     * clamped. For example, three Value mappings give 0.6, which becomes 0 and is raised to 1.
     */
    private int computeEntryCost() {
        double entryEffort = 0;

        for (FieldMapping mapping : this.mappings) {
            switch (mapping.getType()) {
                case Value:
                    // values cost next to zero
                    entryEffort += 0.2;
                    break;
                case Assignment:
                    entryEffort += 0.2;
                case Lookup:
                    entryEffort += 2.5;
                    break;
                case Reference:
                    try {
                        String keyMappingIdentifier = ((ReferenceMapping) mapping).getKeyMappingIdentifier();
                        // If the key definition cannot be found or read, the reference is costed
                        // at 2.5, the same as a non-key-mapping reference. A null definition
                        // throws NullPointerException, which the catch below handles.
                        DataMappingDefinition keyDefinition = project.findDmdByIdentifier(keyMappingIdentifier);
                        if (keyDefinition.getKeyMappingType() == KeyMapping.KeyType.Mappings) {
                            entryEffort += 1.25;
                        } else {
                            entryEffort += 2.5;
                        }
                    } catch (Exception ex) {
                        entryEffort += 2.5;
                    }
                    break;
                default:
                    entryEffort += 0.1;
            }
        }
        // clamp the cost to the range 1..50
        return Integer.max(1, Integer.min((int) entryEffort, 50));
    }

    // Add an entry to the target entry set for every source record. Source records which are successful
    // are mapped to their target entry; the target entries of the other source records inherit the
    // source status and are set to null, as they cannot be transformed or migrated.
    private RecordEntry[] createTargetEntries(RecordEntry[] sourceEntries)   {
        // The returned array is index-aligned with sourceEntries; mappingEngine.open and the ID
        // lookups rely on this. The target set still receives an entry for every source record.
        RecordEntry[] targetEntries = new RecordEntry[sourceEntries.length];

        for (int i = 0; i < sourceEntries.length; i++) {
            RecordEntry newEntry = targetEntrySet.addEntry(sourceEntries[i]);
            // The target entry's label holds the source entry ID. resolveExistingEntry reports it
            // as the source ID, and UpdateStep uses it as the ID mapping cache key.
            newEntry.setLabel(sourceEntries[i].getEntryId());
            newEntry.setNote(sourceEntries[i].getNote());

            if (sourceEntries[i].isSuccessful()) {
                targetEntries[i] = newEntry;
            } else {
                newEntry.inheritStatusFrom(sourceEntries[i]);
                targetEntries[i] = null;
            }
        }
        return targetEntries;
    }
    private SettingsManager.UpdateOption resolveExistingEntryPolicy() {
        SettingsManager.UpdateOption e = stepConfig.getUpdateOption();
        if (e == SettingsManager.UpdateOption.DEFAULT) {
            e =  options.getUpdateOption();
        }
        return e;
    }

    private SettingsManager.CreateOption resolveMissingEntryPolicy() {
        SettingsManager.CreateOption e = stepConfig.getCreateOption();
        if (e == SettingsManager.CreateOption.DEFAULT) {
            e =  options.getCreateOption();
        }
        return e;
    }

    /**
     * The progress value is weight times the completed count, truncated. For example, weight 0.5
     * and 75 entries give 37.
     */
    private void reportProgress(double weight, int entriesCompleted, String task) {
        this.updateEntryProgress((int) (weight * entriesCompleted), String.format("%s - %d completed...", task, entriesCompleted));
    }

    public final BaseServer.MigrateMethod resolveDefaultMode() {
        return stepConfig.getMigrateMethod() == BaseServer.MigrateMethod.DEFAULT? options.getMigrationMethod(): stepConfig.getMigrateMethod();
    }
}
