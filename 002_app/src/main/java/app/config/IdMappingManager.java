/*
 * Holds the id-mapping caches of one execution, keyed by the cache identifier after
 * FileUtils.sanitizeFileName, so lookups, additions and removals all agree on the key.
 * ExecutionTask closes every cache at the end and asks removeUnreferencedCache to drop the caches
 * of earlier mappings that the current mapping no longer references.
 */
package app.config;

import app.mapping.DataMappingDefinition;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.ProjectReference;
import app.idmapping.AbstractIdMapping;
import app.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdMappingManager {
    private final Map<String, AbstractIdMapping> caches; //Maps structure identifier
    private final Project2 project;


    public IdMappingManager(ExecutionTask exec){
        caches = new HashMap<>();
        this.project = exec.getProject();
    }

    /**
     * Returns null when no cache was added under the sanitized identifier.
     */
    public AbstractIdMapping getCache(String identifier) throws Exception {
        AbstractIdMapping idMappingCache = caches.get(FileUtils.sanitizeFileName(identifier));
        return idMappingCache;
    }

    /**
     * Closes the caches but keeps them in the map.
     */
    public void closeAll() throws Exception {
        for(AbstractIdMapping idMap: caches.values())
            idMap.close();
    }

    public void addCache(AbstractIdMapping cache) {
        caches.put(FileUtils.sanitizeFileName(cache.getIdentifier()), cache);
    }

    /**
     * Closes and removes the cache of removeCandidateDMD when it is no longer referenced from currentDmd
     * @return true if the cache was removed
     */
    public boolean removeUnreferencedCache(Project project, DataMappingDefinition currentDmd, DataMappingDefinition removeCandidateDMD){
        List<ProjectReference> references = new ArrayList<>();
        // A cache is removed only when one exists for the candidate and findReferencesFrom reports
        // no reference; an exception while closing is ignored, so the entry is still removed and
        // true returned.
        if (caches.containsKey(FileUtils.sanitizeFileName(removeCandidateDMD.getIdentifier())) && !project.findReferencesFrom(removeCandidateDMD, "", references, currentDmd, true)){
            final AbstractIdMapping removeCache = caches.get(FileUtils.sanitizeFileName(removeCandidateDMD.getIdentifier()));
            try {
                if (removeCache != null)
                    removeCache.close();
            } catch (Exception ex) {
            }
            caches.remove(FileUtils.sanitizeFileName(removeCandidateDMD.getIdentifier()));
            return true;
        }
        return false;
    }

}
