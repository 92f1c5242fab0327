/*
 * Holds one row of a form comparison as JavaFX properties (server, type, location, source value
 * and target value) so a table can bind to them. setContext attaches the compared forms and field
 * after construction. matchesForms and the name getters read that context and treat an unset form
 * as null.
 */
package app.migration.diff;

import app.field.Form2;
import app.field.FormField;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class DiffResult
{
    private final SimpleStringProperty server = new SimpleStringProperty();
    private final SimpleStringProperty type = new SimpleStringProperty();
    private final SimpleStringProperty location = new SimpleStringProperty();
    private final SimpleStringProperty srcValue = new SimpleStringProperty();
    private final SimpleStringProperty tgtValue = new SimpleStringProperty();
    /**
     * The context forms are plain fields set only by setContext, and they stay null until it is
     * called.
     */
    private Form2 tgtForm;
    private Form2 srcForm;
    private final SimpleObjectProperty<FormField> field = new SimpleObjectProperty<>();

    public DiffResult(String server, String type, String location, String srcValue, String tgtValue)
    {
        this.server.setValue(server);
        this.type.setValue(type);
        this.location.setValue(location);
        this.srcValue.setValue(srcValue);
        this.tgtValue.setValue(tgtValue);
    }

    public SimpleStringProperty getServer() { return this.server;}
    public SimpleStringProperty getType() { return this.type;}
    public SimpleStringProperty getLocation() { return this.location;}
    public SimpleStringProperty getSourceValue() { return this.srcValue;}
    public SimpleStringProperty getTargetValue() { return this.tgtValue;}
    public void setContext(Form2 targetForm, Form2 sourceForm, FormField formField)
    {
        this.tgtForm = targetForm;
        this.srcForm = sourceForm;
        this.field.setValue(formField);
    }

    /**
     * Compares forms by reference. A null target argument matches on the source form only, and a
     * null source argument matches on the target form only. For example, matchesForms(null, f) is
     * true for any row whose source form is f.
     */
    public boolean matchesForms(Form2 targetForm, Form2 sourceForm)
    {
        if (targetForm == null)
            return srcForm == sourceForm;
        else if (sourceForm == null)
            return tgtForm == targetForm;
        else
            return (targetForm == tgtForm && sourceForm == srcForm);
    }

    public FormField getField() {return this.field.getValue(); }
    public SimpleObjectProperty fieldProperty() { return this.field;}
    public String getTargetName()
    {
        return (this.tgtForm == null ? null : tgtForm.getName());
    }

    public String getSourceName()
    {
        return (this.srcForm == null ? null : srcForm.getName());
    }
}
