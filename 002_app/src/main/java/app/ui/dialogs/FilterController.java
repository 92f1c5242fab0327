/*
 * Edits four filter rules, keyed Server, Type, Location and Value, in a dialog and keeps the
 * result in a map that the caller reads back with getFilters. setFilters copies the given rules,
 * or defaults for missing keys, into the controls and the map. Apply rebuilds all four rules from
 * the controls and closes the stage; Clear resets every rule to its default; Close leaves the map
 * as it was. Bindings set in initialize enable each rule's operator and text only while its
 * checkbox is ticked.
 */
package app.ui.dialogs;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import app.dialog.Dialogs;
import app.migration.diff.FilterRule;

public class FilterController implements Initializable {
    
    private Stage stage = null;
    
    /**
     * getFilters returns this same live map, so the caller sees the changes made by the Apply and
     * Clear handlers.
     */
    private final Map<String, FilterRule> filterMap = new HashMap<>();
    
    public DifferenceReportController owner;
    
    @FXML
    private ComboBox<String> cboTypeOperator;

    @FXML
    private TextField txtTypeFilter;
    
    @FXML
    private ComboBox<String> cboLocationOperator;

    @FXML
    private TextField txtLocationFilter;
    
    @FXML
    private ComboBox<String> cboValueOperator;

    @FXML
    private TextField txtValueFilter;
    
    @FXML
    private CheckBox chkType;

    @FXML
    private CheckBox chkLocation;
    
    @FXML
    private CheckBox chkValue;
    
    @FXML
    private CheckBox chkServer;

    @FXML
    private RadioButton optSource;
    
    @FXML
    private RadioButton optTarget;
    
    @FXML
    private Button btnApply;
    
    @FXML
    private Button btnClear;
    
    @FXML
    private Button btnClose;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The source and target choice only applies while the server filter is ticked.
        optSource.disableProperty().bind(Bindings.not(chkServer.selectedProperty()));
        optTarget.disableProperty().bind(Bindings.not(chkServer.selectedProperty()));
        
        cboTypeOperator.disableProperty().bind(Bindings.not(chkType.selectedProperty()));
        cboLocationOperator.disableProperty().bind(Bindings.not(chkLocation.selectedProperty()));
        cboValueOperator.disableProperty().bind(Bindings.not(chkValue.selectedProperty()));
        
        // Each text field follows its combo box, so both controls of a rule are enabled together.
        txtTypeFilter.disableProperty().bind(cboTypeOperator.disableProperty());
        txtLocationFilter.disableProperty().bind(cboLocationOperator.disableProperty());
        txtValueFilter.disableProperty().bind(cboValueOperator.disableProperty());
        
        // Apply and Clear are enabled only while at least one of the four checkboxes is ticked.
        btnApply.disableProperty().bind(Bindings.not(chkServer.selectedProperty()
                .or(chkType.selectedProperty())
                .or(chkLocation.selectedProperty())
                .or(chkValue.selectedProperty())));
        btnClear.disableProperty().bind(btnApply.disableProperty());
    }
    
    public void setStage(Stage s) {
        this.stage = s;
    }
    
    public void setFilters(Map<String, FilterRule> filters) throws Exception {        
        filterMap.clear();
        
        cboTypeOperator.setItems(FXCollections.observableArrayList(FilterRule.OPERATORS));
        // All three operator combo boxes share one item list.
        cboLocationOperator.setItems(cboTypeOperator.getItems());
        cboValueOperator.setItems(cboTypeOperator.getItems());
        
        FilterRule filter = filters.get("Server");
        if (filter == null) {
            filter = new FilterRule("Server");
        }        
        chkServer.setSelected(filter.enabled);
        // Any server value other than SOURCE selects the target option.
        if (filter.filterValue.equals("SOURCE")) {
            optSource.setSelected(true);
        } else {
            optTarget.setSelected(true);
        }
        filterMap.put(filter.type, filter);
        
        filter = filters.get("Type");
        if (filter == null) {
            filter = new FilterRule("Type");
        }
        chkType.setSelected(filter.enabled);
        cboTypeOperator.setValue(filter.operation);
        txtTypeFilter.setText(filter.filterValue);
        filterMap.put(filter.type, filter);
        
        filter = filters.get("Location");
        if (filter == null) {
            filter = new FilterRule("Location");
        }
        chkLocation.setSelected(filter.enabled);
        cboLocationOperator.setValue(filter.operation);
        txtLocationFilter.setText(filter.filterValue);
        filterMap.put(filter.type, filter);
        
        filter = filters.get("Value");
        if (filter == null) {
            filter = new FilterRule("Value");
        }
        chkValue.setSelected(filter.enabled);
        cboValueOperator.setValue(filter.operation);
        txtValueFilter.setText(filter.filterValue);
        filterMap.put(filter.type, filter);
    }
    
    @FXML
    private void handleApplyAction(ActionEvent event) {
        try {
            // The server rule always uses the is operator, and the radio choice becomes SOURCE or
            // TARGET.
            filterMap.put("Server", new FilterRule("Server", "is", optSource.isSelected() ? "SOURCE" : "TARGET", chkServer.isSelected()));
            filterMap.put("Type", new FilterRule("Type", cboTypeOperator.getValue(), txtTypeFilter.getText(), chkType.isSelected()));
            filterMap.put("Location", new FilterRule("Location", cboLocationOperator.getValue(), txtLocationFilter.getText(), chkLocation.isSelected()));
            filterMap.put("Value", new FilterRule("Value", cboValueOperator.getValue(), txtValueFilter.getText(), chkValue.isSelected()));
            
            // If building a rule throws, the error is shown and the stage stays open, and any
            // rules put before the failure are already in the map.
            stage.close();
        } catch (Exception ex) {
            Dialogs.showError("Invalid Filter Settings", ex.getMessage());
        }
    }

    @FXML
    private void handleClearAction(ActionEvent event) {
        filterMap.clear();
        try {
            // With the map already emptied, setFilters falls back to a default rule for each key,
            // which resets both the controls and the map.
            setFilters(filterMap);
        } catch (Exception ex) {
            Dialogs.showError("Failed to Clear Filters", ex.getMessage());
        }
        stage.close();
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        // Closes without reading the controls, so edits made since setFilters are not stored.
        stage.close();
    }
    
    public Map<String, FilterRule> getFilters() {
        return this.filterMap;
    }    

}
