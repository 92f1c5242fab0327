package app.reference;

import app.connection.Logger;
import app.convert.BaseServer;
import app.field.FormCache;
import app.idmapping.AbstractIdMapping;
import app.lookup2.QueryLookup;
import app.migration.error.AbortException;
import app.migration.error.DuplicateIdException;
import app.migration.error.DuplicateTargetException;
import app.model.FieldValue;
import app.model.RecordEntry;

/**
 * Base for the different kinds of Reference Lookup objects used for reference field transformation
 */
public abstract class ReferenceLookup {
    // Lookup type modes
    protected enum LookupMode {
            TARGET_KEY_TO_ID,
            SOURCE_ID_TO_KEY_TO_TARGET,
            SOURCE_ID_TO_TARGET_ID,
        }

    protected final int batchSize;
    protected final Logger log;
    protected final AbstractIdMapping idCache;
    protected final FormCache metadata;
    
    /**
     * Set by each subclass constructor to record which kind of lookup it performs.
     */
    protected LookupMode mode = null;
    protected QueryLookup cachedLookup;            // Cached Lookup for batch retrieval and reuse
    protected final BaseServer targetServer;
    
    protected boolean enabled = true;               // Boolean indicating if this lookup is active for use in mapping by the mapping configuration

    // Abstract Methods
    public abstract String lookupTargetId(int rIndex, boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException, DuplicateTargetException;
    public abstract FieldValue lookupEntry(int rIndex, String field, String resultFieldName,boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException, DuplicateTargetException;
    public abstract String lookupTargetIdByField(int rIndex, String field,boolean allowMultiMatch) throws Exception, AbortException, DuplicateIdException, DuplicateTargetException;
    public abstract int indexOf(RecordEntry entry);

    /**
     * The metadata cache and logger both come from the target server. The target server must not
     * be null.
     */
    protected ReferenceLookup(BaseServer tgtServer, AbstractIdMapping idCache,int batchSize) throws Exception {
        this.targetServer = tgtServer;
        this.metadata = targetServer.getSharedCache();
        this.idCache = idCache;
        this.batchSize = batchSize;
        this.log = this.targetServer.getLogger();
    }

    public AbstractIdMapping getIdCache() { return this.idCache; }

    /**
     * reset entry lookup to start of entries
     */
    public void reset() { 
        // Requires cachedLookup to exist. It stays null until a subclass creates it, so calling
        // this earlier fails.
        cachedLookup.reset();
    }

    /**
     * Like reset, this depends on cachedLookup having been created.
     */
    public int getSize() { return this.cachedLookup.getBatchSize(); }

}
