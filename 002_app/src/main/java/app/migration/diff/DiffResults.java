/*
 * Collects DiffResult rows for a comparison run into one observable list. Each add method builds
 * the row's server, type, location and two value columns from the forms and field it is given. It
 * then attaches those same objects as the row's context and appends the row. Callers read the list
 * through a view that cannot be modified, so rows enter only through these methods.
 */
package app.migration.diff;

import app.field.Form2;
import app.field.FormField;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DiffResults
{
    public enum DiffType {DATA_TYPE, MANDATORY, DEFAULT, STRING_LEN,ENUM_VALUES, NUM_RANGE}
    private ObservableList<DiffResult> results = FXCollections.observableArrayList();

    /**
     * Returns a read-only wrapper over the live list, so listeners still see rows added later.
     */
    public ObservableList<DiffResult> getResults() { return FXCollections.unmodifiableObservableList(this.results);}

    public void addMissingForm(Form2 targetForm,String missingFormName)
    {
        // Only a target form is known here, so the source side of the context stays null.
        DiffResult diffResult = new DiffResult("SOURCE","Missing Form",missingFormName,null,null);
        diffResult.setContext(targetForm,null,null );
        this.results.add(diffResult);
    }

    public void addMissingField(Form2 targetForm, Form2 sourceForm, FormField targetField, boolean matchByName)
    {
        DiffResult diffResult;
        // Name matching shows the field name alone, while id matching shows the id followed by the
        // name in brackets, so rows stay readable when keys are ids.
        if (matchByName)
        {
            diffResult = new DiffResult("SOURCE","Missing Field",sourceForm.getName(),"#missing#",targetField.getName());
        }
        else
        {
            diffResult = new DiffResult("SOURCE","Missing Field",sourceForm.getName(),"#missing#",String.format("%s [%s]",targetField.getId(),targetField.getName()));
        }
        diffResult.setContext(targetForm,sourceForm,targetField);
        this.results.add(diffResult);
    }

    /**
     * Mirrors addMissingField for a field that exists only in the source. The row is tagged
     * TARGET, located at the target form, and "#missing#" sits in the target value column.
     */
    public void addMissingSourceField(Form2 targetForm, Form2 sourceForm, FormField sourceField, boolean matchByName)
    {
        DiffResult diffResult;
        if (matchByName)
        {
            diffResult = new DiffResult("TARGET", "Missing Field", targetForm.getName(), sourceField.getName(), "#missing#");
        }
        else
        {
            diffResult = new DiffResult("TARGET", "Missing Field", targetForm.getName(), String.format("%s [%s]",sourceField.getName(),sourceField.getId()), "#missing#");
        }
        diffResult.setContext(targetForm,sourceForm,sourceField);
        this.results.add(diffResult);
    }

    public void addDifference(Form2 targetForm, Form2 sourceForm, FormField targetField,  DiffType diffType, String srcValue, String tgtValue, boolean matchByName)
    {
        DiffResult diffResult = null;
        String strDiffType;
        // Maps each enum constant to its column label; the default branch returns without adding a
        // row.
        switch (diffType)
        {
            case DATA_TYPE: strDiffType = "Data Type"; break;
            case MANDATORY: strDiffType = "Mandatory"; break;
            case DEFAULT: strDiffType = "Default" ; break;
            case STRING_LEN: strDiffType = "Max Length"; break;
            case NUM_RANGE: strDiffType = "Range"; break;
            case ENUM_VALUES: strDiffType = "Allowed Values"; break;
            default: return;
        }

        if (matchByName)
        {
            // Location reads "form->field", for example "Orders->Status", or "Orders->17 [Status]"
            // with id matching.
            diffResult = new DiffResult("TARGET",strDiffType,String.format("%s->%s",targetForm.getName(),targetField.getName()), srcValue,tgtValue);
        }
        else
        {
            diffResult = new DiffResult("TARGET",strDiffType,String.format("%s->%s [%s]",targetForm.getName(),targetField.getId(),targetField.getName()), srcValue,tgtValue);
        }
        if (diffResult != null)
        {
            diffResult.setContext(targetForm, sourceForm, targetField);
            this.results.add(diffResult);
        }
    }
}
