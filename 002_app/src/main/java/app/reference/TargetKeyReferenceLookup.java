/*
 * Resolves target ids for a set of target entries by their key field values, either from the key
 * mapping cache or, in on-demand mode, through a batched query on the target form. Each entry
 * looked up is also registered in an in-memory map under its generated key, so two entries with
 * different labels that produce the same key raise DuplicateIdException. setTargetEntries must run
 * before lookupTargetId, since it stores the entries, clears the key map and reads the null-key
 * setting. reset discards the entries, the field map and the query lookup, which are rebuilt on
 * the next setTargetEntries.
 */
package app.reference;

import app.convert.BaseServer;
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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TargetKeyReferenceLookup extends KeyReferenceLookup {
    
    private RecordEntry[] targetEntries;                // Target entries being looked up
    private final boolean onDemand;
    
    private final Map<String,RecordEntry> entryMap;
    private boolean secondaryEnabled = false;
    /**
     * The target server's null value wrapped in NUL characters; KeyBuilder.hasNullMarker looks for
     * it to tell whether a generated key contains a null part.
     */
    private final String sentinel;

    public TargetKeyReferenceLookup(BaseServer tgtServer,KeyMappingCache idCache, int batchSize,boolean isOnDemand) throws Exception {
        super(tgtServer,idCache,batchSize);
        this.sentinel = String.format("\0%s\0",this.targetServer.createNullValue());
        this.mode = LookupMode.TARGET_KEY_TO_ID;
        this.onDemand = isOnDemand;
        this.entryMap = new HashMap<>();
        this.mode = LookupMode.TARGET_KEY_TO_ID;
    }
    
    
    /**
     * locate the recordid in the target entries
     * 
     * @param entry - find this entry and return the index or -1
     * @return - the index of the entry or -1
     */
    @Override
    public int indexOf(RecordEntry entry) {
        if (this.targetEntries == null)
            return -1;
        for( int i=0;i<this.targetEntries.length;i++ ) {
            if ( this.targetEntries[i] == entry )
                return i;
        }
        return -1;
    }
    
    public void setTargetEntries(RecordEntry[] targetEntries) throws Exception {
        if (!(this.idCache instanceof KeyMappingCache))
            throw new Exception("Key Mapping Cache expected for this type of reference lookup");
        this.targetEntries = targetEntries;
        // Clearing the map limits duplicate-key detection to the current set of target entries.
        this.entryMap.clear();
        // When the cache allows null keys, addEntry skips the null-marker check and registers
        // every key.
        this.secondaryEnabled = ((KeyMappingCache)this.idCache).isNullKeyAllowed();
        // The field map and query lookup are built only on the first call after construction or
        // reset, then reused; the only field requested is the target form's key field.
        if ( this.fieldMap == null ) {
            this.fieldMap = new LinkedHashMap<>();
            FormField idField = this.metadata.getKeyField(this.idCache.getTarget());
            this.fieldMap.put(idField.getName(), idField);
        }
        if ( this.cachedLookup == null )
            this.cachedLookup = QueryLookup.create(this.targetServer, this.targetServer,null, this.idCache.getTarget(),this.targetQuery, this.fieldMap);
        // The query lookup receives the entries for the target query, which has one #field#
        // placeholder per key field.
        this.cachedLookup.setEntries(targetEntries);
    }

    @Override
    public void reset() {
        this.targetEntries = null;
        this.entryMap.clear();
        this.fieldMap = null;
        this.cachedLookup.reset();
        this.cachedLookup = null;
    }
    
    @Override
    public String lookupTargetId(int rIndex, boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException, DuplicateTargetException {
        try {
            String id;
            // Without on-demand, the id comes from the key cache by entry and label; with it, the
            // target is queried for this index, taking the first match when multi-matches are
            // allowed and null otherwise.
            if (!this.onDemand ) { 
                id = this.keyCache.getTargetId(this.targetEntries[rIndex],this.targetEntries[rIndex].getLabel(),allowMultiMatch);
                // Registering after the lookup means a duplicate key still raises
                // DuplicateIdException even though an id was found.
                this.addEntry(this.targetEntries[rIndex].getLabel(), this.targetEntries[rIndex]);
            } else {
                id = this.cachedLookup.lookupStringValue(rIndex,allowMultiMatch?LookupQuery.MultiMatchAction.Use_First:LookupQuery.MultiMatchAction.Set_Null);
                this.addEntry(this.targetEntries[rIndex].getLabel(), this.targetEntries[rIndex]);
            }
            return id;
        } catch( AbortException abortEx ) {
            // Entries with no match are still registered before rethrowing, so a later entry with
            // the same key and a different label is still reported.
            this.addEntry(this.targetEntries[rIndex].getLabel(), this.targetEntries[rIndex]);
            throw abortEx;
        } catch( DuplicateTargetException duplicateTarget ) {
            throw duplicateTarget;
        }
    }
    
    /**
     * register the entry under its generated key; a key with null markers is
     * rejected unless null keys are allowed
     * @param sourceID
     * @param entry
     * @throws DuplicateIdException 
     * @throws DuplicateTargetException 
     * @throws Exception 
     */
    public void addEntry(String sourceID, RecordEntry entry) throws DuplicateIdException, DuplicateTargetException, Exception {
        String newKey = this.keyCache.buildEntryKey(entry);
        if ( this.secondaryEnabled ) { 
            this.putEntry(sourceID, newKey, entry);
            } else {
            if( !KeyBuilder.hasNullMarker(newKey, this.sentinel)) {
            this.putEntry(sourceID, newKey, entry);
            } else {
                // Thrown only when null keys are not allowed and the generated key contains the
                // null marker.
                throw new DuplicateTargetException(null);
            }
        }
    }

    public void putEntry(String sourceID,String key,RecordEntry entry) throws DuplicateIdException, Exception {
        RecordEntry duplicate = this.entryMap.get(key);
        // A repeat of the same label under a key just overwrites it. If entries labelled A and
        // then B build the same key, the call for B throws carrying A's entry id and label.
        if ( duplicate != null && !sourceID.equals(duplicate.getLabel())  ) {
            throw new app.migration.error.DuplicateIdException(duplicate.getEntryId(),duplicate.getLabel());
        }
        this.entryMap.put(key, entry);
    }
    
    @Override
    public FieldValue lookupEntry(int rIndex, String field, String fieldName, boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException, DuplicateTargetException {
        throw new UnsupportedOperationException("Reference Lookup of this type does not support retrieval from source field values");
    }

    @Override
    public String lookupTargetIdByField(int rIndex, String field, boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException, DuplicateTargetException{
        throw new UnsupportedOperationException("Reference Lookup of this type does not support retrieval from source field values");
    }

}
