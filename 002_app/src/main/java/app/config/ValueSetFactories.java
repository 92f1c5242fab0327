/*
 * Registry of ValueSetFilter objects keyed by the identifier of the mapping that feeds them.
 * During execution, applySourceValues passes each collected record set to the filter registered
 * under its identifier. resolveInclusionValues later reads one field's collected values for a
 * FROM_MIGRATION inclusion filter. releaseCompletedCandidate drops a filter once no later mapping
 * in the project list reads from it.
 */
package app.config;

import app.convert.BaseServer;
import app.field.FormCache;
import app.mapping.DataMappingDefinition;
import app.mapping.Project;
import app.mapping.ValueSetInclusionFilter;
import app.model.FieldValue;
import app.model.RecordSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to manage {@link ValueSetFilter} that will be populated during the data migration to create a set of values
 */
public class ValueSetFactories {
    private final Map<String, ValueSetFilter> factories;
    private final BaseServer targetServer;
    private final BaseServer fallbackServer;
    private final FormCache sourceCache;

    public ValueSetFactories(ExecutionTask exec) throws Exception {
        this.sourceCache = exec.getSourceCache();
        this.targetServer = exec.getTargetServer();
        this.fallbackServer = exec.getTargetServer();
        this.factories = new HashMap<>();
    }

    public ValueSetFilter getFactory(String identifier) {
        return factories.get(identifier);
    }

    /**
     * A filter is created only on the first request for a mapping; later calls return the existing
     * one and ignore vs.
     */
    public ValueSetFilter getOrCreateFactory(DataMappingDefinition valueSetDMD, int vs) throws Exception {
        ValueSetFilter factory = findFactory(valueSetDMD);
        if(factory == null){
            factory = new ValueSetFilter(valueSetDMD, vs);
            factories.put(valueSetDMD.getIdentifier(), factory);
        }
        return factory;
    }

    public ValueSetFilter findFactory(DataMappingDefinition valueSetDMD){
        return factories.get(valueSetDMD.getIdentifier());
    }

    /**
     * Only FROM_MIGRATION filters resolve values; any other type, or a mapping with no registered
     * filter, yields null rather than an empty set.
     */
    public Set<FieldValue> resolveInclusionValues(ValueSetInclusionFilter inclusionFilterDefinition){
        ValueSetFilter valueSetFactory = null;
        switch (inclusionFilterDefinition.getType()){
            case FROM_MIGRATION:
                valueSetFactory = findFactory(inclusionFilterDefinition.getValueSetMapping());
                break;
            default:
                break;
        }
        if (valueSetFactory != null)
            return valueSetFactory.getValueSet(inclusionFilterDefinition.getValueSetSourceField());
        return null;
    }

    /**
     * Collects values in a valueSet factory corresponding to the inclusion filter identifier
     * from the values of a source result set collected during the data migration
     */
    public void applySourceValues(String identifier, RecordSet sourceValues){
        // Record sets for identifiers without a registered filter are ignored.
        ValueSetFilter filter = getFactory(identifier);
        if (filter != null)
            filter.collectValues(sourceValues);
    }

    public void removeFactory(String identifier){
        factories.remove(identifier);
    }

    public void clearFactories(){
        factories.clear();
    }

    /**
     * Returns whether a filter was registered for the mapping.
     */
    public boolean removeFactoryFor(DataMappingDefinition dmd){
        ValueSetFilter removed = factories.remove(dmd.getIdentifier());
        if (removed != null)
            return true;
        return false;
    }

    /**
     * Returns false when the completed mapping does not use a FROM_MIGRATION filter, or when a
     * mapping later in the project list uses the same value-set mapping. Otherwise it removes that
     * mapping's filter, if any, and returns true. Example: with mappings A, B and C, where B and C
     * both read values from X, completing B keeps X's filter and completing C removes it.
     */
    public boolean releaseCompletedCandidate(Project project, DataMappingDefinition completedDmd){
        if (completedDmd.getSourceInclusionFilter().getType() == ValueSetInclusionFilter.FilterType.FROM_MIGRATION){
            DataMappingDefinition removeCandidate = completedDmd.getSourceInclusionFilter().getValueSetMapping();
            if (removeCandidate != null) {
                String removeCandidateIdentifier = removeCandidate.getIdentifier();
                List<DataMappingDefinition> dmdList = project.getDmdList();
                // Only mappings after the completed one are checked, so earlier mappings never
                // keep a filter alive.
                for (DataMappingDefinition dmd : dmdList.subList(dmdList.indexOf(completedDmd) + 1, dmdList.size())) {
                    if (dmd.getSourceInclusionFilter().getType() == ValueSetInclusionFilter.FilterType.FROM_MIGRATION
                            && dmd.getSourceInclusionFilter().getValueSetMapping().equals(removeCandidate))
                        return false;
                }
                factories.remove(removeCandidateIdentifier);
            }
            return true;
        }
        return false;
    }

}
