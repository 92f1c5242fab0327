package app.reference;

import app.convert.BaseServer;
import app.idmapping.FileIdMapping;
import app.migration.error.AbortException;
import app.migration.error.DuplicateIdException;
import app.migration.error.DuplicateTargetException;
import app.model.FieldValue;
import app.model.RecordEntry;

/**
 * Looks up target ids through an ID mapping cache, using either the source
 * entry id or its secondary id (the entry note) as the lookup value.
 */
public class IdReferenceLookup extends ReferenceLookup {
    private FileIdMapping fileIdCache;
    /**
     * Chooses between the secondary mapping and the primary id mapping. lookupTargetId reads the
     * secondary id from the entry note; lookupTargetIdByField reads it from the given field.
     */
    private final boolean useSecondaryId;
    protected RecordEntry[] sourceEntries;
    
    public IdReferenceLookup(BaseServer tgtServer, FileIdMapping idCache, boolean useSecondaryID, int batchSize) throws Exception {
        super(tgtServer, idCache,batchSize);
        this.fileIdCache = idCache;
        this.useSecondaryId = useSecondaryID;
        this.mode = LookupMode.SOURCE_ID_TO_TARGET_ID;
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
     * @throws Exception - Any errors that might occur
     */
    public void setSourceEntries(RecordEntry[] sourceEntries) throws Exception {
        if (!(this.idCache instanceof FileIdMapping))
            throw new Exception("ID Mapping Cache expected for this type of reference lookup");
        this.fileIdCache = (FileIdMapping)this.idCache;
        // The mapping file is loaded on first use and kept for later calls.
        if ( !this.fileIdCache.isLoaded() )
            this.fileIdCache.loadEntries();
        this.sourceEntries = sourceEntries;
    }

    @Override
    public void reset() {
        // Only the source entries are dropped; the loaded mapping stays in memory.
        this.sourceEntries = null;
    }

    @Override
    public FieldValue lookupEntry(int rIndex, String field, String resultFieldName,boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String lookupTargetId(int rIndex, boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException {
        // A missing or empty id returns null, meaning there is no reference. An id with no mapping
        // throws AbortException, so callers can tell the two cases apart.
        String resultID;
        if ( this.useSecondaryId ) {
            String secondaryID = this.sourceEntries[rIndex].getNote();
            if ( secondaryID == null || secondaryID.isEmpty() )
                return null;
            resultID = this.fileIdCache.getTargetIdBySecondary(secondaryID);
        } else {
            String sourceID = this.sourceEntries[rIndex].getEntryId();
            if ( sourceID == null || sourceID.isEmpty() )
                return null;
            resultID = this.fileIdCache.getTargetId(sourceID);
        }
        if ( resultID == null )
            throw new AbortException();
        return resultID;
    }

    @Override
    public String lookupTargetIdByField(int rIndex, String sourceField, boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException, DuplicateTargetException {
        String id;
        if ( this.useSecondaryId ) {
            // The field value itself is used as the secondary id.
            String secondaryID = this.sourceEntries[rIndex].getValue(sourceField).toString();
            if ( secondaryID == null || secondaryID.isEmpty() )
                return null;
            id = this.fileIdCache.getTargetIdBySecondary(secondaryID);
        } else {
            String sourceID = this.sourceEntries[rIndex].getValue(sourceField).toString();
            if ( sourceID == null || sourceID.isEmpty() )
                return null;
            id = this.fileIdCache.getTargetId(sourceID);
        }
        if ( id == null )
            throw new AbortException();
        return id;
    }
}
