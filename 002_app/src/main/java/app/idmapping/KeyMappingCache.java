package app.idmapping;

import app.convert.BaseServer;
import app.config.RecordMapper;
import app.field.Form2;
import app.field.FormField;
import app.lookup.RecordLookup;
import app.mapping.FieldMapping;
import app.mapping.KeyMapping;
import app.migration.error.AbortException;
import app.migration.error.DuplicateIdException;
import app.migration.error.DuplicateTargetException;
import app.model.FieldValue;
import app.model.RecordEntry;
import app.model.RecordSet;
import app.query.AdHocQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @ClassName: KeyMappingCache
 * @Description: This class caches key mapping information for the target of a field mapping.
 * Lookups use the target data held in memory when it has been loaded, otherwise a query on the target server.
 *  
 *  The same cache map is used for the resolved foreign key values of both. It supports detection of multiple
 *  matches. When a multiple match is detected for a key it is marked as a multi match for the record that
 *  originated the mapped source value.
*/
public class KeyMappingCache extends AbstractIdMapping {

    /**
     * A cached target entry: its identifier, its reference values and its match status.
     *
     */
    private class CacheEntry {

        protected final String targetId;
        protected final FieldValue[] values;
        protected final boolean hasNullKey;
        /**
         * Not final because markMultiMatch changes it in place. The same object can sit in both
         * targetsByKey and sourceMatches, so the change shows in both.
         */
        protected MatchType status;

        protected CacheEntry(RecordEntry targetEntry, Integer[] referenceDataIndexes, MatchType refStatus, boolean hasNullKeyValues) {
            // A null entry gives a NO_MATCH placeholder with no target ID or values. The index
            // array is then not read.
            if (targetEntry == null) {
                status = MatchType.NO_MATCH;
                targetId = null;
                values = null;
                hasNullKey = false;
            } else {
                targetId = targetEntry.getEntryId();
                // Values follow the order of referenceDataIndexes, which is the order of
                // refFieldNames, so getValueAt can index by the field name's position.
                values = new FieldValue[referenceDataIndexes.length];
                for (int i = 0; i < referenceDataIndexes.length; i++) {
                    values[i] = targetEntry.getValueAt(referenceDataIndexes[i]);
                }
                status = refStatus;
                hasNullKey = hasNullKeyValues;
            }
        }

        protected CacheEntry(String targetID, FieldValue[] targetValues, MatchType refStatus, boolean hasNullKeyValues) {
            this.targetId = targetID;
            this.values = targetValues;
            this.status = refStatus;
            this.hasNullKey = hasNullKeyValues;
        }
    }

    /**
     * Match status of a cache entry
     */
    protected enum MatchType {
        NO_MATCH, UNIQUE_MATCH, MULTI_MATCH
    }

    private Map<String, Integer> refFieldIndexes = null;
    private List<String> refFieldNames;
    private List<String> keyFieldNames;
    private Map<String, Integer> keyFieldIndexes;
    private Integer[] refIndexArray = null;
    private Integer[] keyIndexArray = null;
    private FieldMapping[] keyMappings;
    private int[] keyDataTypes;

    /**
     * A map of values resolved from target table
     */
    private Map<String, CacheEntry> targetsByKey;
    /**
     * The matches resolved per source entry ID
     */
    private Map<String, CacheEntry> sourceMatches;

    private KeyMapping keyMapping;
    private final RecordMapper transformFactory;
    private final RecordLookup keyExtractor;
    private AdHocQuery referenceLookup;

    private boolean loaded = false;
    private final boolean allowsNullKeys;
    private final BaseServer targetServer;
    private final String nullKeyValue;

    /**
     * Construct this class for the given key mapping.
     * @param sourceServer - Source server
     * @param targetServer - Target server
     * @param sourceForm - Source form
     * @param targetForm - Target form
     * @param identifier -
     * @param km - Key mapping
     * @param tf - Transform factory
     * @throws Exception
     */
    public KeyMappingCache(BaseServer sourceServer, BaseServer targetServer,
                           String sourceForm,
                           String targetForm, String identifier, KeyMapping km,
                           RecordMapper tf) throws Exception {

        super(sourceForm, targetForm, identifier);
        this.targetServer = targetServer;
        // Framed in '\0' so the marker matches only a whole key field equal to the server's null
        // value, not part of a longer value.
        this.nullKeyValue = String.format("\0%s\0", targetServer.getNullValue());
        // Only field-mapping keys are supported. Any other key type is rejected before anything is
        // built.
        if (km.getKeyType() != KeyMapping.KeyType.Mappings) {
            throw new Exception("Mismatch of Key Mapping Type");
        }
        keyMapping = km;
        transformFactory = tf;

        Form2 srcFrmObj = sourceServer.getSharedCache().getForm(source);
        // Insertion order keeps the key fields in the order returned by getFields.
        LinkedHashMap<String, FormField> sourceFields = new LinkedHashMap<String, FormField>();
        for (String keyFldSrcName : keyMapping.getFields()) {
            FormField keyFldSrc = srcFrmObj.getField(keyFldSrcName);
            sourceFields.put(keyFldSrcName, keyFldSrc);
        }
        keyExtractor = RecordLookup.create(sourceServer.getSharedCache().getServer(),
                                                  sourceForm, sourceFields);
        allowsNullKeys = km.getAllowNullKeyValues();

        keyMappings = new FieldMapping[keyMapping.getMappings().size()];
        keyDataTypes = new int[keyMapping.getMappings().size()];
        // keyDataTypes[i] is the data type of the target field of keyMappings[i]. extractValues
        // pairs them by index.
        for (int i = 0; i < keyMapping.getMappings().size(); i++) {
            keyMappings[i] = keyMapping.getMappings().get(i);
            keyDataTypes[i] =
                    transformFactory.getTargetLayout().getField(keyMappings[i].getTargetField()).getDataType();
        }

    }

    /**
     * Retrieve the transformed source key value for a given source entry ID.
     * The entry is assumed to exist. If the entry does not exist, an exception is thrown.
     * @param sourceID - 
     * @return -
     * @throws Exception -
     */
    public String buildSourceKey(String sourceID) throws Exception, AbortException {
        RecordEntry sourceKeyValues = keyExtractor.fetch(sourceID);
        return KeyBuilder.buildSourceKey(transformFactory, sourceKeyValues,
                                               keyMapping.getMappings());
    }

    /**
     * Retrieve the extracted source key values for a given source entry ID.
     * The entry is assumed to exist. If the entry does not exist, an exception is thrown.
     * @param sourceID - 
     * @return -
     * @throws Exception -
     */
    public FieldValue[] getSourceKeyValues(String sourceID) throws Exception,
                                                                   AbortException {
        // A null ID aborts before any fetch.
        if (sourceID == null) {
            throw new AbortException();
        }
        RecordEntry sourceKeyValues = keyExtractor.fetch(sourceID);
        return KeyBuilder.extractValues(transformFactory, sourceKeyValues,
                                              keyMappings, keyDataTypes);
    }

    /**
     * When loaded, no database querying is needed. Just query data retained in memory.
     * Returns true if the target data has been loaded.
    */
    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Load the target data and build the reference data map keyed by the key field values.
     * When a key is repeated by different target entries, it is marked as a multiple match.
     * @param targetData -
     * @param allowDuplicates -
     * @param refFields -
     * @param keyFields -
     * @throws Exception -
     */
    public void loadTargetData(RecordSet targetData, boolean allowDuplicates, Collection<String> refFields,
                               Collection<String> keyFields) throws
            Exception {

        // Prepare target and source matches
        initKeyIndexes(targetData.size(), refFields, keyFields, targetData.getFieldNames());
        // When a key repeats for a different target ID, the first entry's ID and values are kept
        // and marked MULTI_MATCH. A repeat from the same ID stays UNIQUE_MATCH.
        boolean keyHasNulls;

        // For all entries in target data
        for (RecordEntry d1 : targetData.getEntries()) {

            // Build the hash key ignoring null values in the key
            String key = KeyBuilder.buildKeyIgnoringNulls(targetServer, d1, keyIndexArray);
            // The flag is derived from the key alone, so all rows sharing a key share the flag.
            keyHasNulls = KeyBuilder.hasNullMarker(key, nullKeyValue);

            // Put it in the cache to be retrieved for reference later on
            CacheEntry duplicate = targetsByKey.put(key,
                                                    new CacheEntry(d1, refIndexArray,
                                                                   MatchType.UNIQUE_MATCH, keyHasNulls));

            // Check for duplicates unless they are in fact the same record
            if (duplicate != null && !duplicate.targetId.equals(d1.getEntryId())) {

                // If there are duplicates, mark them as multi match
                targetsByKey.put(key,
                                 new CacheEntry(duplicate.targetId, duplicate.values,
                                                MatchType.MULTI_MATCH, keyHasNulls));

            } else {
                // If there are no duplicates then mark it as to be expected
                targetsByKey.put(key,
                                 new CacheEntry(d1, refIndexArray,
                                                MatchType.UNIQUE_MATCH, keyHasNulls));
            }
        }
        // Set only after every row is in targetsByKey. From here lookups resolve against memory
        // instead of querying the target server.
        loaded = true;
    }

    /**
     * Create the cache maps and initialize the field indexes.
     * @param initialSize - Size
     * @param refFields - Reference fields
     * @param keyFields - Key fields
     * @param allFields - All fields
     * @throws Exception -
     */
    public void initKeyIndexes(int initialSize, Collection<String> refFields, Collection<String> keyFields,
                               List<String> allFields) throws Exception {
        // Both maps are replaced, so any matches recorded before are dropped.
        targetsByKey = new HashMap<String, CacheEntry>(initialSize);
        sourceMatches = new HashMap<String, CacheEntry>(initialSize);
        initLookups(refFields, keyFields, allFields);
    }

    /**
     * Initialize the indexes of fields that are to be retrieved from both a data set or from a query
     * @param refFields - Reference fields
     * @param keyFields - Key fields
     * @param allFields - All fields
     * @throws Exception - 
     */
    public void initLookups(Collection<String> refFields, Collection<String> keyFields, List<String> allFields) throws Exception {

        refFieldIndexes = buildIndexMap(refFields, allFields);
        keyFieldIndexes = buildIndexMap(keyFields, allFields);
        // Both arrays come from LinkedHashMaps, so their order matches refFieldNames and
        // keyFieldNames below. getValueAt depends on that order.
        refIndexArray = refFieldIndexes.values().toArray(new Integer[0]);
        keyIndexArray = keyFieldIndexes.values().toArray(new Integer[0]);

        refFieldNames = new ArrayList<String>(refFieldIndexes.keySet());
        keyFieldNames = new ArrayList<String>(keyFieldIndexes.keySet());
        // This query is used by lookupByLoad while the target data is not loaded.
        referenceLookup = AdHocQuery.create(targetServer, target, refFieldNames, keyFieldNames);
    }

    /**
     * Returns list of fields in string format
     * @return -
     */
    public String[] getRefFieldNames() {
        return refFieldNames.toArray(new String[0]);
    }

    /**
     * Put an entry in the cache map for a given source entry id.
     * If the key already maps to another target entry, the match is marked as a multiple match.
     * @param sourceID -
     * @param entry -
     * @throws Exception -
     * @return -
     */
    @Override
    public boolean putEntry(String sourceID, RecordEntry entry) throws Exception {

        // The key is built by field name, in the order of the key mapping's field names.
        String newKey = KeyBuilder.buildKeyByFields(entry, keyMapping.getFieldNames());
        boolean keyHasNulls = KeyBuilder.hasNullMarker(newKey, nullKeyValue);
        CacheEntry duplicate = targetsByKey.get(newKey);

        CacheEntry refData;

        // A different target already holds this key, so its ID and values are kept and marked
        // MULTI_MATCH. The same target ID simply replaces the entry as a unique match.
        if (duplicate != null && !duplicate.targetId.equals(entry.getEntryId())) {
            refData =
                    new CacheEntry(duplicate.targetId, duplicate.values, MatchType.MULTI_MATCH, keyHasNulls);
            // Every source ID that held the replaced entry is re-pointed by identity, so sources
            // matched earlier also see the multi match. This scans all source matches.
            for (Map.Entry e : sourceMatches.entrySet()) {
                if (e.getValue() == duplicate) {
                    e.setValue(refData);
                }
            }
        } else {
            refData =
                    new CacheEntry(entry, refIndexArray, MatchType.UNIQUE_MATCH, keyHasNulls);
        }
        // Both maps hold the same object, so a later markMultiMatch shows through either.
        sourceMatches.put(sourceID, refData);
        targetsByKey.put(newKey, refData);
        return true;
    }

    /**
     * Build the key associated to an entry using its field names
     * @param entry -
     * @return -
     */
    public String buildEntryKey(RecordEntry entry) {
        return KeyBuilder.buildKeyByFields(entry, keyMapping.getFieldNames());
    }

    /**
     * Add previously mapped entries to the map
     * @param entries -
     * @throws Exception -
     */
    public void addEntries(RecordEntry[] entries) throws Exception {
        for (RecordEntry e : entries) {
            String sourceID = e.getKey();
            // Only entries flagged as incompletely keyed are added. e.getKey() serves as the
            // source ID.
            if (e.isIncompleteKeyed()) {
                putEntry(sourceID, e);
            }
        }
    }

    /**
     * Put a target entry in the map relative to the source map (this updates the references
     * of the reference key value pairs).
     * @param sourceID - Source ID
     * @param targetID - Target ID
     * @param key - Key
     * @param targetResultValues - Target results
     * @throws Exception - 
     * @return -
     */
    public boolean matchTarget(String sourceID, String targetID, String key,
                               FieldValue[] targetResultValues) throws Exception {

        // The key must use the same '\0'-framed format as the loaded keys to collide with them.
        boolean keyHasNulls = KeyBuilder.hasNullMarker(key, nullKeyValue);

        CacheEntry duplicate = targetsByKey.get(key);

        CacheEntry refData;

        // Same rule as putEntry: a different target ID under this key turns the existing entry
        // into a multi match.
        if (duplicate != null && !duplicate.targetId.equals(targetID)) {
            refData =
                    new CacheEntry(duplicate.targetId, duplicate.values, MatchType.MULTI_MATCH, keyHasNulls);
            // Re-point earlier source IDs by identity so they see the multi match too.
            for (Map.Entry e : sourceMatches.entrySet()) {
                if (e.getValue() == duplicate) {
                    e.setValue(refData);
                }
            }
        } else {
            refData =
                    new CacheEntry(targetID, targetResultValues, MatchType.UNIQUE_MATCH, keyHasNulls);
        }
        sourceMatches.put(sourceID, refData);
        targetsByKey.put(key, refData);
        return true;
    }

    /**
     * Mark a match as nonExistent, unless the source ID is already held.
     * @param sourceID - Source ID
     * @return -
     */
    public boolean markNoMatch(String sourceID) throws Exception {
        // An existing match is never overwritten, so a unique or multi match cannot fall back to
        // NO_MATCH. Returns true only when a placeholder was added.
        if (!sourceMatches.containsKey(sourceID)) {
            CacheEntry refData =
                new CacheEntry(null, keyIndexArray, MatchType.NO_MATCH, false);
            sourceMatches.put(sourceID, refData);
            return true;
        }
        return false;
    }

    /**
     * Changes a match to a Multiple Match.
     * @param sourceID - Source ID
     * @return -
     */
    public boolean markMultiMatch(String sourceID) {
        CacheEntry refData = sourceMatches.get(sourceID);

        if (refData != null) {
            // Changed in place, so the entry held in targetsByKey under the same key changes too.
            // Returns false when the source ID has no entry.
            refData.status = MatchType.MULTI_MATCH;
            return true;
        }
        return false;
    }

    /**
     * This is the return field call that will be used by return references fields to obtain values.
     * If the client code can tolerate multi match then it proceeds to get the value.
     * A key with null values is rejected unless null key values are allowed.
     * @param sourceID - Source ID
     * @param fieldName - Field name
     * @param allowMultiMatch -
     * @throws Exception -
     * @throws AbortException -
     * @throws DuplicateIdException -
     * @throws DuplicateTargetException -
     * @return -
     */
    public FieldValue getTargetValue(String sourceID, String fieldName,
                                     boolean allowMultiMatch) throws Exception,
                                                                     AbortException,
                                                                     DuplicateIdException,
                                                                     DuplicateTargetException {

        CacheEntry trd = sourceMatches.get(sourceID);
        if (trd == null) {
            // Not loaded and not yet matched: abort without caching anything.
            if (! isLoaded()) {
                throw new AbortException();
            } else {
                // A key built from the source record is found only if it has the same format as
                // the keys built in loadTargetData.
                trd = targetsByKey.get(buildSourceKey(sourceID));
                if (trd != null) {
                    sourceMatches.put(sourceID, trd);
                }
            }
        }

        if (trd == null) {
            // A miss is cached as NO_MATCH, so later calls for this ID abort straight from the
            // cached status.
            sourceMatches.put(sourceID,
                              new CacheEntry(null, keyIndexArray,
                                             MatchType.NO_MATCH, false));
            throw new AbortException();
        } else {
            if (trd.status != MatchType.NO_MATCH) {
                String targetID = trd.targetId;
                // Multi match is checked before the null-key rule, so a multi match with null
                // fields raises DuplicateIdException.
                if (trd.status == MatchType.MULTI_MATCH && !allowMultiMatch) {
                    throw new DuplicateIdException(targetID);
                }
                if (trd.hasNullKey && !allowsNullKeys) {
                    throw new DuplicateTargetException(targetID);
                }
                return getValueAt(trd, fieldName);
            } else {
                throw new AbortException();
            }
        }
    }

    /**
     * Returns true if a match exists
     * @param sourceID - Source ID
     * @param allowMultiMatch -
     * @throws Exception -
     * @return -
     */
    public boolean hasMatch(String sourceID, boolean allowMultiMatch) throws Exception {
        CacheEntry trd = sourceMatches.get(sourceID);
        if (trd == null) {
            if (! isLoaded()) {
                return false;
            } else {
                String key = null;
                // An abort while building the key is treated as no match and is cached as NO_MATCH
                // below.
                try {key = buildSourceKey(sourceID); trd = targetsByKey.get(key);} catch (AbortException e1) {}               
                if (trd != null) {
                    sourceMatches.put(sourceID, trd);
                }
            }
        }
        if (trd == null) {
            sourceMatches.put(sourceID,
                              new CacheEntry(null, keyIndexArray,
                                             MatchType.NO_MATCH, false));
            return false;
        } else {
            // Any status other than NO_MATCH counts, multi matches and null keys included.
            if (trd.status != MatchType.NO_MATCH) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Retrieve a value from the reference data map store in this cache
     * @param trd - Record
     * @param fieldName - Field name
     * @throws Exception - 
     * @return -
     */
    private FieldValue getValueAt(CacheEntry trd,
                                  String fieldName) throws Exception {
        // The position in refFieldNames is the index into values. An index beyond values, such as
        // from a shorter lookup result, raises an exception.
        int index = refFieldNames.indexOf(fieldName);
        if (index >= 0 && index < trd.values.length) {
            return trd.values[index];
        } else {
            throw new Exception("Value not found in key mapping cache reference data [" +
                                fieldName + "]");
        }
    }

    /**
     * Returns true if the ID has been resolved.
     * @param id -
     * @throws Exception -
     * @return -
     */
    public boolean containsSource(String id) throws Exception {
        return sourceMatches.containsKey(id);
    }

    /**
     * Returns an estimate of the size of this class
     * @throws Exception - 
     * @return -
     */
    @Override
    public int estimateSize() throws Exception {
        return 1;
    }

    /**
     * Close resources.
     * @throws Exception -
     */
    @Override
    public void close() throws Exception {
        targetsByKey = null;
        sourceMatches = null;
    }

    /**
     * Resolve the target ID for a source ID. When the source ID is not held yet, the key is built
     * from the given target data entry and looked up in the loaded target data.
     * @param targetDataEntry - Target data entry
     * @param sourceID - Source ID
     * @param allowsMultiMatch -
     * @throws Exception -
     * @throws AbortException -
     * @throws DuplicateIdException -
     * @throws DuplicateTargetException -
     * @return -
     */
    public String getTargetId(RecordEntry targetDataEntry,
                              String sourceID, boolean allowsMultiMatch) throws Exception,
                                                                                AbortException,
                                                                                DuplicateIdException,
                                                                                DuplicateTargetException {
        String key = "";
        boolean keyContainsNull = false;
        CacheEntry trd = sourceMatches.get(sourceID);
        // If the source ID is not held yet, resolve using the key fields of the entry
        if (trd == null) {
            // Built the same way as in loadTargetData, so it matches the loaded keys.
            key =
                KeyBuilder.buildKeyIgnoringNulls(targetServer, targetDataEntry, keyIndexArray);
            keyContainsNull = KeyBuilder.hasNullMarker(key, nullKeyValue);
            trd = targetsByKey.get(key);
            if (trd == null) {
                sourceMatches.put(sourceID,
                                  new CacheEntry(null, keyIndexArray,
                                                 MatchType.NO_MATCH,
                                                 keyContainsNull));
                // On a miss, a key with null fields raises DuplicateTargetException(null) when
                // null keys are not allowed. Otherwise the miss aborts.
                if (allowsNullKeys || ! keyContainsNull) {
                    throw new AbortException();
                } else {
                    throw new DuplicateTargetException(null);
                }
            } else {
                sourceMatches.put(sourceID, trd);
                // On a fresh hit the null flag comes from the cached entry. When the source ID was
                // already held, the flag stays false and the null-key checks below do not fire.
                keyContainsNull = trd.hasNullKey;
            }
        }
        if (trd == null) {
            sourceMatches.put(sourceID,
                              new CacheEntry(null, keyIndexArray,
                                             MatchType.NO_MATCH,
                                             keyContainsNull));
            throw new AbortException();
        } else {
            if (trd.status != MatchType.NO_MATCH) {
                String targetID = trd.targetId;
                if (trd.status == MatchType.MULTI_MATCH &&
                    !allowsMultiMatch) {
                    throw new DuplicateIdException(targetID);
                }
                if (keyContainsNull && !allowsNullKeys) {
                    throw new DuplicateTargetException(targetID);
                }
                return targetID;
            } else {
                if (keyContainsNull && !allowsNullKeys) {
                    throw new DuplicateTargetException(null);
                }
                throw new AbortException();
            }
        }
    }

    /**
     * Resolve the target ID for a given sourceID. If not held, look it up and keep it.
     * @param sourceID - Source ID
     * @param allowMultiMatch -
     * @throws Exception -
     * @throws AbortException -
     * @throws DuplicateIdException -
     * @throws DuplicateTargetException -
     * @return -
     */
    public String lookupTargetId(String sourceID,
                                 boolean allowMultiMatch) throws Exception,
                                                                 AbortException,
                                                                 DuplicateIdException,
                                                                 DuplicateTargetException {
        CacheEntry trd = sourceMatches.get(sourceID);
        if (trd == null) {
            // If not loaded, then do lookup by executing a query with reference data
            if (! isLoaded()) {
                // lookupByLoad records its own result in sourceMatches. It returns null only when
                // the key values could not be extracted.
                trd = lookupByLoad(sourceID);
            } else {       
                // When loaded, resolve the source key in the loaded target data
                trd = targetsByKey.get(buildSourceKey(sourceID));
                if (trd != null) {
                    sourceMatches.put(sourceID, trd);
                }
            }
        }

        if (trd == null) {
            sourceMatches.put(sourceID,
                              new CacheEntry(null, keyIndexArray,
                                             MatchType.NO_MATCH, false));
            throw new AbortException();
        } else {
            if (trd.status != MatchType.NO_MATCH) {
                String targetID = trd.targetId;
                if (trd.status == MatchType.MULTI_MATCH && !allowMultiMatch) {
                    throw new DuplicateIdException(targetID);
                }
                if (trd.hasNullKey && !allowsNullKeys) {
                    throw new DuplicateTargetException(targetID);
                }
                return targetID;
            } else {
                throw new AbortException();
            }
        }
    }

    /**
     * Returns the source fields of the key mapping
     * @return -
     */
    public Set<String> getSourceKeyFields() {
        return keyMapping.getFields();
    }

    public RecordMapper getRecordMapper() {
        return transformFactory;
    }

    public KeyMapping getKeyMapping() {
        return keyMapping;
    }

    /**
     * Maps each field of the subset that is found in the full field list to its index in that list.
     * @param subsetFieldList - Subset field list
     * @param allFieldList - All field list
     * @return -
     */
    private Map<String, Integer> buildIndexMap(Collection<String> subsetFieldList,
                                               List<String> allFieldList) {
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        for (String f : subsetFieldList) {
            // Subset fields missing from the full list are skipped, so the map can be shorter than
            // the subset. A repeated name keeps a single entry.
            int newIndex = allFieldList.indexOf(f);
            if (newIndex >= 0) {
                map.put(f, newIndex);
            }
        }
        return map;
    }

    /**
     * Returns the key fields
     * @return -
     */
    public List<String> getTargetKeyFields() {
        return keyMapping.getFieldNames();
    }

    public List<String> getRefFieldList() {
        return refFieldNames;
    }

    public boolean isNullKeyAllowed() {
        return this.allowsNullKeys;
    }

    /**
     * Loads the key mappings to obtain the values and then executes a lookup in the target server
     * @param sourceID - Source ID
     * @throws Exception -
     * @throws AbortException -
     * @return -
     */
    private CacheEntry lookupByLoad(String sourceID) throws Exception, AbortException {
        try {
            // Throws AbortException for a null source ID, which ends as a null return below.
            FieldValue[] tgtValues = getSourceKeyValues(sourceID);
            // Same '\0'-framed format as the other builders, so this key can collide with keys
            // already held.
            String key = KeyBuilder.buildKeyFromValues(tgtValues);
            BaseServer.MatchResult rLookup = referenceLookup.execute(tgtValues);
            switch (rLookup.matchCount) {
                case 0:
                    // Returns the entry now held, which is the new NO_MATCH placeholder because
                    // the caller found none.
                    markNoMatch(sourceID);
                    return sourceMatches.get(sourceID);
                case 1:
                    matchTarget(sourceID, rLookup.entry.getEntryId(), key,
                                rLookup.entry.getValueArray());
                    return sourceMatches.get(sourceID);
                // With more than one hit, the first returned entry is recorded and then marked
                // MULTI_MATCH in place.
                default:
                    matchTarget(sourceID, rLookup.entry.getEntryId(), key,
                                rLookup.entry.getValueArray());
                    markMultiMatch(sourceID);
                    return sourceMatches.get(sourceID);
            }
        } catch (AbortException nm) {
            return null;
        }
    }
}
