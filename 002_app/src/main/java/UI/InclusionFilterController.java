/*
 * Edits a data mapping definition's source inclusion filter through a JavaFX form. The user picks
 * a method (include all, values from a preceding migration mapping, or values from an ad-hoc query
 * on a form), a source field, a value-set field and a null-value action. attachDmd must run first:
 * it binds the definition, project and filter, and registers the listeners that reload dependent
 * lists when the method, form or mapping changes. loadInclusionFilter then copies the stored
 * filter into the controls, and save or writeInclusionFilter copies them back. Control edits raise
 * a shared dirty flag, while hasChanges compares the controls with the stored filter directly.
 */
package UI;

import Controls.FieldsComboBox;
import Controls.KeyMappingSelectionComboBox;
import Controls.SourceFieldFilteredComboBox;
import Controls.SourceFormsComboBox;

import app.mapping.DataMappingDefinition;
import app.mapping.Project2;
import app.mapping.ValueSetInclusionFilter;
import app.dialog2.DialogHelper;
import app.dialog.Dialogs;
import expression.AssignmentExpression;
import expression.Expression;
import app.field.Form2;

import java.net.URL;
import java.util.HashSet;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class InclusionFilterController implements Initializable  {
    
    private Stage               stage;
    /**
     * Set by attachDmd; the listeners and the load methods dereference it, so they rely on
     * attachDmd having run first.
     */
    private DataMappingDefinition   dmd = null;
    /**
     * Filter object taken from the definition; loadInclusionFilter reads from it and save writes
     * into the same object in place.
     */
    private ValueSetInclusionFilter inclusionFilter = null;
    private Project2            project = null;
    /**
     * Raised by any watched control change and cleared after loading or saving; callers see it
     * only read-only, through dirtyProperty.
     */
    private ReadOnlyBooleanWrapper  dirty = new ReadOnlyBooleanWrapper(false);
    
    @FXML
    Pane                        pnlDefinitionOptions;
    @FXML
    private ComboBox<String>    cboNullAction;
    @FXML
    private SourceFieldFilteredComboBox cboSourceField;
    @FXML
    private ComboBox<String>    cboValueSetMethod;
    @FXML
    private Label               lblValueSetSource;
    @FXML
    private Label               lblValueSetQuery;
    @FXML
    private TextArea            txtValueSetQuery;
    @FXML
    private Button              btnQueryBuider;
    @FXML
    private KeyMappingSelectionComboBox  cboValueSetMapping;
    @FXML
    private SourceFormsComboBox cboValueSetForm;
    @FXML
    private SourceFieldFilteredComboBox cboValueSetField;
    
    /**
     * Display texts indexed by FilterType ordinal, here and in parseInclusionMethod, so this order
     * must match the enum's declaration order; index 0 is the include-all entry that the bindings
     * treat as having no options.
     */
    private final String[] inclusionMethods = new String[]{"Include All", "From Previous Migration Set", "From Ad-hoc Query Set"};
    /**
     * Indexed by NullValueAction ordinal in the same way, so this order must follow that enum's
     * declaration order.
     */
    private final String[] nullActions = new String[]{"Include Records with NULL value", "Exclude Records with NULL value"};

    /**
     * Shared by all six watched control properties in initialize; it also fires on programmatic
     * sets during loading, which is why loadInclusionFilter clears the flag afterwards.
     */
    private final InvalidationListener dirtyListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            dirty.setValue(true);;
        }           
    };
    
    /**
     * Handed to loadFields so that the value-set field combo follows an observed number: it stays
     * enabled only when the number is 2 or -1, so 0 disables it and 2 enables it.
     */
    private final ChangeListener<Number> valueSetFieldToggleListener = new ChangeListener<Number> () {
        public void updateValueSetFieldEnabled(ObservableValue observable, Number oldValue, Number newValue) {
            cboValueSetField.disableProperty().set(newValue.intValue() != 2 && newValue.intValue() != -1);
        }
        
        @Override
        public void changed(ObservableValue arg0, Number arg1, Number arg2) {
            updateValueSetFieldEnabled(arg0, arg1, arg2);
        }      
    };
    
    /**
     * Resets the dependent controls whenever the method changes, and loads each list lazily the
     * first time its method is chosen.
     */
    private final ChangeListener<String> methodChangeListener = new ChangeListener<String> () {
        public void  handleMethodChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            // The mapping label is the default; only the ad-hoc branch replaces it.
            lblValueSetSource.setText("Value Set Migration Mapping");
            
            if (Objects.equals(newValue, inclusionMethods[ValueSetInclusionFilter.FilterType.ADHOC_QUERY.ordinal()])) {
                lblValueSetSource.setText("Value Set Form");
                
                // Forms are loaded only while the list is empty; a failure is logged and shown but
                // leaves the list empty, so the next switch to ad-hoc tries again.
                if (cboValueSetForm.getItems() == null || cboValueSetForm.getItems().isEmpty()) {
                    try {
                        cboValueSetForm.loadForms(dmd.getProject(), null, null);
                    }
                    catch (Exception ex) {
                        Dialogs.showLoggedError(dmd, "Failed to load value set form list", ex.toString());
                    }
                }
                
                // Clearing the mapping and field keeps values picked under the other method from
                // being saved with this one.
                cboValueSetMapping.setValue(null);
                cboValueSetField.setValue(null);
                
                loadSourceFields();
            }
            else if (Objects.equals(newValue, inclusionMethods[ValueSetInclusionFilter.FilterType.FROM_MIGRATION.ordinal()])) {
                // Preceding mappings are fetched only when the list is empty; after that,
                // mappingsChangeListener keeps the list current.
                if (cboValueSetMapping.getItems() == null || cboValueSetMapping.getItems().isEmpty()) {
                    cboValueSetMapping.setItems(null);
                    cboValueSetMapping.setItems(dmd.getProject().getDefinition().getPrecedingDmdsFor(dmd));
                }                 
                
                cboValueSetForm.setValue(null);
                cboValueSetField.setValue(null);
                txtValueSetQuery.setText(null);
                
                loadSourceFields();
            }
            else {
                cboSourceField.setValue(null);
                cboValueSetMapping.setValue(null);
                cboValueSetForm.setValue(null);
                cboValueSetField.setValue(null);
                txtValueSetQuery.setText(null);
            } 
        }

        @Override
        public void changed(ObservableValue arg0, String arg1, String arg2) {
            handleMethodChange(arg0, arg1, arg2);
        }       
    };
    
    /**
     * Reloads the value-set fields from the chosen form; it does nothing while the form combo is
     * disabled, and a null form empties the field list.
     */
    private final ChangeListener<Form2> formChangeListener = new ChangeListener<Form2>() {
        public void handleFormChange(ObservableValue<? extends Form2> observable, Form2 oldValue, Form2 newValue) {
            if (!cboValueSetForm.isDisabled()) {
                if (newValue != null) {
                    try {
                        cboValueSetField.loadFields(dmd.getProject(), newValue.getName(), createSourceFieldFilter(), valueSetFieldToggleListener);
                    }
                    catch (Exception ex) {
                        Dialogs.showLoggedError(dmd, "Failed to load value set field list", ex.toString());
                    } 
                }
                else {
                    cboValueSetField.setItems(null);   
                } 
            } 
        }

        @Override
        public void changed(ObservableValue arg0, Form2 arg1, Form2 arg2) {
            handleFormChange(arg0, arg1, arg2);
        }       
    };
    
    /**
     * Keeps the preceding-mapping list in step with the project's mapping list whenever that list
     * changes.
     */
    private final ListChangeListener<DataMappingDefinition> mappingsChangeListener = new ListChangeListener<DataMappingDefinition>() {
        @Override
        public void onChanged(ListChangeListener.Change<? extends DataMappingDefinition> c) {
            if (cboValueSetMapping.getItems() != null) {
                // The value listener is detached during the refill, so repopulating the items does
                // not trigger a field reload; it is re-attached at the end.
                cboValueSetMapping.valueProperty().removeListener(mappingChangeListener);
                
                // The selection is captured before the refill so it can be put back afterwards.
                DataMappingDefinition   inclusionSourceDMD = cboValueSetMapping.getValue();
                
                project.getDefinition().fillPrecedingDmdsAlways(cboValueSetMapping.getItems(), dmd, inclusionSourceDMD);
                
                // If the selected mapping is no longer offered, its identifier is kept as editor
                // text instead of dropping the choice; otherwise the selection is set back.
                if (inclusionSourceDMD != null && !cboValueSetMapping.getItems().contains(inclusionSourceDMD)) {
                    cboValueSetMapping.getEditor().setText(inclusionSourceDMD.getIdentifier());
                }
                else {
                    cboValueSetMapping.valueProperty().set(inclusionSourceDMD);   
                }

                cboValueSetMapping.valueProperty().addListener(mappingChangeListener);
            }
        }
    };
    
    /**
     * Reloads the value-set fields from the selected mapping's source form; it does nothing while
     * the mapping combo is disabled, and a cleared mapping empties the field list.
     */
    private final ChangeListener<DataMappingDefinition> mappingChangeListener = new ChangeListener<DataMappingDefinition> () {
        public void handleMappingChange(ObservableValue<? extends DataMappingDefinition> observable, DataMappingDefinition oldValue, DataMappingDefinition newValue) {
            if (!cboValueSetMapping.isDisabled()) {
                if (newValue != null) {
                    try {
                        cboValueSetField.loadFields(dmd.getProject(), newValue.getSourceForm(), createSourceFieldFilter(), valueSetFieldToggleListener);
                    }
                    catch (Exception ex) {
                        Dialogs.showLoggedError(dmd, "Failed to load value set field list", ex.toString());
                    } 
                }
                else {
                    String  txt = cboValueSetField.getValue() == null ? null : cboValueSetField.getValue().toString();
                    cboValueSetField.setItems(null);
                } 
            } 
        }     
        
        @Override
        public void changed(ObservableValue arg0, DataMappingDefinition arg1, DataMappingDefinition arg2) {
            handleMappingChange(arg0, arg1, arg2);
        }    
    };
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Every value the form saves is watched, so any edit raises the dirty flag.
        cboValueSetMethod.valueProperty().addListener(dirtyListener);
        cboSourceField.valueProperty().addListener(dirtyListener);
        cboValueSetField.valueProperty().addListener(dirtyListener);
        cboValueSetMapping.valueProperty().addListener(dirtyListener);
        cboNullAction.valueProperty().addListener(dirtyListener);
        txtValueSetQuery.textProperty().addListener(dirtyListener);
        
        cboValueSetMethod.setItems(FXCollections.observableArrayList(inclusionMethods));
        cboNullAction.setItems(FXCollections.observableArrayList(nullActions));
        
        // The options panel stays disabled until a method other than Include All is chosen. The
        // form combo shows only for ad-hoc query and the mapping combo only for the migration
        // method. The query text and its label are enabled only for ad-hoc query.
        pnlDefinitionOptions.disableProperty().bind(cboValueSetMethod.valueProperty().isNull().or(cboValueSetMethod.valueProperty().isEqualTo(inclusionMethods[0])));
        cboValueSetForm.visibleProperty().bind(cboValueSetMethod.valueProperty().isEqualTo(inclusionMethods[ValueSetInclusionFilter.FilterType.ADHOC_QUERY.ordinal()]));
        cboValueSetMapping.visibleProperty().bind(cboValueSetMethod.valueProperty().isEqualTo(inclusionMethods[1]));
        txtValueSetQuery.disableProperty().bind(cboValueSetMethod.valueProperty().isNotEqualTo(inclusionMethods[2]));
        lblValueSetQuery.disableProperty().bind(txtValueSetQuery.disableProperty());
        // The query builder also needs a selected form, because it is opened against that form's
        // name.
        btnQueryBuider.disableProperty().bind(txtValueSetQuery.disableProperty().or(Bindings.isNull(cboValueSetForm.valueProperty())));
    }
    
    public void setStage(Stage stage) {
        this.stage = stage;    
    } 
    
    /**
     * Must be called before loadInclusionFilter and before the user changes the method, since the
     * listeners registered here and the load methods use dmd and project; detachListeners undoes
     * the form, mapping and mapping-list registrations.
     */
    public void attachDmd(DataMappingDefinition dmd) {
        this.dmd = dmd;
        project = dmd.getProject();
        inclusionFilter = dmd.getSourceInclusionFilter();
        
        cboValueSetMethod.valueProperty().addListener(methodChangeListener);
        cboValueSetForm.valueProperty().addListener(formChangeListener);
        cboValueSetMapping.valueProperty().addListener(mappingChangeListener);
        // This listener sits on the project-wide mapping list rather than on a control of this
        // form; detachListeners removes it again.
        project.getDefinition().getDmdList().addListener(mappingsChangeListener);
    }
    
    /**
     * The method is set first so that methodChangeListener clears and loads the dependent lists
     * before the stored values go in; in the other order, the stored values would be wiped.
     */
    public void loadInclusionFilter() {
        try {
            // Ordinal lookup into the display texts, so a stored type of ALL selects
            // inclusionMethods[0], "Include All".
            cboValueSetMethod.setValue(inclusionMethods[inclusionFilter.getType().ordinal()]);
            cboNullAction.setValue(nullActions[inclusionFilter.getNullAction().ordinal()]);
            
            // For Include All only the method and null action are shown; stored field values are
            // not put into the controls.
            if (inclusionFilter.getType() != ValueSetInclusionFilter.FilterType.ALL) {
                cboSourceField.setValue(project.getSourceCache().getField(dmd.getSourceForm(), inclusionFilter.getSourceField()));
                
                switch (inclusionFilter.getType()) {
                    case FROM_MIGRATION:
                        DataMappingDefinition valueSetDMD = inclusionFilter.getValueSetMapping();
                        
                        if (valueSetDMD != null) {
                            cboValueSetMapping.setValue(valueSetDMD);
                        }
                        else {
                            cboValueSetMapping.setValue(valueSetDMD);
                        }
                        
                        // When the mapping or its source form is unavailable, the stored field
                        // name is shown as plain editor text so that it still appears.
                        if (valueSetDMD == null || valueSetDMD.getSourceFormObject() == null) {
                            cboValueSetField.getEditor().setText(inclusionFilter.getValueSetSourceField());
                        }
                        else {
                            cboValueSetField.setValue(valueSetDMD.getSourceFormObject().getField(inclusionFilter.getValueSetSourceField()));
                        }
                        
                        cboValueSetForm.setValue(null);
                        txtValueSetQuery.setText(null);
                        break;
                        
                    case ADHOC_QUERY:
                        cboValueSetMapping.setValue(null);
                        
                        // A form that is missing from the source cache is shown by its stored name
                        // in the editor instead of as a selected object.
                        Form2   valueSetFormObj = project.getSourceCache().getForm(inclusionFilter.getValueSetForm());

                        if (valueSetFormObj != null) {
                            cboValueSetForm.setValue(project.getSourceCache().getForm(inclusionFilter.getValueSetForm()));
                        }
                        else {
                            cboValueSetForm.getEditor().setText(inclusionFilter.getValueSetForm());
                        }
                        
                        cboValueSetForm.setValue(project.getSourceCache().getForm(inclusionFilter.getValueSetForm()));
            
                        // A stored field name is shown as editor text when the form object is
                        // unknown, and otherwise is resolved to the form's field object.
                        if (inclusionFilter.getValueSetSourceField() != null) {
                            if (valueSetFormObj == null) {
                                cboValueSetField.getEditor().setText(inclusionFilter.getValueSetSourceField());
                            }
                            else {
                                cboValueSetField.setValue(valueSetFormObj.getField(inclusionFilter.getValueSetSourceField()));
                            }
                        }
                        
                        txtValueSetQuery.setText(inclusionFilter.getValueSetQuery());
                        break;
                }
            }
        }
        catch(Exception ex) {
            // Exceptions without a message are reported by their class name, so the dialog never
            // shows an empty detail.
            Dialogs.showError("Failed to Load Inclusion Filter Properties", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
        
        // Cleared after loading because each programmatic set above raised the flag through
        // dirtyListener; this also runs when loading failed.
        dirty.set(false);
    }
    
    /**
     * Writes into the filter that is passed in; for Include All only the type and null action
     * change, so earlier field, mapping, form and query values stay on the object.
     */
    public void writeInclusionFilter(ValueSetInclusionFilter inclusionFilter) {
        // Unmatched or null method text maps to ALL, and unmatched null-action text maps to
        // EXCLUDE_ENTRY.
        inclusionFilter.setType(parseInclusionMethod(cboValueSetMethod.getValue()));
        inclusionFilter.setNullAction(parseNullAction(cboNullAction.getValue()));
        
        if (inclusionFilter.getType() != ValueSetInclusionFilter.FilterType.ALL) {
            inclusionFilter.setSourceField(cboSourceField.getValue() == null ? null : cboSourceField.getValue().getName());
            inclusionFilter.setValueSetSourceField(cboValueSetField.getValue() == null ? null : cboValueSetField.getValue().getName());
            
            switch (inclusionFilter.getType()) {
                // The migration method clears the query and form, while ad-hoc clears the mapping,
                // so only the active method's value-set source is kept.
                case FROM_MIGRATION:
                    inclusionFilter.setValueSetQuery(null);
                    inclusionFilter.setValueSetForm(null);
                    inclusionFilter.setValueSetMapping(cboValueSetMapping.getValue());
                    inclusionFilter.setValueSetSourceField(cboValueSetField.getValue() == null ? null : cboValueSetField.getValue().getName());
                    break;
                    
                case ADHOC_QUERY:
                    inclusionFilter.setValueSetQuery(txtValueSetQuery.getText());
                    inclusionFilter.setValueSetMapping((DataMappingDefinition)null);
                    inclusionFilter.setValueSetForm(cboValueSetForm.getValue() == null ? null : cboValueSetForm.getValue().getName());
                    inclusionFilter.setValueSetSourceField(cboValueSetField.getValue() == null ? null : cboValueSetField.getValue().getName());
                    break;
            }
        }
    }
    
    /**
     * Writes into the attached filter and clears the dirty flag; the result is always true.
     */
    public boolean save() {
        writeInclusionFilter(inclusionFilter);
        
        dirty.set(false);
        
        return true;
    }
    
    /**
     * Loads the source fields only while the list is empty, from the definition's source form and
     * limited to string and integer types; unlike the value-set combo, it passes no toggle
     * listener.
     */
    private void loadSourceFields() {
        if (cboSourceField.getItems() == null || cboSourceField.getItems().isEmpty()) {
            try {
                cboSourceField.loadFields(dmd.getProject(), dmd.getSourceForm(), createSourceFieldFilter(), null);
            }
            catch (Exception ex) {
                Dialogs.showLoggedError(dmd, "Failed to load source field list", ex.toString());
            } 
        }
    }

    public ReadOnlyBooleanProperty dirtyProperty() {
        return dirty.getReadOnlyProperty();
    }
    
    /**
     * Maps display text back to a FilterType by position: "From Ad-hoc Query Set", at index 2,
     * returns values()[2], while null or unknown text returns ALL.
     */
    private ValueSetInclusionFilter.FilterType parseInclusionMethod(String inclusionMethodStr) {
        for (int i = 0 ; i < inclusionMethods.length ; i++) {
            if (inclusionMethods[i].equals(inclusionMethodStr)) {
                return ValueSetInclusionFilter.FilterType.values()[i];
            }
        }
        
        return ValueSetInclusionFilter.FilterType.ALL;
    }
    
    /**
     * Same positional lookup: index 0 returns values()[0], and null or unknown text returns
     * EXCLUDE_ENTRY.
     */
    private ValueSetInclusionFilter.NullValueAction parseNullAction(String nullActionStr) {
        for (int i = 0 ; i < nullActions.length ; i++) {
            if (nullActions[i].equals(nullActionStr)) {
                return ValueSetInclusionFilter.NullValueAction.values()[i];
            }
        }
        
        return ValueSetInclusionFilter.NullValueAction.EXCLUDE_ENTRY;
    }
    
    @FXML
    private void handleOpenQueryBuilder(ActionEvent event) {
        // Does nothing without a form, because the builder is opened for that form's name;
        // txtValueSetQuery is passed to the builder dialog.
        if (cboValueSetForm.getValue() != null) {
            try {
                DialogHelper.openQueryBuilderDialog(dmd, stage, cboValueSetForm.getValue().getName(), Expression.ExpressionType.SOURCE_FILTER, txtValueSetQuery, null, String.format("Build Inclusion Value Set Query [%s]", cboValueSetForm.getValue()));
            }
            catch(Exception ex) {
                Dialogs.showExceptionError(dmd.getProject(), "Unexpected Error", ex);
            }
        }
    }

    /**
     * Builds a new filter on each call that limits field lists to STRING and INTEGER types.
     */
    private FieldsComboBox.FieldListFilter createSourceFieldFilter() {
        Set<AssignmentExpression.DataType2>  includeTypes = new HashSet<>();
        
        includeTypes.add(AssignmentExpression.DataType2.STRING);
        includeTypes.add(AssignmentExpression.DataType2.INTEGER);
        
        return SourceFieldFilteredComboBox.createFilter(null, null, includeTypes, true);
    }

    /**
     * Compares the controls with the stored filter instead of using the dirty flag. The method and
     * null action are compared as display text. Field names are compared only when the stored type
     * is not ALL, the mapping only for a stored FROM_MIGRATION, and the query and form only for a
     * stored ADHOC_QUERY. An empty control against a null stored value counts as unchanged: an
     * empty source combo with stored source field null gives false for that clause.
     */
    public boolean hasChanges() {
        return 
                !inclusionMethods[inclusionFilter.getType().ordinal()].equals(cboValueSetMethod.getValue())
                ||
                (inclusionFilter.getType() != ValueSetInclusionFilter.FilterType.ALL
                 &&
                 (((cboSourceField.getValue() == null) ? inclusionFilter.getSourceField() != null : !Objects.equals(cboSourceField.getValue().getName(), inclusionFilter.getSourceField()))
                 ||
                 ((cboValueSetField.getValue() == null) ? inclusionFilter.getValueSetSourceField() != null : !Objects.equals(cboValueSetField.getValue().getName(), inclusionFilter.getValueSetSourceField()))
                )
                )
                ||
                !nullActions[inclusionFilter.getNullAction().ordinal()].equals(cboNullAction.getValue())
                ||
                (inclusionFilter.getType() == ValueSetInclusionFilter.FilterType.FROM_MIGRATION
                 &&
                 ((cboValueSetMapping.getValue() == null) ? inclusionFilter.getValueSetMapping() != null : !Objects.equals(cboValueSetMapping.getValue(), inclusionFilter.getValueSetMapping()))
                )
                ||
                (inclusionFilter.getType() == ValueSetInclusionFilter.FilterType.ADHOC_QUERY
                 &&
                 (((txtValueSetQuery.getText()== null) ? inclusionFilter.getValueSetQuery() != null : !Objects.equals(txtValueSetQuery.getText(), inclusionFilter.getValueSetQuery()))
                  ||
                  ((cboValueSetForm.getValue() == null) ? inclusionFilter.getValueSetForm() != null : !Objects.equals(cboValueSetForm.getValue().getName(), inclusionFilter.getValueSetForm()))
                 )
                );
    }
    
    /**
     * Any exception while removing is swallowed, so this can be called even when attachDmd never
     * set the project.
     */
    public void detachListeners() {
        try {
            cboValueSetMapping.valueProperty().removeListener(mappingChangeListener);
            project.getDefinition().getDmdList().removeListener(mappingsChangeListener);
            cboValueSetForm.valueProperty().removeListener(formChangeListener);
        }
        catch (Exception ex) {
        }
    }
}
