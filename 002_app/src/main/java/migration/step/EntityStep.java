/*
 * Base for steps that act on one data mapping definition for a parent DataMigrateStep. It shares
 * the parent's execution context and reports entry progress as a fraction of the parent's record
 * counters, then asks the parent to refresh.
 */
package migration.step;

import app.mapping.DataMappingDefinition;

public abstract class EntityStep extends MigrationStep {
    
    protected final DataMigrateStep parentStep;
    
    public abstract boolean process() throws Exception;
    public abstract double getProgressWeight();

    public EntityStep(DataMigrateStep parentStep, StepType stepType, DataMappingDefinition dmd) throws Exception {
        super(parentStep.executionContext, stepType, dmd);
        this.parentStep = parentStep;
    }
    
    public DataMappingDefinition getDataMap() {
        return (DataMappingDefinition)source;
    }
    
    public void updateEntryProgress(int entriesCompleted, String msg) {
        this.progress.setValue(computeProgress(entriesCompleted));
        parentStep.updateProgress(msg);
    }
    
    /**
     * A zero record count gives 1, which avoids a zero divisor. For example, 40 processed plus 10
     * completed out of 200 gives 0.25.
     */
    private double computeProgress(int entriesCompleted) {
        if (parentStep.recordCount == 0) {
            return 1d;
        }
        return ((double)parentStep.recordsProcessed + entriesCompleted) / parentStep.recordCount;
    }

}
