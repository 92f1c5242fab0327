package app.reference;

import app.convert.BaseServer;
import app.field.FormField;
import app.idmapping.KeyMappingCache;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Base for lookups that identify a target record by a combination of key fields. The target query
 * is built once, at construction.
 */
public abstract class KeyReferenceLookup extends ReferenceLookup  {
    
    protected final BaseServer.QualificationResult targetQuery;    // Target Server Query to retrieve set of entries that make up the key
    protected final KeyMappingCache keyCache;           // Key Mapping Cache
    protected LinkedHashMap<String,FormField> fieldMap;
    

    /**
     * build a qual that returns a set of entries from which we can uniquely identify
     * the target id field by a combination of key fields
     * @param server - the target server we are querying against
     * @param refForm - the form on the target server being queried
     * @param keyFieldList - the list of keys which combine to form a unique identifier for the target reference record
     * @return - the qualification used for the target query
     * @throws Exception - an error that occurs during execution
     */
    protected static BaseServer.QualificationResult createTargetQuery(BaseServer server,String refForm, List<String> keyFieldList) throws Exception {
        if ( keyFieldList.isEmpty() )
            throw new Exception("Cannot create target reference query. No key fields.");
        // Each key field adds a term with a placeholder of the same name. For keys A and B this
        // gives " [A]=#A# AND [B]=#B# AND" before trimming.
        StringBuilder qualBuilder = new StringBuilder(300);
        for ( String fldName : keyFieldList ) {
            qualBuilder.append(" [").append(fldName).append("]=#").append(fldName).append("# AND");
        }
        // Removes the trailing " AND". The empty-list check above guarantees there is always one
        // to remove.
        qualBuilder.delete(qualBuilder.length()-4, qualBuilder.length());
        return server.buildQualificationShared(server.getSharedCache(), refForm, qualBuilder.toString(), true);
    }
    
    
    
    
    public KeyReferenceLookup(BaseServer tgtServer,KeyMappingCache idCache,int batchSize) throws Exception {
        super(tgtServer,idCache,batchSize);
        this.keyCache = idCache;
        this.targetQuery = createTargetQuery(this.targetServer,idCache.getTarget(),idCache.getKeyMapping().getFieldNames());
    }

    
}
