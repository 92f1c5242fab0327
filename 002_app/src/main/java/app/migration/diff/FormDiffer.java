/*
 * Compares the form pairs listed in a difference report and fills a DiffResults list with missing
 * forms, missing fields and configuration differences. The constructor reads the match method once
 * and builds a JavaFX Task, and start runs that task on a daemon thread. progress, message,
 * running and exception expose the task's state for binding. For each entry the task looks up both
 * forms in the project's caches; compareForms then trims the field maps to shared keys and the
 * compare helpers check defaults, lengths, ranges and allowed values. cancel sets a flag checked
 * between entries and also interrupts the task.
 */
package app.migration.diff;

import app.field.Form2;
import app.field.FormCache;
import app.field.FormField;

import app.mapping.Project2;

import difference.report.DifferenceReport;
import difference.report.FormDefinition;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

public class FormDiffer
{
    public final Task task;
    public final DifferenceReport definition;
    public final FormCache targetLookup;
    public final FormCache sourceLookup;
    /**
     * Filled from the task's thread, while getResults hands out a view of this same list.
     */
    public final DiffResults results = new DiffResults();
    /**
     * Checked once per report entry, so a cancel takes effect before the next entry rather than in
     * the middle of a form.
     */
    public final SimpleBooleanProperty cancelled = new SimpleBooleanProperty();
    public final Project2 context;

    public FormDiffer(Project2 project, DifferenceReport definition) throws Exception
    {
        this.definition = definition;
        this.context = project;
        // Read once at construction, so changing the report's match method later does not affect
        // this differ.
        final boolean isNameMatch = definition.fieldMatchMethodProperty().getValue() == DifferenceReport.FieldMatchMethod.MATCH_NAME;

        this.targetLookup = this.context.getTargetCache();
        this.sourceLookup  = this.context.getSourceCache();

        task =  new Task()
        {
            @Override
            protected Object call() throws Exception
            {
                try
                {
                    // Counts entries handled so far, including entries that produced no row
                    // because the target form was not found.
                    int processedCount = 0;
                    for (FormDefinition diffEntry : definition.getEntries())
                    {
                        if (cancelled.getValue())
                        {
                            updateMessage(String.format("Processing Cancelled. [%d of %d completed]", processedCount, definition.getEntries().size()));
                            return Boolean.FALSE;
                        }
                        // Progress is reported before the entry is processed, so it shows
                        // completed entries, for example 0 of 10 while the first entry runs.
                        updateProgress(processedCount, definition.getEntries().size());
                        updateMessage(String.format("Processing %d of %d... [%s]", (processedCount + 1), definition.getEntries().size(), diffEntry.targetFormProperty().getValue()));
                        Form2 tgtForm = targetLookup.getForm(diffEntry.targetFormProperty().getValue());
                        Form2 srcForm = sourceLookup.getForm(diffEntry.sourceFormProperty().getValue());
                        // Without a target form the entry produces no row at all. A missing source
                        // form yields one Missing Form row, and the forms are not compared.
                        if (tgtForm != null)
                        {
                            if (srcForm == null)
                                results.addMissingForm(tgtForm,diffEntry.sourceFormProperty().getValue());
                            else
                                compareForms(results,diffEntry,tgtForm,srcForm,isNameMatch);
                        }
                        processedCount++;
                    }
                    // Forces the bar to full, because the loop last reported size minus one
                    // entries completed.
                    updateProgress(1,1);
                    updateMessage("Processing Completed");
                    return Boolean.TRUE;
                }
                catch (java.lang.InterruptedException ex)
                {
                    // Reached when the interrupt from cancel surfaces as an InterruptedException
                    // inside the loop. The task then returns false, just as it does on the flag
                    // check.
                    updateMessage("Processing Cancelled");
                    return Boolean.FALSE;
                }
            }
        };
    }

    /**
     * Sets the flag first so the loop stops at its next check even if nothing inside it reacts to
     * the interrupt, then cancels the task with interruption.
     */
    public void cancel()
    {
        this.cancelledProperty().setValue(true);
        task.cancel(true);
    }

    public ObservableList<DiffResult> getResults()
    {
        return results.getResults();
    }

    public ReadOnlyDoubleProperty progress() {return task.progressProperty();}
    public ReadOnlyStringProperty message() { return task.messageProperty();}
    public ReadOnlyBooleanProperty running() { return task.runningProperty();}
    public BooleanProperty cancelledProperty() {return this.cancelled;}
    public ReadOnlyObjectProperty exception() { return task.exceptionProperty();}

    /**
     * The daemon thread does not keep the JVM alive if the application exits while a comparison
     * runs.
     */
    public void start()
    {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Keys are field names or field ids depending on isNameMatch, so a field counts as shared only
     * when the same key exists on both forms. Both maps are trimmed in place before any
     * configuration is compared.
     */
    private void compareForms(DiffResults results, FormDefinition defEntry, Form2 tgtForm, Form2 srcForm, boolean isNameMatch) throws Exception
    {
        //Get Form definitions depending on field match method.
        Map<String, FormField> tgtFields;
        Map<String, FormField> srcFields;
        if (isNameMatch)
        {
            tgtFields = tgtForm.getAllFields();
            srcFields = srcForm.getAllFields();
        }
        else
        {
            tgtFields = tgtForm.getAllFieldsById();
            srcFields = srcForm.getAllFieldsById();
        }

        //A: trim out any fields not involved.
        //A.1 : check for missing source fields.
        Iterator<Map.Entry<String, FormField>> tgtIterator = tgtFields.entrySet().iterator();
        // Removal goes through the iterator, the only way to remove map entries during iteration
        // without a ConcurrentModificationException. After this loop the target map holds only
        // keys the source also has.
        while (tgtIterator.hasNext())
        {
            Map.Entry<String,FormField> entry = tgtIterator.next();
            if (!srcFields.containsKey(entry.getKey()))
            {
                // The row is optional, but the field is removed either way, so later comparisons
                // never see it.
                if (defEntry.incMissingSrcProperty().getValue())
                    results.addMissingField(tgtForm,srcForm,entry.getValue(),isNameMatch);
                tgtIterator.remove();
            }
        }

        //A.2 : check for missing target fields.
        Iterator<Map.Entry<String, FormField>>  srcIterator = srcFields.entrySet().iterator();
        // Runs after the target pass has trimmed tgtFields, so afterwards both maps have exactly
        // the same key set.
        while (srcIterator.hasNext())
        {
            Map.Entry<String,FormField> entry = srcIterator.next();
            if (!tgtFields.containsKey(entry.getKey()))
            {
                if (defEntry.incMissingTgtProperty().getValue())
                    results.addMissingSourceField(tgtForm,srcForm,entry.getValue(),isNameMatch);
                srcIterator.remove();
            }
        }

        /**
         * When only interested in missing fields, skip further config comparisons.
         */
        if (!defEntry.incMissingDiffProperty().getValue()) return;

        /**
         * At this point all fields are shared between target and source, so we can now compare declared config
         * in turn with a full iterator. Start by comparing mandatory status and data type.
         */
        for (Map.Entry<String,FormField> entry : tgtFields.entrySet())
        {
            FormField tgtField = entry.getValue();
            // Cannot be null here, because both maps now share their keys.
            FormField srcField = srcFields.get(entry.getKey());
            // Mandatory status is compared for every shared field, whatever the outcome of the
            // type check below.
            if (srcField.isMandatory() != tgtField.isMandatory())
                results.addDifference(tgtForm,srcForm,tgtField, DiffResults.DiffType.MANDATORY,String.valueOf(srcField.isMandatory()), String.valueOf(tgtField.isMandatory()),isNameMatch);

           // On a type mismatch the per-type checks are skipped, so defaults and limits are
           // compared only between fields of the same type.
           if (!srcField.getTypeLabel().equals(tgtField.getTypeLabel()))
               results.addDifference(tgtForm,srcForm,tgtField, DiffResults.DiffType.DATA_TYPE,srcField.getTypeLabel(), tgtField.getTypeLabel(),isNameMatch);
           else
           {
               /**
                * For this step, datatypes match, so compare remaining fields based on type.
                * All field types: Default. ENUM = allowed values, STRING=max length, NUMERIC= range/valid values.
                */
               compareDefaults(tgtForm,srcForm,tgtField,srcField,isNameMatch);
               // The data type comes from the target cache by form name and field name. Types with
               // no case here get only the default check.
               switch (this.targetLookup.getFieldDataType(tgtForm.getName(),tgtField.getName()))
               {
                   case STRING:
                       compareLengths(tgtForm,srcForm,tgtField,srcField,isNameMatch);
                       break;
                   case DECIMAL:
                   case INTEGER:
                       // Numeric fields with choices are compared by their allowed values instead
                       // of by min and max.
                       if (tgtField.hasChoices())
                           compareEnumValues(tgtForm,srcForm,tgtField,srcField,isNameMatch);
                       else
                           compareRanges(tgtForm,srcForm,tgtField,srcField,isNameMatch);
                       break;
                   case ENUM:
                       compareEnumValues(tgtForm,srcForm,tgtField,srcField,isNameMatch);
                       break;
               }
           }
        }
    }

    /**
     * Objects.equals treats two null defaults as equal, so a field with no default on either side
     * yields no row.
     */
    private void compareDefaults(Form2 tgtForm, Form2 srcForm, FormField tgtField, FormField srcField, boolean isNameMatch)
    {
        String tgtValue = tgtField.getProperty("Default",true);
        String srcValue = srcField.getProperty("Default",true);
        if (!Objects.equals(tgtValue,srcValue))
            this.results.addDifference(tgtForm,srcForm,tgtField, DiffResults.DiffType.DEFAULT,srcValue,tgtValue,isNameMatch);
    }

    private void compareLengths(Form2 tgtForm, Form2 srcForm, FormField tgtField, FormField srcField, boolean isNameMatch)
    {
        String tgtValue = tgtField.getProperty("Max Length",true);
        String srcValue = srcField.getProperty("Max Length",true);
        if (!Objects.equals(tgtValue,srcValue))
            this.results.addDifference(tgtForm,srcForm,tgtField, DiffResults.DiffType.STRING_LEN,srcValue,tgtValue,isNameMatch);
    }

    private void compareRanges(Form2 tgtForm, Form2 srcForm, FormField tgtField, FormField srcField, boolean isNameMatch)
    {
        String tgtValueMax = tgtField.getProperty("Max",true);
        String srcValueMax = srcField.getProperty("Max",true);
        String tgtValueMin = tgtField.getProperty("Min",true);
        String srcValueMin = srcField.getProperty("Min",true);
        // A change in either bound gives one Range row showing both bounds, for example source "0
        // to 10" against target "0 to 20". A missing bound prints as the text null.
        if (!Objects.equals(tgtValueMin,srcValueMin) || !Objects.equals(tgtValueMax,srcValueMax))
            this.results.addDifference(tgtForm,srcForm,tgtField, DiffResults.DiffType.NUM_RANGE,String.format("%s to %s",srcValueMin,srcValueMax),String.format("%s to %s",tgtValueMin,tgtValueMax),isNameMatch);
    }

    /**
     * Builds two lists of keys found on only one side: strTarget for target-only keys and
     * strSource for source-only keys. Each line reads as three spaces, then the label, then the
     * key in brackets. Only the first five extras per side are written and the rest are counted. A
     * row is added only if either side has extras.
     */
    private void compareEnumValues(Form2 tgtForm, Form2 srcForm, FormField tgtField, FormField srcField, boolean isNameMatch)
    {
        Map<String, String> srcValues = srcField.getValueToLabelMap();
        Map<String, String> tgtValues = tgtField.getValueToLabelMap();

        final StringBuilder strTarget = new StringBuilder(100);
        final StringBuilder strSource = new StringBuilder(100);
        int diffCount = 0;
        Iterator<Map.Entry<String,String>> tgtIterator = tgtValues.entrySet().iterator();
        while (tgtIterator.hasNext())
        {
            Map.Entry<String,String> entry = tgtIterator.next();
            if (!srcValues.containsKey(entry.getKey()))
            {
                if (diffCount < 5)
                    strTarget.append("   ").append(entry.getValue()).append(" [").append(entry.getKey()).append("]\n");
                diffCount++;
            }
        }
        if (diffCount > 0)
        {
            // The heading is inserted before the lines and the final newline is cut. With seven
            // extras, five lines are shown followed by " {2 more}".
            strTarget.insert(0,"Additional values:\n");
            strTarget.delete(strTarget.length() - 1, strTarget.length());
            if (diffCount > 5)
                strTarget.append(" {").append(diffCount - 5).append(" more").append("}");
        }

        diffCount = 0;
        Iterator<Map.Entry<String,String>> srcIterator = srcValues.entrySet().iterator();
        while (srcIterator.hasNext())
        {
            Map.Entry<String,String> entry = srcIterator.next();
            if (!tgtValues.containsKey(entry.getKey()))
            {
                if (diffCount < 5)
                    strSource.append("   ").append(entry.getValue()).append(" [").append(entry.getKey()).append("]\n");
                diffCount++;
            }
        }
        if (diffCount > 0)
        {
            strSource.insert(0,"Additional values:\n");
            strSource.delete(strSource.length() - 1, strSource.length());
            if (diffCount > 5)
                strSource.append(" {").append(diffCount - 5).append(" more").append("}");
        }

        // If both builders are empty, the value sets share all keys; labels of shared keys are not
        // compared.
        if (strTarget.length() > 0 || strSource.length() > 0)
            this.results.addDifference(tgtForm,srcForm,tgtField, DiffResults.DiffType.ENUM_VALUES,strSource.toString(),strTarget.toString(),isNameMatch);

    }
}
