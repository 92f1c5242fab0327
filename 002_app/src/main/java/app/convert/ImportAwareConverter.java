/*
 * Base converter that records once, at construction, whether the target loads data through an
 * import set, so subclasses can pick output formats by that flag.
 */
package app.convert;

import app.config.ExecutionTask;
import app.mapping.SettingsManager;

public abstract class ImportAwareConverter extends DataTransformer {
    protected final boolean useImportSet;

    protected ImportAwareConverter(ExecutionTask task, BaseServer.MigrateMethod method) {
        super(task.getSourceServer(), task.getTargetServer(), task.getProject().getStore());
        // Here the target must be a ServiceNowServer, and it decides per migrate method; the other
        // two constructors use false or the caller's flag.
        useImportSet = ((ServiceNowServer)task.getTargetServer()).usesImportSet(method);
    }

    protected ImportAwareConverter(BaseServer sourceServer, BaseServer targetServer, SettingsManager s) {
        super(sourceServer, targetServer, s);
        useImportSet = false;
    }

    protected ImportAwareConverter(BaseServer sourceServer, BaseServer targetServer, SettingsManager s, boolean useImportSet) {
        super(sourceServer, targetServer, s);
        this.useImportSet = useImportSet;
    }
}
