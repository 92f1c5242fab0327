package app.convert;

import app.config.ExecutionTask;
import app.field.FormField;
import app.mapping.SettingsManager;
import expression.AssignmentExpression;

/**
 * Converts values read from one server into the values another server takes.
 * The kind of each server (0 = Remedy, 1 = ServiceNow, 2 = Oracle database) chooses the converter.
 */
public abstract class DataTransformer {

    public final BaseServer source;
    public final BaseServer target;
    protected final SettingsManager settings;

    protected DataTransformer(BaseServer source, BaseServer target, SettingsManager settings) {
        this.source = source;
        this.target = target;
        this.settings = settings;
    }

    /**
     * Converts a source value into a value of the target data type
     */
    public abstract Object convertValue(String sourceEntryID, Object srcValue, FormField sourceField, int targetDataType) throws Exception;

    /**
     * Converts a source value into a target value of an expression data type
     */
    public abstract Object convertToType(Object srcValue, AssignmentExpression.DataType2 assDataType) throws Exception;

    /**
     * The converter for a migration task's source and target servers
     */
    public static DataTransformer createTransformer(ExecutionTask task, BaseServer.MigrateMethod method) throws Exception {
        int sourceKind = task.getSourceServer().getServerKind();
        int targetKind = task.getTargetServer().getServerKind();
        switch (sourceKind * 10 + targetKind) {
            case 0:
                return new ValueTypeConverter(task);
            case 1:
                return new TextValueConverter(task, method);
            case 10:
                return new ToValueConverter(task);
            case 11:
                return new DbValueConverter(task, method);
            case 20:
                return new SqlToArsValueConverter(task);
            case 21:
                return new SqlToStringConverter(task, method);
            default:
                throw new Exception(String.format("Conversion from %s to %s is not supported",
                        task.getSourceServer().getServerName(), task.getTargetServer().getServerName()));
        }
    }

    /**
     * The converter of target values into target values (lookups run on the target)
     */
    public DataTransformer createInverse() throws Exception {
        return create(target, target, settings);
    }

    /**
     * The converter of target values into source values (lookups on the source that use target values)
     */
    public DataTransformer createReverse() throws Exception {
        return create(target, source, settings);
    }

    private static DataTransformer create(BaseServer source, BaseServer target, SettingsManager settings) throws Exception {
        switch (source.getServerKind() * 10 + target.getServerKind()) {
            case 0:
                return new ValueTypeConverter(source, target, settings);
            case 1:
                return new TextValueConverter(source, target, settings);
            case 2:
                return new StringValueConverter(source, target, settings);
            case 10:
                return new ToValueConverter(source, target, settings);
            case 11:
                return new DbValueConverter(source, target, settings);
            case 12:
                return new ToStringConverter(source, target, settings);
            default:
                throw new Exception(String.format("Conversion from %s to %s is not supported", source.getServerName(), target.getServerName()));
        }
    }
}
