/*
 * Controls the mappings list view: a table of data mapping definitions with buttons to add, open,
 * delete, reorder and re-identify them. FXML injection and initialize install the row factory and
 * the tooltip cell factories for the form columns. setProject must come next, because it binds the
 * table to the project's mapping list, wires the remaining columns and maps the column headings.
 * Actions read the table selection and then either change the project definition directly or hand
 * off to the ProjectWindowController given through setMappingDialogs, which must be set before any
 * mapping is opened or created.
 */
package UI;

import Controls.EditingCheckbox;
import app.dialog.Dialogs;
import app.mapping.DataMappingDefinition;
import app.mapping.Project2;
import app.mapping.StatusEntity;
import app.ui.dialogs.DifferencesPopup;
import app.dialog2.DialogHelper;
import app.dialog2.StatusIcons;

import java.io.IOException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class DmdListController
    implements Observer,
               Initializable
{
    private final Image differenceImage = new Image(getClass().getResourceAsStream("/resources/images/Difference.png"));
    private Project2 project;
    /**
     * Shared by every controller instance and built lazily by getContextMenu.
     */
    private static ContextMenu contextMenu;
    /**
     * Opens the mapping, new-mapping and identifier dialogs; stays null until setMappingDialogs is
     * called.
     */
    private ProjectWindowController mappingDialogs;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs after FXML injection but before setProject, so only setup that needs no project
        // happens here; the form columns get their cell factories now and their value factories
        // later in configureColumns.
        configureRows(dmdTable);
        applyTargetFormTooltip(colTargetForm);
        applySourceFormTooltip(colSourceForm);
    }

    /**
     * The tooltip text is set at construction and read again from the mapping each time the
     * tooltip is shown, so later changes to the target form info appear without rebuilding the
     * tooltip.
     */
    private class TargetFormTooltip
        extends Tooltip
    {
        private DataMappingDefinition dmd;

        public TargetFormTooltip(DataMappingDefinition dmd)
        {
            this.dmd = dmd;
            // Clearing before adding leaves exactly one style class, "tooltip", in the list.
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            setText(this.dmd.getTargetFormInfo());
            setOnShown(new EventHandler() {
                            @Override
                            public void handle(Event e)
                            {
                                setText(TargetFormTooltip.this.dmd.getTargetFormInfo());
                            }
                       });
        }
    }

    /**
     * Follows the same pattern as TargetFormTooltip, but reads the source form info instead.
     */
    private class SourceFormTooltip
        extends Tooltip
    {
        private DataMappingDefinition dmd;

        public SourceFormTooltip(DataMappingDefinition dmd)
        {
            this.dmd = dmd;
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            setText(this.dmd.getSourceFormInfo());
            setOnShown(new EventHandler() {
                            @Override
                            public void handle(Event e) {
                                setText(SourceFormTooltip.this.dmd.getSourceFormInfo());
                            }
                       });
        }
    }

    /**
     * Opens the mapping in a double-clicked cell; the exact-class comparison means a subclass of
     * DataMappingDefinition held in a cell is not opened.
     */
    private void handleCellDoubleClick(MouseEvent event)
    {
        if (event.getClickCount() == 2) {
            TableCell c = (TableCell)event.getSource();
            if (c != null && c.getItem().getClass() == DataMappingDefinition.class)
                openMapping((DataMappingDefinition)c.getItem());
        }
    }

    @FXML
    private void handleMoveUpActionEvent(ActionEvent event)
    {
        DataMappingDefinition objSelected = dmdTable.getSelectionModel().getSelectedItem();
        if (objSelected != null) {
            project.getDefinition().moveDmdUp(objSelected);
            // Reselecting after the move keeps the same mapping selected at its new position, so
            // repeated presses keep moving that one mapping.
            dmdTable.getSelectionModel().select(objSelected);
        }
    }

    @FXML
    private void handleMoveDownActionEvent(ActionEvent event)
    {
        DataMappingDefinition objSelected = dmdTable.getSelectionModel().getSelectedItem();
        if (objSelected != null) {
            project.getDefinition().moveDmdDown(objSelected);
            dmdTable.getSelectionModel().select(objSelected);
        }
    }

    @FXML
    private void handleDeleteDMDEvent(ActionEvent event)
    {
        DataMappingDefinition selectedDMD = dmdTable.getSelectionModel().getSelectedItem();
        if (selectedDMD != null) {
            // Only a dialog result of 1 goes on to delete; any other result leaves the mapping
            // untouched.
            if (Dialogs.showOkCancel(String.format("Confirm Delete of mapping for %s", selectedDMD.getTargetDisplayName()),
                                     project.mapTargetName(String.format("Any [#Field#] mappings or other information stored will also be removed." +
                                                          "%nDo you still want to delete the Mapping for \'%s\'",
                                                          selectedDMD.getTargetDisplayName())))
                == 1)
            {
                project.getDefinition().removeDmd(selectedDMD);
                // After removal, the detached mapping object still carries DELETED status for any
                // code that keeps a reference to it.
                selectedDMD.statusProperty().set(StatusEntity.EntityStatus.DELETED);
            }
        }
    }

    @FXML
    private void handleNewDMDAction(ActionEvent event)
    {
        // Without a project there is nothing to add a mapping to, so the button does nothing until
        // setProject has run.
        if (project == null)
            return;
        mappingDialogs.showNewMappingDialog(project);
    }

    @FXML
    private void handleViewDMDAction(ActionEvent event)
    {
        DataMappingDefinition selectedDMD = dmdTable.getSelectionModel().getSelectedItem();
        if (selectedDMD != null)
            openMapping(selectedDMD);
    }

    @FXML
    private void handleChangeIdentifierAction(ActionEvent event)
    {
        DataMappingDefinition selectedDMD = dmdTable.getSelectionModel().getSelectedItem();
        if (selectedDMD != null)
            changeIdentifier(selectedDMD);
    }

    /**
     * Called from setProject because the items come from project.getDefinition(). Each value
     * factory returns the mapping's own property, so cells refresh whenever that property changes.
     */
    private void configureColumns()
    {
        colOrder.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, Integer>, ObservableValue<Integer>>() {
            @Override
            public ObservableValue<Integer> call(TableColumn.CellDataFeatures<DataMappingDefinition, Integer> features) {
                return features.getValue().orderProperty();
            }
        });
        colSourceForm.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DataMappingDefinition, String> features) {
                return features.getValue().sourceDisplayNameProperty();
            }
        });
        colTargetForm.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DataMappingDefinition, String> features) {
                return features.getValue().targetFormProperty();
            }
        });
        colIdentifier.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DataMappingDefinition,String>,ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DataMappingDefinition,String> f) {
                return f.getValue().identifierProperty();
            }
        });
        colEnable.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, Boolean>,
                             ObservableValue<Boolean>>() {
                                 @Override
                                 public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<DataMappingDefinition, Boolean> f) {
                                    return f.getValue().enabledProperty();
                                 }
                             });
        // Each cell created for the column gets a new CheckBox instance of its own.
        colEnable.setCellFactory(
                new Callback<TableColumn<DataMappingDefinition, Boolean>,
                    TableCell<DataMappingDefinition, Boolean>>() {
                    @Override
                    public TableCell call(TableColumn column) {
                        // Callback for enabling the checkbox Enabled column.
                        return new EditingCheckbox<>(dmdTable, new CheckBox());
                    }
                }
        );
        // Differences indicator
        colDifferences.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<DataMappingDefinition, Boolean>,
                             ObservableValue<Boolean>>() {
                                 @Override
                                 public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<DataMappingDefinition, Boolean> f) {
                                    return f.getValue().hasDifferencesProperty();
                                 }
                             });
        colDifferences.setCellFactory(new Callback<TableColumn<DataMappingDefinition, Boolean>, TableCell<DataMappingDefinition, Boolean>>() {
            @Override
            public TableCell<DataMappingDefinition, Boolean> call(TableColumn<DataMappingDefinition, Boolean> column)
            {
                final TableCell<DataMappingDefinition, Boolean> cell = new TableCell<DataMappingDefinition, Boolean>()
                {
                    @Override
                    protected void updateItem(Boolean item, boolean empty)
                    {
                        super.updateItem(item, empty);
                        // Shows the icon only for a true value; false, null and empty cells get no
                        // graphic, which also clears any icon left behind by a reused cell.
                        if (!empty && item != null && item) {
                            // row has differences, show indicator
                            Node graphic = StatusIcons.differenceIndicator();
                            setGraphic(graphic);
                        }
                        else
                            setGraphic(null);
                    }
                };
                // Any single click on the cell, not just a double click, opens the differences
                // popup for the row's mapping; the click is consumed so handlers later in dispatch
                // do not act on it.
                cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>()
                {
                    @Override
                    public void handle(MouseEvent event)
                    {
                        // Failures are caught and logged through the project rather than thrown on
                        // the event thread. For example, a click on an empty row gives a null
                        // item, so reading dmd's target form throws.
                        try {
                            event.consume();
                            DataMappingDefinition dmd = cell.getTableRow().getItem();
                            DifferencesPopup.show(String.format("Differences between Target [%s] and Source [%s]",
                                                            dmd.getTargetForm(), dmd.getSourceForm()),
                                                  dmd.getDifferences());
                        }
                        catch (Exception ex) {
                            project.getLogger().logError(ex);
                        }
                    }
                });
                return cell;
            }
        });
        // The column header uses the same icon as the cells.
        colDifferences.setGraphic(StatusIcons.differenceIndicator());
        // Binds the table directly to the project's list, so moves and removals made on that list
        // show without a manual refresh.
        dmdTable.setItems(project.getDefinition().getDmdList());
    }

    /**
     * Apply enable/disable styling and double-click opening to rows
     */
    private void configureRows(TableView<DataMappingDefinition> table)
    {
        // One pseudo-class instance is shared by the factory and every row it creates; rows whose
        // mapping is disabled match a :disabled selector in CSS.
        final PseudoClass disablePseudoClass = PseudoClass.getPseudoClass("disabled");
        table.setRowFactory(new MappingRowFactory(this, disablePseudoClass));
    }

    /**
     * Fit the column widths of the mappings table
     */
    public void applyTableLayout()
    {
        DialogHelper.fitColumnWidths(dmdTable,
                                     22, 50, .40, .30, .30, 60);
    }

    private void applyTargetFormTooltip(TableColumn<DataMappingDefinition, String> col)
    {
        // Each cell reads the mapping from its row rather than from the String value, since the
        // tooltip needs the whole DataMappingDefinition; a new tooltip is built every time the
        // cell gets a non-empty item.
        col.setCellFactory(column ->
        {
            TableCell<DataMappingDefinition, String> cell = new TableCell<DataMappingDefinition, String>()
            {
                @Override
                protected void updateItem(String item, boolean empty)
                {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(item);
                        DataMappingDefinition dmd = getTableRow().getItem();
                        if (dmd != null) {
                            setTooltip(new TargetFormTooltip(dmd));
                            return;
                        }
                    }
                    // Reached for empty cells, null values, or a row that has no item yet; only
                    // the text is cleared here.
                    setText(null);
                }
            };
            return cell;
        });
    }


    private void applySourceFormTooltip(TableColumn<DataMappingDefinition, String> col)
    {
        // Mirrors applyTargetFormTooltip, building a SourceFormTooltip for the source form column.
        col.setCellFactory(column ->
        {
            TableCell<DataMappingDefinition, String> cell = new TableCell<DataMappingDefinition, String>()
            {
                @Override
                protected void updateItem(String item, boolean empty)
                {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(item);
                        DataMappingDefinition dmd = getTableRow().getItem();
                        if (dmd != null) {
                            setTooltip(new SourceFormTooltip(dmd));
                            return;
                        }
                    }
                    setText(null);
                }
            };
            return cell;
        });
    }

    /**
     * Call this once after FXML loading, with a non-null project, because configureColumns and the
     * bindings below dereference it.
     */
    public void setProject(Project2 project) {
        this.project = project;

        configureColumns();

        // Bindings.format keeps the title in step with the project name; for example, a project
        // named Sales shows "[Sales] Mappings List".
        title.textProperty().bind(Bindings.format("[%s] Mappings List", project.getDefinition().projectNameProperty()));

        // Map the column headings of the DMD table through the project's form names
        colTargetForm.setText(project.mapTargetName(colTargetForm.getText()));
        colSourceForm.setText(project.mapSourceName(colSourceForm.getText()));
    }

    @Override
    public void update(Observable o, Object arg)
    {
    }

    /**
     * Loads the new-mapping form and hands it the project and its own stage, then blocks in
     * showAndWait until that window closes. A mapping created there is opened afterwards, and the
     * method returns true either way.
     */
    private boolean openNewDmdDialog(Project2 project)
        throws IOException
    {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("NewDMDMapping.fxml"));
        final Stage stage = new Stage();

        Parent root = (Parent) loader.load();
        NewFormMappingController controller = (NewFormMappingController) loader.getController();
        controller.setProject(project);
        controller.setStage(stage);

        Scene stageScene = new Scene(root);
        stage.setScene(stageScene);
        stage.setTitle(String.format("New Data Mapping"));
        stage.initModality(Modality.WINDOW_MODAL);
        stage.showAndWait();
        if (controller.getFormMapping() != null) {
            openMapping(controller.getFormMapping());
            return true;
        }
        return true;
    }

    /**
     * Creates the shared menu with a single Delete item on the first call and returns that same
     * instance on later calls.
     */
    public static ContextMenu getContextMenu()
    {
        if (contextMenu == null) {
            contextMenu = new ContextMenu();
            MenuItem deleteItem = new MenuItem("Delete");
            deleteItem.setOnAction(new EventHandler() {
                public void handle(Event event) {
                    TreeItem treeItem = ((TreeItem)event.getSource());
                }
            });
            contextMenu.getItems().add(deleteItem);
        }
        return contextMenu;
    }

    /**
     * Shared by every opening route: the view button, a row double-click, a cell double-click and
     * the new-mapping dialog. A null mapping is ignored.
     */
    void openMapping(DataMappingDefinition dmd)
    {
        if (dmd != null) {
            mappingDialogs.showMappingsList(dmd, project);
        }
    }

    /**
     * Delegates entirely to the window controller; the caller has already checked that a mapping
     * is selected.
     */
    private void changeIdentifier(DataMappingDefinition dmd)
    {
        mappingDialogs.changeIdentifier(dmd);
    }

    /**
     * Hides or shows the whole differences column, header icon included.
     */
    public void setDifferencesVisible(boolean show)
    {
        colDifferences.setVisible(show);
    }

    public void setMappingDialogs(ProjectWindowController dialogs)
    {
        mappingDialogs = dialogs;
    }

    /**
     * For injection, each field name must match an fx:id in the loaded FXML.
     */
    @FXML
    private TableView<DataMappingDefinition> dmdTable;
    @FXML
    private TableColumn<DataMappingDefinition, Integer> colOrder;
    @FXML
    private TableColumn<DataMappingDefinition, Boolean> colEnable;
    @FXML
    private TableColumn<DataMappingDefinition, String> colIdentifier;
    @FXML
    private TableColumn<DataMappingDefinition, String> colTargetForm;
    @FXML
    private TableColumn<DataMappingDefinition, String> colSourceForm;
    @FXML
    private TableColumn<DataMappingDefinition, Boolean> colDifferences;
    @FXML
    private Button btnNewDMD;
    @FXML
    private Button btnOpenDMD;
    @FXML
    private Button btnDeleteDMD;
    @FXML
    private Button btnMoveUpOrder;
    @FXML
    private Button btnMoveDownOrder;
    @FXML
    private Label title;
    @FXML
    private Button btnChangeIdentifier;
}
