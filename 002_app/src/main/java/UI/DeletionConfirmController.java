/*
 * Shows a modal table of candidate rows so the user can tick which ones to delete, and reports
 * whether the deletion was confirmed. showDialog loads the FXML, gives the controller a new stage,
 * calls populate, shows the window and waits, then detaches the selection listener and returns
 * isConfirmed. setStage must run before populate, because populate sets the title on dialogStage.
 * Each ResultRow's selectedProperty holds the tick, which is separate from the table's row
 * selection. Row selection only decides which buttons are enabled and which rows the check and
 * uncheck buttons change. The caller's list is stored as is, so after the dialog returns the
 * caller reads the ticks from the rows it passed in.
 */
package UI;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import app.config.ResultRow;
import app.dialog.Dialogs;
import app.dialog2.DialogHelper;

/**
 * FXML Controller class
 *
 */
public class DeletionConfirmController implements Initializable {
    /**
     * Holds the rows on show; initialize binds the table's items to it, so setting a new list here
     * replaces the table content.
     */
    private final SimpleObjectProperty<ObservableList<ResultRow>> deletionCandidates = new SimpleObjectProperty<>();
    /**
     * The selection model's live selected-items list, captured in populate; it is null until
     * populate runs, so updateButtons and the check handlers depend on populate having been
     * called.
     */
    private ObservableList<ResultRow> selectedItems;
    /**
     * The listener instance is kept so the same object can be removed on a later populate or in
     * detachListener.
     */
    private ListChangeListener<ResultRow> selectionListener;
    /**
     * Becomes true only after the user answers yes to the final prompt in
     * handleDeleteCheckedAction; it stays false on cancel.
     */
    private boolean confirmed = false;
    private String formName;
    /**
     * Assigned by setStage; populate sets its title and the delete and cancel handlers close it.
     */
    Stage dialogStage;
    
    @FXML private Label lblInstruction;

    @FXML private TableView<ResultRow> tblDeletions;
    @FXML private TableColumn<ResultRow, Boolean> colDelete;
    @FXML private TableColumn<ResultRow, String> colID;
    @FXML private TableColumn<ResultRow, String> colField1;
    @FXML private TableColumn<ResultRow, String> colField2;
    @FXML private TableColumn<ResultRow, String> colField3;
    @FXML private TableColumn<ResultRow, String> colField4;
    @FXML private TableColumn<ResultRow, String> colField5;

    @FXML private Button btnCheckSelected;
    @FXML private Button btnUnCheckSelected;
    @FXML private Button btnSelectAll;
    @FXML private Button btnDeleteChecked;
    @FXML private Button btnCancel;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Because items is bound, the rows must be changed through deletionCandidates; setting the
        // table's items directly while bound throws.
        tblDeletions.itemsProperty().bind(deletionCandidates);
        // Multiple selection lets the check and uncheck buttons act on several highlighted rows at
        // once, and lets Select All highlight every row.
        tblDeletions.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        // Checkbox column
        colDelete.setCellFactory(new CheckBoxCellFactory());
        // Returning the row's own selectedProperty lets a check box cell read and write the tick
        // on the ResultRow itself, which countChecked and the caller then read.
        colDelete.setCellValueFactory(new Callback<CellDataFeatures<ResultRow, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(CellDataFeatures<ResultRow, Boolean> t) {
                return t.getValue().selectedProperty();
            }
        });
        
        // The ID and five field columns each show one string property of the row: idProperty, then
        // column1Property through column5Property in order.
        colID.setCellValueFactory(new Callback<CellDataFeatures<ResultRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<ResultRow, String> t) {
                return t.getValue().idProperty();
            }
        });

        colField1.setCellValueFactory(new Callback<CellDataFeatures<ResultRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<ResultRow, String> t) {
                return t.getValue().column1Property();
            }
        });

        colField2.setCellValueFactory(new Callback<CellDataFeatures<ResultRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<ResultRow, String> t) {
                return t.getValue().column2Property();
            }
        });

        colField3.setCellValueFactory(new Callback<CellDataFeatures<ResultRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<ResultRow, String> t) {
                return t.getValue().column3Property();
            }
        });

        colField4.setCellValueFactory(new Callback<CellDataFeatures<ResultRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<ResultRow, String> t) {
                return t.getValue().column4Property();
            }
        });

        colField5.setCellValueFactory(new Callback<CellDataFeatures<ResultRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<ResultRow, String> t) {
                return t.getValue().column5Property();
            }
        });
    }

    /**
     * Must be called before populate, since populate uses the stage for the title.
     */
    public void setStage(Stage stage) {
        this.dialogStage = stage;
    }

    /**
     * Column names fill the field columns in order, and names past the fifth are ignored. For
     * example, ["Name","Date"] shows "Name" in field 1 and "Date" in field 2, hides fields 3 to 5,
     * and uses the two-column width case.
     */
    public void populate(String form, List<String> columnNameList, ObservableList<ResultRow> deletionCandidateList) {
        deletionCandidates.setValue(deletionCandidateList);
        formName = form;
        dialogStage.setTitle(String.format("Confirm Record Deletions [%s]", form));
        // Taken after the items are set; the same list object is used for listener add/remove and
        // for button state.
        selectedItems = tblDeletions.getSelectionModel().getSelectedItems( );
        
        // Remove existing selection listener (may exist if multiple runs against
        // different forms)
        if (selectionListener != null)
            selectedItems.removeListener(selectionListener);
            
        // Set columns present
        colField1.visibleProperty().set(false);
        // All five field columns are hidden first, so columns shown by an earlier call stay hidden
        // when fewer names are passed.
        colField2.visibleProperty().set(false);
        colField3.visibleProperty().set(false);
        colField4.visibleProperty().set(false);
        colField5.visibleProperty().set(false);
        
        // Each index shows and titles one field column. The resize-policy toggle runs once per
        // name and leaves the table on the unconstrained policy.
        for (int i=0; i < columnNameList.size(); i++) {
            switch (i) {
                case 0:
                    colField1.setText(columnNameList.get(i));
                    colField1.visibleProperty().set(true);
                    break;
                case 1:
                    colField2.setText(columnNameList.get(i));
                    colField2.visibleProperty().set(true);
                    break;
                case 2:
                    colField3.setText(columnNameList.get(i));
                    colField3.visibleProperty().set(true);
                    break;
                case 3:
                    colField4.setText(columnNameList.get(i));
                    colField4.visibleProperty().set(true);
                    break;
                case 4:
                    colField5.setText(columnNameList.get(i));
                    colField5.visibleProperty().set(true);
                    break;
                default:
                    // Ignore others
            }
            
            // Force columns to resize and update the header/visual properties
            tblDeletions.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            tblDeletions.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        }
        
        // A fresh listener is made on each call. updateButtons runs once straight away so the
        // buttons match the state before any selection change arrives.
        selectionListener = createSelectionListener();
        updateButtons();
        selectedItems.addListener(selectionListener);
        
        // Set the visible column header widths as percentages
        // This assumes the list of columns passed matches the number of populated columns
        // in the result object, otherwise the % are out
        switch (columnNameList.size()) {
            // The arguments follow the table's column order: delete, ID, then fields 1 to 5. No
            // case matches more than five names, so a longer list makes no width call.
            case 0:
                // ID field
                DialogHelper.fitColumnWidths(tblDeletions,  50, 1.0, 0, 0, 0, 0, 0);
                break;
            case 1:
                DialogHelper.fitColumnWidths(tblDeletions,  50, 140, 100, 0, 0, 0, 0);
                break;
            case 2:
                DialogHelper.fitColumnWidths(tblDeletions,  50, 140, 0.5, 0.5, 0, 0, 0);
                break;
            case 3:
                DialogHelper.fitColumnWidths(tblDeletions,  50, 140, 0.33, 0.33, 0.34, 0, 0);
                break;
            case 4:
                DialogHelper.fitColumnWidths(tblDeletions,  50, 140, 0.25, 0.25, 0.25, 0.25, 0);
                break;
            case 5:
                DialogHelper.fitColumnWidths(tblDeletions,  50, 140, 0.2, 0.2, 0.2, 0.2, 0.2);
                break;
        }
    }
    
    /**
     * Select All Button Action Handler
     * @param event 
     */
    @FXML
    private void handleSelectAllAction(ActionEvent event) {
        // Selecting every row fires the selection listener. Selected size then equals candidate
        // count, so updateButtons disables Select All.
        tblDeletions.getSelectionModel().selectAll();
    }
    
    /**
     * Check Selected Button Action Handler
     * @param event 
     */
    @FXML
    private void handleCheckSelectedAction(ActionEvent event) {
        // Only highlighted rows are ticked; ticks on other rows are left unchanged.
        for(ResultRow dc : selectedItems)
            dc.selectedProperty().setValue(Boolean.TRUE);
        updateButtons();
    }
    
    /**
     * Uncheck Selected Button Action Handler
     * @param event 
     */
    @FXML
    private void handleUnCheckSelectedAction(ActionEvent event) {
        // Mirrors the check handler: only highlighted rows are cleared.
        for(ResultRow dc : selectedItems)
            dc.selectedProperty().setValue(Boolean.FALSE);
        updateButtons();
    }
    
    /**
     * Delete Button Action Handler
     * @param event 
     */
    @FXML
    private void handleDeleteCheckedAction(ActionEvent event) {
        // Counts ticks over every candidate row, not just the highlighted ones.
        int checkCount = countChecked();
       
        // With nothing ticked, an error is shown and the dialog stays open.
        if (checkCount == 0) {
            Dialogs.showError("No Records Selected", "You must select at least one entry for deletion.\nIf you do not want to delete any records, use the 'Cancel Deletion' button.");
        }
        else {
            // A result of 1 is treated as yes. The count picks the plural, e.g. 1 gives "1 record"
            // and 3 gives "3 records". Answering no keeps the dialog open with confirmed still
            // false.
            if (Dialogs.showYesNo(String.format("Confirm Target Record Deletion [%s]", formName), 
                    String.format("You are about to delete %d record%s from '%s'.\n" +
                            "WARNING: DELETIONS CANNOT BE UNDONE ONCE COMPLETED.\n\nDo you want to continue with the deletion?", 
                            checkCount, checkCount == 1 ? "" : "s", formName)) == 1) {
                confirmed = true;
                dialogStage.close();
            }
        }
    }
    
    /**
     * Cancel Button Action Handler
     * @param event 
     */
    @FXML
    private void handleCancelAction(ActionEvent event) {
        // On yes the window closes with confirmed left false, so showDialog returns false. On no
        // the dialog stays open.
        if (Dialogs.showYesNo(String.format("Confirm Cancellation of Deletion [%s]", formName), 
                String.format("Confirm that you do NOT want to delete any records from '%s'.", formName)) == 1) {
            dialogStage.close();
        }
    }
    
    /**
     * Builds a plain CheckBoxTableCell for each cell of the delete column; the cell shows the
     * value from colDelete's cell value factory, the row's selectedProperty.
     */
    public class CheckBoxCellFactory implements Callback<TableColumn<ResultRow, Boolean>, TableCell<ResultRow, Boolean>> {
        @Override
        public TableCell<ResultRow, Boolean> call(TableColumn<ResultRow, Boolean> param) {
            CheckBoxTableCell<ResultRow, Boolean> checkBoxCell = new CheckBoxTableCell<>();
            return checkBoxCell;
        }
    }

    /**
     * Listener to monitor any changes to the selection
     *
     * @return
     */
    private ListChangeListener<ResultRow> createSelectionListener() {
        // Any change to the row selection refreshes the enabled state of the buttons.
        return new ListChangeListener<ResultRow>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends ResultRow> change) {
                updateButtons();
            }
        };
    }

    /**
     * The null checks cover the case where populate never ran, so nothing was attached.
     */
    public void detachListener() {
        if (selectionListener != null && selectedItems != null)
            selectedItems.removeListener(selectionListener);
    }
    
    /**
     * For example, rows ticked true, false and true give 2.
     */
    private int countChecked() {
        int count = 0;
        
        for(ResultRow candidate : deletionCandidates.getValue()) {
            if (candidate.selectedProperty().getValue())
                count++;
        }
        return count;
    }
    
    public boolean isConfirmed() {
        return confirmed;
    }
    
    public ObservableList<ResultRow> getDeletionCandidates() {
        return deletionCandidates.getValue();
    }
    
    /**
     * With 4 candidates and none highlighted, Check and Uncheck are disabled and Select All is
     * enabled. With all 4 highlighted, Select All is disabled.
     */
    private void updateButtons() {
        btnCheckSelected.setDisable(selectedItems.size() == 0);
        btnUnCheckSelected.setDisable(selectedItems.size() == 0);
        btnSelectAll.setDisable(selectedItems.size() == deletionCandidates.getValue().size());
    }
    
    /**
     * Dialog method to show the Confirm Deletion dialog and return the confirmation.
     * 
     * @return
     * @throws Exception 
     */
    public static boolean showDialog(Stage parentStage, String form, List<String> columnNameList, ObservableList<ResultRow> candidateList) throws Exception {
        // Blocks until the window closes and returns true only if the user confirmed the deletion.
        // An IOException while loading is rethrown as a plain Exception with the cause attached.
        try {
            // Create the main dialog assets
            FXMLLoader loader = new FXMLLoader(newController().getClass().getResource("/UI/ExecutionDeletionReport.fxml"));
            Stage newStage = new Stage();
            newStage.initStyle(StageStyle.UTILITY);
            
            // The loader builds the controller used from here on and runs initialize; the instance
            // from newController only supplies a class for looking up the resource.
            Parent root = (Parent)loader.load();
            DeletionConfirmController controller = (DeletionConfirmController)loader.getController();
            loader.setController(controller);
            // The stage is handed over before populate, which sets the title on it.
            controller.setStage(newStage);
            
            Scene scene = new Scene(root);
            newStage.setScene(scene);

            controller.populate(form, columnNameList, candidateList);

            // Set standard style
            newStage.initModality(Modality.WINDOW_MODAL);
            // Consuming the close request makes the window's close button do nothing, so only the
            // Delete and Cancel handlers can close the dialog.
            newStage.setOnCloseRequest(new EventHandler() {
                @Override
                public void handle(Event event) {
                    event.consume();
                }
            });

            newStage.initOwner(parentStage);
            // Blocks until one of the handlers closes the stage; the listener is detached after
            // that.
            newStage.showAndWait();

            controller.detachListener();
            return controller.isConfirmed();
        } catch (IOException ex) {
            throw new Exception(String.format("Confirm Deletions Dialog failed to open. %n%s", ex.getMessage()), ex);
        }
    }
    
    /**
     * Creates a controller used only for its class in the resource lookup.
     */
    private static DeletionConfirmController newController() {
        return new DeletionConfirmController();
    }
}
