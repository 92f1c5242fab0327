/*
 * Shows a list of DiffResult rows in a small undecorated popup built from an FXML layout. One
 * controller and stage are created lazily on the first getInstance call and reused afterwards, so
 * every call to show refills the same table. initialize, which the FXML loader runs, binds the
 * four columns to each row's properties. populate then sets the rows, the title and a table height
 * fitted to the row count, and the stage hides itself whenever it loses focus.
 */
package app.ui.dialogs;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import app.field.FormField;
import app.migration.diff.DiffResult;

public class DifferencesPopup implements Initializable {
    
    /**
     * Holds the single controller created by getInstance; it is null until the first call.
     */
    private static DifferencesPopup instance = null;

    private Stage stage;
    
    @FXML
    private Label lblTitle;
    
    @FXML
    private TableView<DiffResult> tblDifference;
    
    @FXML
    private TableColumn<DiffResult, FormField> colField;
    
    @FXML
    private TableColumn<DiffResult, String> colType;

    @FXML
    private TableColumn<DiffResult, String> colSource;

    @FXML
    private TableColumn<DiffResult, String> colTarget;
    
    public static DifferencesPopup getInstance() throws Exception {
        if (instance == null) {
            FXMLLoader loader = new FXMLLoader(DifferencesPopup.class.getResource("/UI/reports/difference/DifferencesPopup.fxml"));
            
            Stage stage = new Stage();
            stage.initStyle(StageStyle.UNDECORATED);
            
            // Loading runs initialize before getController returns, so the controller already has
            // its columns bound.
            Parent root = loader.load();
            DifferencesPopup dlgController = loader.getController();
            
            Scene scene = new Scene(root);
            stage.setScene(scene);
            // Modality can only be set before a stage is first shown, so it is set here during
            // creation.
            stage.initModality(Modality.WINDOW_MODAL);
            
            dlgController.setStage(stage);           
            
            instance = dlgController;
        }
        
        return instance;
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each factory returns the row's own observable value, so a cell updates when that value
        // changes.
        colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DiffResult, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DiffResult, String> t) {
                return t.getValue().getType();
            }
        });
        
        colSource.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DiffResult, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DiffResult, String> t) {
                return t.getValue().getSourceValue();
            }
        });
        
        colTarget.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DiffResult, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DiffResult, String> t) {
                return t.getValue().getTargetValue();
            }
        });

        colField.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DiffResult, FormField>, ObservableValue<FormField>>() {
            @Override
            public ObservableValue<FormField> call(TableColumn.CellDataFeatures<DiffResult, FormField> t) {
                return t.getValue().fieldProperty();
            }
        });
    }    
    
    /**
     * Reuses the shared stage: the new rows replace those from any earlier call before the popup
     * is shown.
     */
    public static void show(String title, ObservableList<DiffResult> differences) throws Exception {
        DifferencesPopup dlgController = getInstance();
        dlgController.populate(title, differences);
        dlgController.stage.show();
    }
    
    private void setStage(Stage s) {
        this.stage = s;
        // The popup hides itself as soon as it loses focus
        stage.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean isNowFocused) -> {
            if (!isNowFocused) {
                stage.hide();
            }
        });
    }
    
    private void populate(String title, ObservableList<DiffResult> results) {
        tblDifference.setItems(results);
        lblTitle.setText(title);
        // Size the table for between 2 and 10 rows
        tblDifference.setPrefHeight(30 + (results.size() < 2 ? 2 : results.size() > 10 ? 10 : results.size()) * 24);
        // Resizes the window to fit the table's new preferred height.
        stage.sizeToScene();
    }
 
}
