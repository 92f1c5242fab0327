/*
 * Keeps one record mapper per data mapping definition identifier for an execution task, so each
 * definition's lookups and parsed assignments are built once and reused. getOrCreateMapper builds
 * a mapper from the given transformer and its inverse on the first request for an identifier.
 * Later requests with the same identifier return the existing mapper even when a different
 * transformer is passed. removeMapperFor closes the mapper it removes; removeMapper,
 * removeStaleMapper and clearMappers only drop entries from the map.
 */
package app.config;

import app.convert.BaseServer;
import app.convert.DataTransformer;
import app.field.FormCache;
import app.mapping.DataMappingDefinition;
import app.mapping.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecordMapperCache {

    private final Map<String,RecordMapper> recordMappers;
    private final BaseServer targetServer;
    private final BaseServer sourceServer;
    private final FormCache layout;
    private final IdMappingManager idMappings;

    public RecordMapperCache(ExecutionTask exec) throws Exception {
        this.idMappings = exec.getIdMappings();
        this.layout = exec.getSourceCache();
        this.targetServer = exec.getTargetServer();
        this.sourceServer = exec.getTargetServer();
        this.recordMappers = new HashMap<>();
    }
    
    public RecordMapper getMapper(String identifier) {
        return this.recordMappers.get(identifier);
    }
    
    public RecordMapper getOrCreateMapper(DataMappingDefinition dmd, DataTransformer transformer) throws Exception {
        RecordMapper factory = this.recordMappers.get(dmd.getIdentifier());
        if (factory == null) {
            factory = new RecordMapper(transformer,transformer.createInverse(), this.idMappings, dmd);
            this.recordMappers.put(dmd.getIdentifier(), factory);
        }
        return factory;
    }
    
    public void removeMapper(String identifier) {
        this.recordMappers.remove(identifier);
    }
    
    public void clearMappers() {
        this.recordMappers.clear();
    }

    /**
     * Drops the candidate only when it is cached and findReferencesFrom returns false for it.
     * Returns whether it was dropped, and does not close the mapper.
     */
    public boolean removeStaleMapper(Project project, DataMappingDefinition currentDmd, DataMappingDefinition removeCandidateDMD) {
        if (this.recordMappers.containsKey(removeCandidateDMD.getIdentifier())) {
            if (!project.findReferencesFrom(removeCandidateDMD, "", new ArrayList<>(), currentDmd, true)) {
                this.recordMappers.remove(removeCandidateDMD.getIdentifier());
                return true;
            }
        }
        return false;
    }
    
    public boolean removeMapperFor(DataMappingDefinition dmd) {
        RecordMapper mapper = this.recordMappers.remove(dmd.getIdentifier());
        if (mapper != null) {
            mapper.close();
            return true;
        }
        return false;
    }

}
