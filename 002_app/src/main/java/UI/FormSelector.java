/*
 * JavaFX controller for a dialog that lets the user pick one form, or several, from a table that
 * can be filtered by name, type and mapping status. The caller wires it up in order: setContext
 * (header and name column text come from the source), then optionally setMappedNames,
 * setFormFilter and setMultiSelect, then setUpTable, which fills the combo boxes and runs the
 * first query. Every filter change goes through applyFilter, which replaces the table items with
 * the result of formSource.findFormList. Confirming stores the choice and closes the stage, so the
 * caller reads getSelectedForm or getSelectedForms after the window closes.
 */
package UI;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import app.dialog.Dialogs;
import app.dialog2.DialogHelper;
import app.field.Form2;
import app.field.FormCache;
import app.mapping.Project2;

public class FormSelector implements Initializable {

    /**
     * Used as the include set for "Mapped" and as the exclude set for "Unmapped"; with no status
     * chosen it is not passed to the query at all.
     */
    private Set<String> mappedNames; // names used by the mapping status filter

    private FormCache formSource;

    private Stage stage;
    private Form2 selectedForm;
    /**
     * Final and reused across confirmations; it is cleared and refilled only when the table is in
     * multiple selection mode, and getSelectedForms hands out this same list.
     */
    private final List<Form2> selectedForms = new ArrayList<>();
    /**
     * Must be set before setUpTable for the first query to use it; later changes only take effect
     * on the next applyFilter.
     */
    private Form2.FieldFilter formFilter = null; // extra filter passed to the form query

    /**
     * Only used as the owner of the exception dialog shown when the query fails.
     */
    private Project2 context;

    @FXML
    private ComboBox<String> cboFormTypeFilter;
    @FXML
    private Button btnApplyFilter;
    @FXML
    private TextField txtFormNameFilter;
    @FXML
    private ComboBox<String> cboMappingStatusFilter;
    @FXML
    private Button btnClearFilter;
    @FXML
    private Label lblHeaderText;
    @FXML
    private TableView<Form2> tblForms;
    @FXML
    private TableColumn<Form2, String> colName;
    @FXML
    private TableColumn<Form2, String> colType;
    @FXML
    private TableColumn<Form2, String> colProperties;
    @FXML
    private Button btnSelect;
    @FXML
    private Button btnSelectAll;
    @FXML
    private Button btnCancel;
    @FXML
    private Label lblNameFilter;
    @FXML
    private Label lblTypeFilter;
    @FXML
    private Label lblMappingStatusFilter;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Select stays disabled while nothing is selected, and Select All is shown only in
        // multiple mode, so setMultiSelect needs no extra code to toggle it.
        btnSelect.disableProperty().bind(tblForms.getSelectionModel().selectedItemProperty().isNull());
        btnSelectAll.visibleProperty().bind(tblForms.getSelectionModel().selectionModeProperty().isEqualTo(SelectionMode.MULTIPLE));
        tblForms.setRowFactory(new Callback<TableView<Form2>, TableRow<Form2>>() {

            @Override
            public TableRow<Form2> call(TableView<Form2> list) {

                return new TableRow<Form2>() {

                    @Override
                    public void updateItem(Form2 item, boolean empty) {
                        super.updateItem(item, empty);

                        // Rows are recycled, so an emptied row must drop its tooltip or it would
                        // keep showing the previous form's description.
                        if (item == null) {
                            setTooltip(null);
                        } else {
                            Tooltip tooltip = new Tooltip(); // add a tooltip
                            tooltip.setText(this.getItem().describe());
                            setTooltip(tooltip);
                        }
                    }
                };
            }
        });
    }

    @FXML
    private void handleApplyFilterEvent(ActionEvent event) {
        // Dropping the items first means a failed query leaves an empty table instead of the old
        // results.
        tblForms.setItems(null);
        applyFilter();
    }

    @FXML
    private void handleClearFilterEvent(ActionEvent event) {
        tblForms.setItems(null);
        // All three filters are reset before the query, so the table shows every form the source
        // returns with only formFilter applied.
        txtFormNameFilter.setText(null);
        cboMappingStatusFilter.setValue(null);
        cboFormTypeFilter.setValue(null);
        applyFilter();
    }

    @FXML
    private void handleFilterKeyPressEvent(KeyEvent event) {
        // Unlike the Apply button, Enter does not null the items first, so a failed query keeps
        // the previous list visible.
        if (event.getCode() == KeyCode.ENTER) {
            applyFilter();
        }

        if (event.getCode() == KeyCode.ESCAPE) {
            handleClearFilterEvent(null);
        }

        // Ctrl+Tab jumps from the filter fields to the table; the selection handler does the
        // reverse.
        if (event.getCode() == KeyCode.TAB && event.isControlDown()) {
            tblForms.requestFocus();
        }
    }

    @FXML
    private void handleSelectionKeyPressEvent(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // The Select button is disabled with no selection, but Enter and double click still
            // reach confirmSelection, which shows the error dialog in that case.
            confirmSelection();
        }

        if (event.getCode() == KeyCode.ESCAPE) {
            handleCancelEvent(null);
        }

        if (event.getCode() == KeyCode.TAB && event.isControlDown()) {
            txtFormNameFilter.requestFocus();
        }
    }

    @FXML
    private void handleSelectEvent(ActionEvent event) {
        confirmSelection();
    }

    @FXML
    private void handleSelectAllEvent(ActionEvent event) {
        // selects all items in multi select mode
        tblForms.getSelectionModel().selectAll();
    }

    @FXML
    public void handleItemClickEvent(MouseEvent mouseEvent) {
        if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
            if (mouseEvent.getClickCount() == 2) {
                confirmSelection();
            }
        }
    }

    @FXML
    private void handleCancelEvent(ActionEvent event) {
        // Only the single result is reset; selectedForms is left as it is.
        selectedForm = null;
        stage.close();
    }

    public void setUpTable() {

        // add values to the Mapping Filter ComboBox
        cboMappingStatusFilter.getItems().add("Mapped");
        cboMappingStatusFilter.getItems().add("Unmapped");
        // The null entry lets the user choose no mapping filter.
        cboMappingStatusFilter.getItems().add(null);

        // type label and column follow the enabled state of the type filter
        lblTypeFilter.disableProperty().bind(cboFormTypeFilter.disableProperty());
        // The type column is hidden whenever the type combo is disabled, which happens when the
        // source reports no form types.
        colType.visibleProperty().bind(Bindings.not(cboFormTypeFilter.disableProperty()));

        // set up Form Type ComboBox to use the Form Type of the Session
        if (formSource != null) {
            cboFormTypeFilter.setItems(formSource.getFormTypes());
            // An empty type list disables the filter; otherwise a null entry is appended as the
            // "no type filter" choice. Without a source, the combo keeps whatever items it already
            // had.
            if (cboFormTypeFilter.getItems().size() == 0) {
                cboFormTypeFilter.setDisable(true);
            } else {
                cboFormTypeFilter.getItems().add(null); // adding null value for none filter
            }
        }

        // Bind the form Properties to the respective table columns.
        colName.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Form2, String>, ObservableValue<String>>() {

                    @Override
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<Form2, String> t) {
                        return t.getValue().displayProperty();
                    }
                });

        colType.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Form2, String>, ObservableValue<String>>() {

                    @Override
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<Form2, String> t) {
                        return t.getValue().typeProperty();
                    }
                });

        colProperties.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Form2, String>, ObservableValue<String>>() {

                    @Override
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<Form2, String> t) {
                        return t.getValue().detailProperty();
                    }
                });

        // Fractions of the table width for name, type and properties; they add up to 1.0.
        DialogHelper.fitColumnWidths(tblForms, 0.40, 0.15, 0.45);

        // Runs after the cell value factories are set, so the first rows render with their values.
        applyFilter(); // populate table

        colName.setSortType(TableColumn.SortType.ASCENDING); // default sort column
        colName.setSortable(true); // set column sorting
    }

    /**
     * Helper method to update the UI with the Session information
     *
     * @param context the owner passed to error dialogs
     * @param source the form source used to query and label forms
     */
    public void setContext(Project2 context, FormCache source) {
        formSource = source;
        this.context = context;

        // The header text is treated as a template and resolved through the source, the same way
        // the "[#Form#]" messages below are.
        lblHeaderText.setText(formSource.resolveSource(lblHeaderText.getText()));
        colName.setText(formSource.getServer().getDisplayName());
    }

    public void setMappedNames(Set<String> names) {
        mappedNames = names;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Toggle the selection mode between single or multiple
     *
     * @param multiSelectEnabled enable multi select if true
     */
    public void setMultiSelect(boolean multiSelectEnabled) {
        if (multiSelectEnabled) {
            tblForms.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            btnSelect.setText("OK");
        } else {
            tblForms.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            btnSelect.setText("Select");
        }
    }

    /**
     *
     * @return the selected form. Will return null if canceled selection
     */
    public Form2 getSelectedForm() {
        // Null when the dialog was cancelled or closed without confirming.
        if (selectedForm != null) {
            return selectedForm;
        } else {
            return null;
        }
    }

    /**
     *
     * @return the list of forms selected in multi select mode
     */
    public List<Form2> getSelectedForms() {
        return selectedForms;
    }

    private void applyFilter() {

        // Clearing first keeps Select disabled until the user picks from the new result.
        tblForms.getSelectionModel().clearSelection();

        // if the current value no longer in List reset to null
        if (cboFormTypeFilter.getItems().contains(cboFormTypeFilter.getValue()) == false) {
            cboFormTypeFilter.setValue(null);
        }

        // if the current value no longer in List reset to null
        if (cboMappingStatusFilter.getItems().contains(cboMappingStatusFilter.getValue()) == false) {
            cboMappingStatusFilter.setValue(null);
        }

        if (formSource != null) {
            try {
                // condition formSource Query parameters
                Set<String> includeSet = null;
                Set<String> excludeSet = null;
                // Example: "Mapped" gives includeSet = mappedNames and excludeSet = null,
                // "Unmapped" gives the reverse, and no choice leaves both null; the third query
                // argument is always null here.
                if (cboMappingStatusFilter.valueProperty().getValue() != null) {
                    // include or exclude the mapped names depending on the mapping status filter
                    if (cboMappingStatusFilter.valueProperty().getValue().equals("Mapped")) {
                        includeSet = mappedNames;
                    }
                    if (cboMappingStatusFilter.valueProperty().getValue().equals("Unmapped")) {
                        excludeSet = mappedNames;
                    }
                }

                tblForms.setItems(formSource.findFormList(txtFormNameFilter.getText(), cboFormTypeFilter.getValue(), null, excludeSet, includeSet, formFilter));

            } catch (Exception ex) {
                // Any failure is reported in a dialog owned by context, and the dialog stays open
                // so the user can adjust the filters.
                Dialogs.getInstance().showExceptionError(context, formSource.resolveSource("Failed to Populate [#Form#] List"), ex);
            }
        }
    }

    private void confirmSelection() {
        if (tblForms.getSelectionModel().getSelectedItem() == null) {
            Dialogs.showError(formSource.resolveSource("No [#Form#] Selected"), "Select from the list");
        } else {
            // In multiple mode this is the most recently selected row, so getSelectedForm still
            // returns one of the chosen forms.
            selectedForm = tblForms.getSelectionModel().getSelectedItem();

            if (tblForms.getSelectionModel().getSelectionMode() == SelectionMode.MULTIPLE) {
                selectedForms.clear();
                // Copied into the controller's own list so the result stays readable after the
                // stage closes and the selection model changes.
                for (Form2 item : tblForms.getSelectionModel().getSelectedItems()) {
                    selectedForms.add(item);
                }
            }

            stage.close();
        }
    }

    /**
     * Set formFilter passed to the form query.
     *
     * @param filter a FieldFilter used to filter forms
     */
    public void setFormFilter(Form2.FieldFilter filter) {
        // Stored only; it is read on the next applyFilter call.
        formFilter = filter;
    }
}
