/*
 * Turns the field mappings of one data mapping definition into target values, either for a batch
 * of paired source and target entries or for a single source entry. The constructor resolves the
 * type of every target field and builds the shared helpers once: one query lookup per query id,
 * one reference lookup per key-mapping identifier with flag, and one parsed expression per
 * assignment target. Call open with the parallel source and target arrays before mapTarget,
 * because mapTarget indexes both arrays and the lookups are bound to them there; close unbinds the
 * arrays and resets the helpers. Each resolve method converts its result into the target server's
 * type and applies the mapping's no-match, multi-match or error action.
 */
package app.config;

import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.convert.DataTransformer;
import expression.AssignmentExpression;
import expression.Value2;
import app.field.Form2;
import app.field.FormField;
import app.idmapping.AbstractIdMapping;
import app.idmapping.FileIdMapping;
import app.idmapping.KeyMappingCache;
import app.lookup2.QueryLookup;
import app.mapping.AssignmentMapping;
import app.mapping.ConnectionView;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.LookupMapping;
import app.mapping.LookupQuery;
import app.mapping.ReferenceMapping;
import app.mapping.SimpleMapping;
import app.mapping.ValueFieldMapping;
import app.mapping.ValueMapping;
import app.mapping.VariableList;
import app.migration.error.AbortException;
import app.migration.error.DuplicateIdException;
import app.migration.error.DuplicateTargetException;
import app.migration.error.MessageException;
import app.migration.error.SetupException;
import app.model.FieldValue;
import app.model.RecordEntry;
import app.reference.BatchKeyReferenceLookup;
import app.reference.IdReferenceLookup;
import app.reference.ReferenceLookup;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RecordMapper {

    /**
     * Keyed by the name of each resolved target variable or field. Each entry holds the integer
     * data type used to read and convert values, and the expression type used when evaluating
     * assignments.
     */
    private final Map<String, TargetField> targets;
    private final BaseServer sourceServer;
    private final BaseServer targetServer;
    /**
     * Converts values read from the source server into target types; simple mappings, value
     * mappings and source-side lookup mappings use it.
     */
    private final DataTransformer s2tTransformer;
    /**
     * The cache supplies this as the inverse of the source-to-target transformer; it is used only
     * when a lookup query reads target entries.
     */
    private final DataTransformer t2tTransformer;    
    private final IdMappingManager idMappings;
    private final Form2 sourceLayout;
    private final Form2 targetLayout;
    
    /**
     * Every lookup mapping that names the same query id reads from one shared lookup object, which
     * is told at construction about every value field those mappings need.
     */
    private final Map<String,QueryLookup> serverLookups;
    /**
     * Reference mappings with the same key-mapping identifier with flag share one lookup here.
     */
    private final Map<String,ReferenceLookup> referenceLookups;
    
    /**
     * Holds one expression per assignment target field, parsed once at construction; if a target
     * has no entry here, resolveAssignment fails for that target.
     */
    private final Map<String,AssignmentExpression> assignments;
    
    /**
     * open sets these and close clears them, and isOpen tests both. mapTarget reads the same index
     * from each array, so the two arrays must be parallel.
     */
    private RecordEntry[] sourceEntries = null;
    private RecordEntry[] targetEntries = null;

    /**
     * Target fields are built before the loop because the Assignment case reads each target's
     * expression type; an unknown target field makes construction fail through buildTargets.
     */
    RecordMapper(DataTransformer s2tTransformer, DataTransformer t2tTransformer, IdMappingManager idMappings, DataMappingDefinition dmd) throws Exception {
        this.sourceLayout = dmd.getSourceFormObject();
        this.targetLayout = dmd.getTargetFormObject();
        // Both servers come from the source-to-target transformer and decide where lookups search
        // and how target values are read.
        this.targetServer = s2tTransformer.target;
        this.sourceServer = s2tTransformer.source;
        this.targets = buildTargets(dmd);
        this.idMappings = idMappings;

        this.s2tTransformer = s2tTransformer;
        this.t2tTransformer = t2tTransformer;

        this.serverLookups = new HashMap<>();
        this.referenceLookups = new HashMap<>();
        this.assignments = new HashMap<>();

        // Only Lookup, Reference and Assignment mappings need shared helpers here; Simple and
        // Value mappings are resolved later without any prebuilt state.
        for (FieldMapping fm : dmd.getFieldMappings().getMappingList()) {
            switch (fm.getType()) {
                case Lookup: {
                    LookupMapping fml = (LookupMapping) fm;
                    // Only the first mapping seen for a query id builds the lookup; later mappings
                    // with that id reuse it.
                    QueryLookup serverLookup = serverLookups.get(fml.getQueryId());
                    if (serverLookup == null) {
                        LookupQuery objQuery = fml.getLookupQuery();        // the query configured against the mapping
                        // A lookup type exactly equal to Target searches the target server; any
                        // other value searches the source server.
                        BaseServer searchServer = (fml.getLookupQuery().getLookupType().equals("Target") ? targetServer : sourceServer);   // either source or target                
                        Form2 searchForm = searchServer.getSharedCache().getForm(objQuery.getForm());      // load the form that has the values to populate in the mapping
                        BaseServer.QualificationResult serverQualificationObject = searchServer.buildQualificationFromDmd(searchForm.getName(), dmd, objQuery.getQuery(), searchServer==targetServer);      // build the qualification on the search server
                        LinkedHashMap<String, FormField> retrieveFields = new LinkedHashMap<>();
                        // Collects the value field of every lookup mapping that uses this same
                        // query, so that one lookup retrieves all of them. Keys are the configured
                        // value-field names.
                        for (FieldMapping m: dmd.getFieldMappings().getMappingList()) {
                            if (m.getType() == FieldMapping.MappingType.Lookup) {
                                LookupMapping l = (LookupMapping) m;
                                if (l.isCurrentQuery(objQuery)) {
                                    FormField field = searchForm.getField(l.getValueField());
                                    // does the label or the name matter here?
                                    retrieveFields.put(l.getValueField(), field);
                                }
                            }
                        }
                        // The lookup receives both servers and the source-to-target transformer,
                        // whichever server it searches.
                        serverLookup = QueryLookup.create(sourceServer, targetServer, this.s2tTransformer, searchForm.getName(), serverQualificationObject, retrieveFields);
                        serverLookups.put(fml.getQueryId(), serverLookup);
                    }            
                    // This runs for every mapping on the query, not only the one that built the
                    // lookup. So any one mapping asking for CSV concatenation calls concatenate on
                    // the lookup shared by all mappings on that query.
                    if (fml.getMultiMatchAction()==LookupQuery.MultiMatchAction.Concatenate_CSV) {
                        serverLookup.concatenate();
                    }
                } break;
                case Reference: {
                    ReferenceMapping fmr = (ReferenceMapping) fm;
                    // retrieve the cache from the Id Mappings
                    AbstractIdMapping cache = idMappings.getCache(fmr.getKeyMappingIdentifier());
                    // Key-mapping caches get a batch lookup and file id mappings get an id lookup.
                    // Any other cache type, or a null cache, builds no lookup.
                    if (cache instanceof KeyMappingCache) {
                        ReferenceLookup rl = referenceLookups.get(fmr.getKeyMappingIdentifierWithFlag());
                        if (rl==null) {
                            rl = new BatchKeyReferenceLookup(targetServer, sourceServer, (KeyMappingCache)cache, targetServer.getReadBatchSize());
                            referenceLookups.put(fmr.getKeyMappingIdentifierWithFlag(), rl);
                        }
                        ((BatchKeyReferenceLookup)rl).addSourceField(fmr.getSourceField());
                    } else if (cache instanceof FileIdMapping) {
                        ReferenceLookup rl = referenceLookups.get(fmr.getKeyMappingIdentifierWithFlag());
                        if (rl==null) {
                            // The secondary-id flag of the first mapping for this key fixes the
                            // behaviour of the lookup shared by every mapping on that key.
                            rl = new IdReferenceLookup(targetServer, (FileIdMapping)cache, fmr.isUseSecondarySourceId(), targetServer.getReadBatchSize());
                            referenceLookups.put(fmr.getKeyMappingIdentifierWithFlag(), rl);
                        }
                    }
                } break;
                case Assignment:
                    AssignmentMapping fma = (AssignmentMapping) fm;
                    // The expression is parsed once on the source server, using the expression
                    // type of the target that buildTargets resolved.
                    assignments.put(fm.getTargetField(), sourceServer.parseAssignment(dmd, fma.getAssignment(), targets.get(fma.getTargetField()).assignmentType));
                    break;
            }
        }
    }
    
    /**
     * Must run before mapTarget. It binds the query lookups to both arrays, then lets the
     * reference lookups prepare. linkReferences reads the sourceEntries field rather than a
     * parameter, so the two assignments must come first.
     */
    public void open(RecordEntry[] sourceEntries, RecordEntry[] targetEntries) throws Exception {
        this.sourceEntries = sourceEntries;
        this.targetEntries = targetEntries;
        initLookups(sourceEntries, targetEntries);
        linkReferences();
    }
    
    /**
     * Clearing the arrays makes isOpen report false; every query lookup and reference lookup is
     * then reset.
     */
    public void close() {
        sourceEntries=null;
        targetEntries=null;
        releaseLookups(sourceEntries, targetEntries);
        releaseReferences();
    }
    
    /**
     * Both arrays must be set; calling open with either array null leaves the mapper closed.
     */
    public boolean isOpen() {
        return this.sourceEntries!=null && this.targetEntries!=null;
    }
    
    /**
     * Resolves one mapping for the entry pair at index and stores the value in the target entry
     * under the target name, using the target data type; every normal path returns null. A mapping
     * whose target field is not in targets is ignored. Skips are recorded on both entries rather
     * than thrown. Other failures mark the source entry as errored and are rethrown wrapped, while
     * connection failures pass through unwrapped.
     */
    public Object mapTarget(FieldMapping mapping, int index) throws Exception {

        String targetName = mapping.getTargetField();
        TargetField target = this.targets.get(targetName);
        // Both entries are read before the target check, so index must lie within both arrays even
        // when the mapping is ignored.
        RecordEntry sourceEntry = this.sourceEntries[index];
        RecordEntry targetEntry = this.targetEntries[index];
        if (target != null) {
            try {
                Object targetValue;
                switch (mapping.getType()) {
                    case Lookup: 
                        try {
                            targetValue = resolveLookup(target, index, (LookupMapping) mapping);
                        } catch (MessageException skip) {
                            sourceEntry.markSkipped(skip.message);
                            targetEntry.markSkipped(skip.message);
                            targetValue = null;
                        }
                        break;
                    case Reference:
                        targetValue = resolveReference(target, index, (ReferenceMapping) mapping);
                        // A null result, which resolveReference returns for its Skip_Record
                        // branches, is recorded as a skip on both entries and nothing is written.
                        if (targetValue==null) {
                            String msg = String.format("Skip entry [%s]: No value resolved for source value in Reference Mappings", sourceEntry.getEntryId());
                            sourceEntry.markSkipped(msg);
                            targetEntry.markSkipped(msg);
                        }
                        break;
                    case Assignment:
                        targetValue = resolveAssignment(target, sourceEntry, targetEntry, (AssignmentMapping) mapping, this.assignments.get(mapping.getTargetField()));
                        // resolveAssignment returns null when its error action is Skip_Record, so
                        // a failed calculation becomes a skip here rather than an error.
                        if (targetValue==null) {
                            String msg = String.format("Skip entry [%s]: Error in Assignment Calculation", sourceEntry.getEntryId());
                            sourceEntry.markSkipped(msg);
                            targetEntry.markSkipped(msg);
                        }
                        break;
                    case Simple: 
                        targetValue = resolveSimple(target, sourceEntry, (SimpleMapping) mapping);
                        break;
                    case Value:
                        targetValue = resolveValue(target, sourceEntry, (ValueFieldMapping) mapping);
                        if (targetValue==null) {
                            // The message carries the source entry id; for example, an entry with
                            // id 42 is marked with "Skip entry [42]: No match found ...".
                            String msg = String.format("Skip entry [%s]: No match found for source value in Value Mappings", sourceEntry.getEntryId());
                            sourceEntry.markSkipped(msg);
                            targetEntry.markSkipped(msg);
                        }
                        break;
                    default:
                        // No supported type reaches this branch; it turns an unexpected type into
                        // an error that is wrapped below with the target name.
                        throw new Exception(String.format("[%s] Mapping Type is not supported.", targetName));
                }
                // Null values are never written, so a skipped field leaves the target entry
                // unchanged for that name.
                if (targetValue!=null) targetEntry.putValue(targetName, targetValue, target.dataType);
                
            } catch (ConnectionException ex) {
                throw ex;
            } catch (Exception ex) {
                sourceEntry.markError(ex.getMessage());
                throw new Exception(String.format("Failed to generate target value for %s%n%s", targetName, ex.getMessage()), ex);
            }
        }
        return null;
    }
    
    /**
     * Resolves one mapping for a single source entry that has no paired target entry, and returns
     * the value instead of storing it. Lookup mappings are rejected because they need the batch
     * index. An assignment is evaluated with a null target entry. Unlike mapTarget, nothing is
     * marked on the entry. A null result from a Value or Assignment mapping is thrown as an error,
     * while a reference Skip_Record returns null.
     */
    public Object mapEntry(FieldMapping mapping, RecordEntry sourceEntry) throws Exception {

        String targetName = mapping.getTargetField();
        TargetField target = this.targets.get(targetName);
        if(target != null){
            try {
                Object targetValue;
                switch (mapping.getType()) {
                    case Lookup: 
                        throw new Exception("Lookup Mappings are not supported here.");
                    case Reference:
                        // Goes through the id mapping caches directly rather than the batch
                        // reference lookups, so this path does not read the arrays that open sets.
                        targetValue = resolveReferenceValue(sourceEntry, (ReferenceMapping) mapping, target.dataType);
                        break;
                    case Assignment:
                        targetValue = resolveAssignment(target, sourceEntry, null, (AssignmentMapping) mapping, this.assignments.get(mapping.getTargetField()));
                        if (targetValue==null) {
                            throw new Exception("Error in Assignment Calculation");
                        }
                        break;
                    case Simple: 
                        targetValue = resolveSimple(target, sourceEntry, (SimpleMapping) mapping);
                        break;
                    case Value:
                        targetValue = resolveValue(target, sourceEntry, (ValueFieldMapping) mapping);
                        if (targetValue==null) {
                            throw new Exception("No match found for source value in Value Mappings");
                        }
                        break;
                    default:
                        throw new Exception("Mapping Type is not supported.");
                }
                return targetValue;
                
            } catch (ConnectionException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new Exception(String.format("Failed to generate target value for %s%n%s", targetName, ex.getMessage()), ex);
            }
        }
        return null;
    }
    
    /**
     * With no source field, the default is read into the target type, or the target null value is
     * used when there is no default. With a source field, a Java null or a value the source server
     * treats as null falls back to the default. Otherwise the value is converted from the source
     * layout's field definition to the target type.
     */
    private Object resolveSimple(TargetField tgt, RecordEntry sourceEntry, SimpleMapping mapping) throws Exception{
        // source value
        String srcField = mapping.getSourceField();
        String tgtField = mapping.getTargetField();
        if(srcField == null){
            if(mapping.getDefaultValue() != null){
                return targetServer.readValue(mapping.getDefaultValue(), tgt.dataType);
            } else {
                return targetServer.createNullValue();
            }
        } else { // source field exists
            // The returned FieldValue is dereferenced, so the source field must be present in the
            // entry.
            FieldValue srcVal = sourceEntry.getValue(srcField);
            if (srcVal.value == null || sourceServer.isNullValue(srcVal.value)) {
                return targetServer.readValue(mapping.getDefaultValue(), tgt.dataType);
            } else {
                // The first argument is null here; only attachment lookups pass an id in that
                // position.
                return this.s2tTransformer.convertValue(null,srcVal.value, sourceLayout.getField(srcField), tgt.dataType);
            }
        }
    }
    
    /**
     * Reads the prepared reference lookup for the entry at index; a Use_First multi-match action
     * is passed to it as true. Without a reference field, the lookup finds a target id and the
     * target server turns it into a value. With a reference field, the lookup returns that field's
     * value from the matched target record.
     */
    private Object resolveReference(TargetField tgt, int index, ReferenceMapping mapping) throws Exception{

        ReferenceLookup rLookup = this.referenceLookups.get(mapping.getKeyMappingIdentifierWithFlag());
        try {
            if (mapping.hasNoReferenceField()) {
                String targetId = rLookup.lookupTargetIdByField(index, mapping.getSourceField(), mapping.getMultiMatchAction()==ReferenceMapping.MultiMatchAction.Use_First);
                // When no id is found, the target null value is returned rather than a skip.
                return (targetId==null?this.targetServer.createNullValue():this.targetServer.lookupValue(targetId));
            } else {
                FieldValue rVal = rLookup.lookupEntry(index, mapping.getSourceField(), mapping.getReferenceField().getTargetField(), mapping.getMultiMatchAction()==ReferenceMapping.MultiMatchAction.Use_First);
                // A missing record or a null value in the referenced field also gives the target
                // null value, not a skip.
                return (rVal==null||rVal.value==null?this.targetServer.createNullValue():rVal.value);
            }
        } catch (AbortException | DuplicateTargetException rsnf) {
            switch (mapping.getNoMatchAction()) {
                    case Set_Default :  if (mapping.getDefaultValue() != null) { return targetServer.readValue(mapping.getDefaultValue(), tgt.dataType); } else { return this.targetServer.createNullValue(); }
                    // A null here makes mapTarget mark both entries skipped.
                    case Skip_Record : return null;
                    case Log_Error : if (rsnf instanceof DuplicateTargetException) {
                            throw new Exception(String.format("%s-Reference Mapping - uable to obtain a value due to Null key value%n",mapping.getTargetField()));
                        } else {
                            throw new Exception(String.format("%s-Reference Mapping - No mapping found%n",mapping.getTargetField()));
                        }
                    default :
                        return this.targetServer.createNullValue();
            }
        } catch (DuplicateIdException nmf) {
            switch (mapping.getMultiMatchAction()) {
                case Set_Default :  if (mapping.getDefaultValue() != null) { return targetServer.readValue(mapping.getDefaultValue(), tgt.dataType); } else { return this.targetServer.createNullValue(); }
                case Skip_Record : return null;
                case Log_Error : throw new Exception(String.format("%s-Reference Mapping - Multiple mappings found%n",mapping.getTargetField()));
                default :
                    return this.targetServer.createNullValue();
            }
        }
    }
    
    /**
     * Resolves a reference for one source entry straight from the id mapping cache. A file id
     * mapping maps the source field's string form, or its secondary id, to a target id, which is
     * read as a raw value. A key mapping cache returns the target id or a reference field's value,
     * and raises AbortException when nothing matches. Any other cache kind, including a null
     * cache, reaches the AbortException at the end, so the no-match action applies.
     */
    public Object resolveReferenceValue(RecordEntry source, ReferenceMapping mapping, int targetDataType) throws Exception{
        // TODO: Check the use of targetDataType here
        AbstractIdMapping cache = idMappings.getCache(mapping.getKeyMappingIdentifier());
        try {
            if (cache==null) this.targetServer.createNullValue();
            if (cache instanceof FileIdMapping) {
                FileIdMapping idCache = (FileIdMapping)cache;
                if (mapping.isUseSecondarySourceId()) {
                    // The key is the string form of the FieldValue, so the source field must be
                    // present in the entry.
                    return this.targetServer.readRawValue(idCache.getTargetIdBySecondary(source.getValue(mapping.getSourceField()).toString()), targetDataType);
                } else {
                    return this.targetServer.readRawValue(idCache.getTargetId(source.getValue(mapping.getSourceField()).toString()), targetDataType);
                }
            } else if (cache instanceof KeyMappingCache) {
                KeyMappingCache keyCache = (KeyMappingCache) cache;
                if (mapping.hasNoReferenceField()) {
                    String targetID = keyCache.lookupTargetId(source.getValue(mapping.getSourceField()).toString(), mapping.getMultiMatchAction()==ReferenceMapping.MultiMatchAction.Use_First);
                    if (targetID==null) {
                        throw new AbortException();
                    }
                    return targetServer.readRawValue(targetID, targetDataType);
                } else {
                    FieldValue rst = keyCache.getTargetValue(source.getValue(mapping.getSourceField()).toString(), mapping.getReferenceField().getTargetField(), mapping.getMultiMatchAction()==ReferenceMapping.MultiMatchAction.Use_First);
                    if (rst==null) {
                        throw new AbortException();
                    }
                    return rst.value;
                }
            } else {
                throw new AbortException();
            }
        } catch (AbortException | DuplicateTargetException rsnf) {
            switch (mapping.getNoMatchAction()) {
                    case Set_Default :  if (mapping.getDefaultValue() != null) { return targetServer.readValue(mapping.getDefaultValue(), targetDataType); } else { return this.targetServer.createNullValue(); }
                    case Skip_Record : return null;
                    case Log_Error : if (rsnf instanceof DuplicateTargetException) {
                            throw new Exception(String.format("%s-Reference Mapping - uable to obtain a value due to Null key value%n",mapping.getTargetField()));
                        } else {
                            throw new Exception(String.format("%s-Reference Mapping - No mapping found%n",mapping.getTargetField()));
                        }
                    default :
                        return this.targetServer.createNullValue();
            }
        } catch (DuplicateIdException nmf) {
            switch (mapping.getMultiMatchAction()) {
                case Set_Default :  if (mapping.getDefaultValue() != null) { return targetServer.readValue(mapping.getDefaultValue(), targetDataType); } else { return this.targetServer.createNullValue(); }
                case Skip_Record : return null;
                case Log_Error : throw new Exception(String.format("%s-Reference Mapping - Multiple mappings found%n",mapping.getTargetField()));
                default :
                    return this.targetServer.createNullValue();
            }
        }
    }
    
    /**
     * Evaluates the pre-parsed expression against both shared caches, the source layout name and
     * the entry pair. Its string result is then read into the type the target server picks from
     * the expression's data type and the target's data type. A null expression fails whatever the
     * error action is. Connection failures pass through; any other failure follows the error
     * action, where Skip_Record returns null.
     */
    private Object resolveAssignment(TargetField tgt, RecordEntry sourceEntry, RecordEntry targetEntry, AssignmentMapping mapping, AssignmentExpression initialisedAssignment) throws Exception{
        if (initialisedAssignment==null) {
            throw new Exception(String.format("%s-Assignment Mapping Failure%nAssignment is missing or invalid.", mapping.getTargetField()));
        }
        try {
            Value2 rst = initialisedAssignment.evaluate(sourceServer.getSharedCache(), targetServer.getSharedCache(), this.sourceLayout.getName(), sourceEntry, targetEntry, tgt.assignmentType);
            return this.targetServer.readValue(rst.asString(), this.targetServer.getSqlType(initialisedAssignment.getDataType(), tgt.dataType));
        } catch (ConnectionException ex) {
            throw ex;            
        } catch (Exception ex) {
            switch (mapping.getErrorAction()) {
                case Skip_Record : return null;
                // Uses the exception class name when the message is null, so the log still shows
                // what failed.
                case Log_Error : throw new Exception(String.format("%s-Assignment Mapping: Failed to calculate value.%n%s",mapping.getTargetField(),(ex.getMessage()==null?ex.getClass().getName():ex.getMessage())));
                case Set_Default :  if (mapping.getDefaultValue() != null) { return targetServer.readValue(mapping.getDefaultValue(), tgt.dataType); } else { return this.targetServer.createNullValue(); }
                default :
                    return this.targetServer.createNullValue();
            }
        }
    }
    
    /**
     * Looks up the source value's string form in the mapping table. For example, if the table maps
     * Open to 1, a source value Open yields readValue("1", target type). On a miss, Use_Source
     * converts the raw source value the way a simple mapping would, Skip_Record returns null, and
     * Log_Error throws a message after the target server has substituted its tokens.
     */
    private Object resolveValue(TargetField tgt, RecordEntry sourceEntry, ValueFieldMapping mapping) throws Exception{
        
        FieldValue dataValue = sourceEntry.getValue(mapping.getSourceField());
        // Matching is on the exact string form of the value, so the source field must be present
        // in the entry.
        ValueMapping vm = mapping.getValueMappings().get(dataValue.toString());
        if (vm != null){
            String tgtVal = vm.getTargetValue();
            return targetServer.readValue(tgtVal, tgt.dataType);
        } else {
            switch (mapping.getNoMatchAction()) {
                case Skip_Record : return null;
                case Log_Error : throw new Exception(this.targetServer.substituteTokens(String.format("%s-Value Mapping: No Mapping found for '%s'",mapping.getTargetField(), dataValue.toString())));
                case Set_Default :  if (mapping.getDefaultValue() != null) { return targetServer.readValue(mapping.getDefaultValue(), tgt.dataType); } else { return this.targetServer.createNullValue(); }
                case Use_Source : return this.s2tTransformer.convertValue(null, dataValue.value, sourceLayout.getField(mapping.getSourceField()), tgt.dataType);
                default :
                    return this.targetServer.createNullValue();
            }
        }
    }
    
    /**
     * Asks the shared query lookup for the value field at index, passing the multi-match action. A
     * null result or a null value gives the target null value without consulting the no-match
     * action. Values read from target entries are converted with the target-to-target transformer;
     * source values use the source-to-target one. No field definition is passed when values are
     * concatenated as CSV. Attachment fields also pass the string id returned by the lookup.
     */
    private Object resolveLookup(TargetField tgt, int index, LookupMapping mapping) throws Exception, MessageException {
        QueryLookup lFactory = this.serverLookups.get(mapping.getQueryId());
        try {
            FieldValue lookupValue = lFactory.lookupValue(index, mapping.getValueField(), mapping.getMultiMatchAction());
            if (lookupValue == null || lookupValue.value == null) {
                return this.targetServer.createNullValue();
            }
            FormField lookupValueFieldObject = mapping.getSearchField();
            if (lookupValueFieldObject==null) throw new Exception(String.format("Lookup Value Source Field could not be found [%s]", mapping.getValueField()));
            if (lFactory.usesTargetEntries()) {
                return this.t2tTransformer.convertValue(null, lookupValue.value, lookupValueFieldObject, tgt.dataType);
            } else if (!this.sourceServer.isAttachmentField(lookupValueFieldObject)) {
                return this.s2tTransformer.convertValue(null, lookupValue.value, (mapping.getMultiMatchAction()==LookupQuery.MultiMatchAction.Concatenate_CSV ? null : lookupValueFieldObject), tgt.dataType);
            } else {
                try {
                    String id = lFactory.lookupStringValue(index, mapping.getMultiMatchAction());
                    return this.s2tTransformer.convertValue(id, lookupValue.value, lookupValueFieldObject, tgt.dataType);
                } catch (Exception ex) {
                    throw new Exception(String.format("Lookup Value Source ID could not be found [%s]", mapping.getValueField()));
                }
            }
        } catch (AbortException nomatch) {
            switch (mapping.getNoMatchAction()) {
                case Skip_Record : throw new MessageException(String.format("No entry retrieved when running lookup query [%s]",mapping.getQueryId()));
                case Log_Error : throw new Exception(this.targetServer.substituteTokens(String.format("%s-Lookup Mapping: No Value found in query '%s'",mapping.getTargetField(), mapping.getQueryId())));
                case Set_Default :  if (mapping.getDefaultValue() != null) { return targetServer.readValue(mapping.getDefaultValue(), tgt.dataType); } else { break; }
            }
            return this.targetServer.createNullValue();
        } catch (DuplicateIdException multiMatch) {
            switch (mapping.getMultiMatchAction()) {
                case Skip_Record : throw new MessageException(String.format("Multiple entries retrieved by lookup query [%s]",mapping.getQueryId()));
                case Log_Error : throw new Exception(this.targetServer.substituteTokens(String.format("%s-Lookup Mapping: Multiple values found in query '%s'",mapping.getTargetField(), mapping.getQueryId())));
                case Set_Default :  if (mapping.getDefaultValue() != null) { return targetServer.readValue(mapping.getDefaultValue(), tgt.dataType); } else { break; }
            }
            return this.targetServer.createNullValue();
        } catch (SetupException le) {
            throw new Exception(String.format("%s-Lookup Mapping: %s", mapping.getTargetField(), le.getMessage()), le);
        } catch (Exception ex) {
            // handle connection exceptions separately
            if (ex instanceof ConnectionException) {
                throw ex;
            } else {
                throw new Exception(String.format("%s-Lookup Mapping: %s", mapping.getTargetField(), ex.getMessage()), ex);
            }
        }
    }
    
    public QueryLookup getServerLookup(String identifier) {
        return this.serverLookups.get(identifier);
    }

    public ReferenceLookup getReferenceLookup(String identifier) {
        return this.referenceLookups.get(identifier);
    }

    /**
     * open calls this; it binds each query lookup to the arrays given.
     */
    public void initLookups(RecordEntry[] sourceEntries, RecordEntry[] targetEntries) throws Exception {
        for (QueryLookup lookup  : this.serverLookups.values()) {
            lookup.setSourceAndTargetEntries(sourceEntries, targetEntries);
        }
    }

    /**
     * Resets each reference lookup of the two kinds the constructor creates.
     */
    public void releaseReferences() {
        for (ReferenceLookup referenceLookup  : this.referenceLookups.values()) {
            if (referenceLookup instanceof BatchKeyReferenceLookup) {
                ((BatchKeyReferenceLookup)referenceLookup).reset();
            } else if (referenceLookup instanceof IdReferenceLookup) {
                ((IdReferenceLookup)referenceLookup).reset();
            }
        }
    }

    /**
     * Resets each query lookup, whichever entries it reads.
     */
    public void releaseLookups(RecordEntry[] sourceEntries, RecordEntry[] targetEntries) {
        for (QueryLookup lookup  : this.serverLookups.values()) {
            if (lookup.usesTargetEntries()) {
                lookup.reset();
            } else {
                lookup.reset();
            }
        }
    }

    /**
     * Reads the sourceEntries field, so it must follow the assignment in open. Batch lookups
     * receive this mapper together with the entries; id lookups receive only the entries.
     */
    public void linkReferences() throws Exception {
        for (ReferenceLookup referenceLookup  : this.referenceLookups.values()) {
            if (referenceLookup instanceof BatchKeyReferenceLookup) {
                ((BatchKeyReferenceLookup)referenceLookup).prepare(sourceEntries, this);
            } else if (referenceLookup instanceof IdReferenceLookup) {
                ((IdReferenceLookup)referenceLookup).setSourceEntries(sourceEntries);
            }
        }
    }
    
    public Form2 getTargetLayout() {
        return targetLayout;
    }
    
    /**
     * Variables use the type the target server maps from their declared type. Anything else is
     * cast to a form field, so it must be one.
     */
    private int dataTypeOf(ConnectionView e) {
        if (e instanceof VariableList.Variable) {
            return this.targetServer.sqlTypeOf(((VariableList.Variable)e).getType());
        } else {
            return ((FormField)e).getDataType();
        }
    }

    /**
     * Counterpart of dataTypeOf for expression types: a variable gives its declared type, and a
     * field asks the target server for its type on the given form.
     */
    private AssignmentExpression.DataType2 assignmentTypeOf(String form, ConnectionView e) {
        if (e instanceof VariableList.Variable) {
            return ((VariableList.Variable)e).getType();
        } else {
            return this.targetServer.getFieldDataType(form, (FormField)e);
        }
    }

    /**
     * Resolves each mapping's target to a variable of the definition or to a field of the target
     * form in the project's target cache, recording both its expression type and its integer data
     * type. Entries are keyed by the resolved name, so two mappings to the same target share an
     * entry. A missing target fails the whole build, and every failure is rethrown with a prefix
     * about the target map.
     */
    private Map<String, TargetField> buildTargets(DataMappingDefinition dmd) throws Exception {
        ConnectionView e;
        BaseServer targetServer = dmd.getProject().getTargetServer();
        try {
            Map<String, TargetField> map = new HashMap<>(dmd.getFieldMappings().getMappingList().size());
            for (FieldMapping fm : dmd.getFieldMappings().getMappingList()) {
                switch (fm.getTargetType()) {
                    case VARIABLE: {
                        // Variables are searched in the definition's own variable list.
                        e = dmd.getVariables().findVariable(fm.getTargetField());
                        if (e == null) {
                            throw new Exception(String.format("Temporary Variable %s does not exist on %s", fm.getTargetField(), dmd.getIdentifier()));
                        }
                        map.put(e.getName(), new TargetField(e, ((VariableList.Variable)e).getType(), dataTypeOf(e)));
                    } break;
                    // Any target type other than VARIABLE is looked up as a field of the
                    // definition's target form.
                    default: {
                        e = dmd.getProject().getTargetCache().getField(dmd.getTargetForm(), fm.getTargetField());
                        if (e == null) {
                            throw new Exception(String.format("Field %s does not exist on %s", fm.getTargetField(), dmd.getTargetForm()));
                        }
                        map.put(e.getName(), new TargetField(e, targetServer.getFieldDataType(dmd.getTargetForm(), (FormField)e), ((FormField)e).getDataType()));
                    }
                }
            }
            return map;
            
        } catch (Exception ex) {
            throw new Exception(String.format("Failed to Build the Target Map. %s", ex.getMessage()), ex);
        }
    }
    
    /**
     * Pairs a resolved target with its two type views: assignmentType for parsing and evaluating
     * expressions, and dataType for reading and converting values on the target server. kind is
     * derived from the class of the view, not from the mapping.
     */
    private class TargetField {

        public final ConnectionView target;
        public final FieldMapping.TargetType kind;
        public final AssignmentExpression.DataType2 assignmentType;
        public final int dataType;

        public TargetField(ConnectionView target, AssignmentExpression.DataType2 assignmentType, int dataType) {
            if (target instanceof VariableList.Variable) {
                this.kind = FieldMapping.TargetType.VARIABLE;
            } else {
                this.kind = FieldMapping.TargetType.FIELD;
            }
            this.target = target;
            this.assignmentType = assignmentType;
            this.dataType = dataType;
        }
    }


}
