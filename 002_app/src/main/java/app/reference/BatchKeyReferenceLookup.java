package app.reference;

import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.field.FormField;
import app.idmapping.KeyBuilder;
import app.idmapping.KeyMappingCache;
import app.lookup2.QueryLookup;
import app.mapping.LookupQuery;
import app.migration.error.AbortException;
import app.migration.error.DuplicateIdException;
import app.migration.error.DuplicateTargetException;
import app.model.FieldValue;
import app.model.RecordEntry;
import app.config.RecordMapper;
import app.connection.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Resolves source ids to target ids in batches. Each source id is turned into target key values
 * through the key cache, the target is queried for those keys, and the matches are stored back in
 * the key cache.
 */
public class BatchKeyReferenceLookup extends KeyReferenceLookup {
    
    protected final BaseServer sourceServer;                    // Source Server
    
    RecordEntry[] sourceEntries = null;                         // Original source field entries being mapped
    private final List<String> sourceFields;                    // List of Source fields to retrieve unique id from
    RecordEntry[] pendingEntries = null;                        // Pending entries waiting for lookup
    /**
     * Index of the first source entry not yet processed. It is -1 until prepare runs and again
     * after reset.
     */
    private int batchOffset = -1;
    private final List<String> keyFieldNames;                   // Target Id Field Key fields
    private List<String> resultFieldList = null;

    
    
    public BatchKeyReferenceLookup(BaseServer tgtServer, BaseServer srcServer, KeyMappingCache idCache, int batchSize) throws Exception {
        super(tgtServer,idCache,batchSize);
        this.sourceServer = srcServer;
        this.sourceFields = new ArrayList<>(2);
        this.mode = LookupMode.SOURCE_ID_TO_KEY_TO_TARGET;
        this.keyFieldNames = idCache.getTargetKeyFields();
    }
    
    
    /**
     * locate the recordid in the source entries
     * 
     * @param entry - find this entry and return the index or -1
     * @return - the index of the entry or -1
     */
    @Override
    public int indexOf(RecordEntry entry) {
        if (this.sourceEntries == null)
            return -1;
        for( int i=0;i<this.sourceEntries.length;i++ ) {
            if ( this.sourceEntries[i] == entry )
                return i;
        }
        return -1;
    }
    
    /**
     * prepare a list of source entries for scrubbing and lookup table build
     * @param sourceEntries - Array of source entries to scrub
     * @param transformFactory
     * @throws Exception - Any errors that might occur
     */
    public void prepare(RecordEntry[] sourceEntries,RecordMapper transformFactory) throws Exception {
        if (!(this.idCache instanceof KeyMappingCache))
            throw new Exception("Key Mapping Cache expected for this type of reference lookup");
        this.sourceEntries = sourceEntries;
        // Starting at 0 means the first lookup for any index processes batches from the beginning.
        this.batchOffset = 0;
        // fieldMap, cachedLookup and resultFieldList are built once and reused by later prepare
        // calls until reset clears them.
        if ( fieldMap == null ) {
            fieldMap = new LinkedHashMap<>();
            for ( String fld : this.keyCache.getRefFieldNames() ) {
                FormField additionalField = this.metadata.getField(this.idCache.getTarget(),fld);
                this.fieldMap.put(additionalField.getName(), additionalField);
            }
        }
        if ( this.cachedLookup == null )
            this.cachedLookup = QueryLookup.create(this.targetServer, this.targetServer,null, this.idCache.getTarget(),this.targetQuery, this.fieldMap);
        this.cachedLookup.setEntries(sourceEntries);

        if ( resultFieldList == null )
            resultFieldList = ((KeyMappingCache)this.idCache).getRefFieldList();
    }

    
    
    /**
     * load this supplemental ID mapping with the fields needed for ID lookup
     * @param fieldName - field name required in the lookup
     */
    public void addSourceField(String fieldName) {
        if (!this.sourceFields.contains(fieldName))
            this.sourceFields.add(fieldName);
    }
    
    @Override
    public void reset() { 
        this.sourceEntries = null;
        this.pendingEntries = null;
        this.batchOffset = -1;
        this.fieldMap = null;
        this.resultFieldList = null;
        if ( this.cachedLookup != null )
            this.cachedLookup.reset();
        this.cachedLookup = null;
    }
    
    
    
    
    @Override
    public FieldValue lookupEntry(int rIndex, String field, String fieldReturn, boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException, DuplicateTargetException {
        String sourceID = this.sourceEntries[rIndex].getValue(field).toString();
        if ( sourceID == null || sourceID.isEmpty() )
            return null;    // No ID found to lookup
        // Batches run in order until rIndex falls below batchOffset. With batchSize 100 and rIndex
        // 250 on a fresh prepare, batches at offsets 0, 100 and 200 run. A later lookup at a lower
        // index runs no batch.
        while ( rIndex >= this.batchOffset) {
            this.processBatch(allowMultiMatch);
        }
        return this.keyCache.getTargetValue(sourceID, fieldReturn, allowMultiMatch);
    }

    @Override
    public String lookupTargetId(int rIndex, boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException, DuplicateTargetException {
        throw new UnsupportedOperationException("Reference Lookup of this type does not support retrieval from source entry id");
    }


    @Override
    public String lookupTargetIdByField(int rIndex, String field, boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException, DuplicateTargetException {
        String sourceID = this.sourceEntries[rIndex].getValue(field).toString();
        if ( sourceID == null || sourceID.isEmpty() )
            return null;    // No ID found to lookup
        while ( rIndex >= this.batchOffset) {
            this.processBatch(allowMultiMatch);
        }
        return this.keyCache.lookupTargetId(sourceID, allowMultiMatch);

    }
  
    
    /**
     * look up the target keys for the next batch of source entries and
     * record the matched target ids in the key cache
     */
    private void processBatch(boolean allowMultiMatch) throws Exception {
        // The last batch may be short: with 250 entries, batchSize 100 and offset 200, it holds 50
        // entries.
        int thisBatchSize = Integer.min(this.batchSize,sourceEntries.length-this.batchOffset);
        // First - build a lookup of the required fields that we need for the lookup
        RecordEntry[] targetKeyValues  = new RecordEntry[thisBatchSize*sourceFields.size()];
        int count = 0;
        for( int i = 0;i<thisBatchSize && (i+this.batchOffset)<this.sourceEntries.length;i++ ) {
            for( String sourceField  : this.sourceFields ) {
                String sourceID = this.sourceEntries[i+this.batchOffset].getValue(sourceField).toString();
                if ( sourceID != null && !sourceID.isEmpty() ) {
                    try {
                        if ( !this.keyCache.hasMatch(sourceID, allowMultiMatch) ) { 
                            targetKeyValues[count] = new RecordEntry(this.keyFieldNames, this.keyCache.getSourceKeyValues(sourceID));
                            // The label carries the source id, so the query result row can be
                            // matched back to it in the key cache.
                            targetKeyValues[count].setLabel(sourceID);
                            count++;
                        }
                    } catch( AbortException abortEx ) {
                        // no match found, mark it
                        this.keyCache.markNoMatch(sourceID);
                    } catch( ConnectionException connEx ) {
                        // Connection failures end the whole batch instead of being logged per
                        // entry.
                        throw connEx;
                    } catch( Exception ex ) {
                        // Any other error is logged, that id is skipped, and the batch continues.
                        this.log.logFormat(Logger.Level.ERROR, "[src id=%s, source field=%s] Reference Mapping Lookup Error: %s", this.sourceEntries[i+this.batchOffset].getLabel(), sourceField, ex.getMessage() );
                    }
                }
            }
        }
        // Second - trim the Target Key entries to those built
        if ( count < targetKeyValues.length)
            targetKeyValues = Arrays.copyOf(targetKeyValues,count);
        // Third - Execute Batch
        this.cachedLookup.setEntries(targetKeyValues);
        // Fourth - Retrieve Valid Targets to Cache with Keys
        for ( int i=0;i < targetKeyValues.length;i++ ) {
            try {
                boolean multiMatchFlag = false;
                String targetID = null;
                try {
                    // If this throws DuplicateIdException, the first match is fetched anyway and
                    // cached. The source id is then flagged as a multi-match.
                    targetID = this.cachedLookup.lookupStringValue(i,allowMultiMatch?LookupQuery.MultiMatchAction.Use_First:LookupQuery.MultiMatchAction.Set_Null);    // Retrieve Target ID from Target
                } catch( DuplicateIdException multiMatch ) {
                    targetID = this.cachedLookup.lookupStringValue(i,LookupQuery.MultiMatchAction.Use_First);
                    multiMatchFlag = true;
                }
                FieldValue[] keyValues = this.cachedLookup.getValues(i, keyFieldNames);          // Retrieve Target Key values from target to key generation
                // Retrieve any Reference Fields Materialized into the Mapping Cache
                FieldValue[] resultValues = this.cachedLookup.lookupValues(i, resultFieldList, LookupQuery.MultiMatchAction.Use_First);
                // The cache key is built from the key values returned by the target, not from the
                // source-side values.
                String key = KeyBuilder.buildKeyFromValues(keyValues);
                this.keyCache.matchTarget(targetKeyValues[i].getLabel(), targetID, key, resultValues);
                if ( multiMatchFlag ) {
                    this.keyCache.markMultiMatch(targetKeyValues[i].getLabel());
                }
            } catch( AbortException abortEx ) {
                // no match found, mark it
                this.keyCache.markNoMatch(targetKeyValues[i].getLabel());
            } catch( DuplicateIdException duplicate ) {
                // duplicate entries are skipped
            }
        }
        
        // The offset advances by the full batch size even when ids were skipped or failed, so each
        // source entry is visited only once.
        this.batchOffset += thisBatchSize;
    }

}
