/*
 * Edits a weekly business-hours schedule as one table row per day of the week, with start and end
 * times kept as editable text. load copies the session's schedule into BusinessHourList rows, and
 * populateTable binds those rows to the columns through time-entry cells. Apply first validates
 * every row, then writes back to the same schedule object: it removes a day whose row has both
 * times blank and sets a parsed TimeRange otherwise. setStage and load must run before the dialog
 * is used, since both the handlers and the table depend on the stage, the session and the rows.
 */
package UI;

import Controls.EditingCell;
import Controls.TimeTextField;

import app.dialog.Dialogs;
import app.mapping.BusinessHoursSchedule;
import app.mapping.BusinessHoursSchedule.DayOfWeek;
import app.mapping.Project2;
import app.mapping.TimeOfDay;
import app.mapping.TimeRange;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.util.Callback;

public class BusinessHoursEditor implements Initializable {

    @FXML
    private TableView<BusinessHourRow> tblBusinessHours;

    @FXML
    private TableColumn<BusinessHourRow, String> colDay;

    @FXML
    private TableColumn<BusinessHourRow, String> colStartTime;

    @FXML
    private TableColumn<BusinessHourRow, String> colEndTime;

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnApply;

    @FXML
    private Button btnClearSelected;
    private BusinessHourList hours;
    private Stage stage;
    private Project2 session;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Multiple selection lets Clear blank several days at once. The button is disabled only
        // while no row is selected.
        tblBusinessHours.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        btnClearSelected.disableProperty().bind(Bindings.isNull(tblBusinessHours.getSelectionModel().selectedItemProperty()));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Rebuilds the row list from the session's current schedule. Edits stay in the rows until
     * Apply, so closing with Cancel leaves the schedule unchanged.
     */
    public void load(Project2 session) {
        this.session = session;
        hours = new BusinessHourList(session.getDefinition().getBusinessHours());
        populateTable();
    }

    private void populateTable() {
        // Both time columns share this factory, but each call makes a new EditingCell with its own
        // TimeTextField, so no cell shares an editor.
        Callback<TableColumn<BusinessHourRow, String>, TableCell<BusinessHourRow, String>> cellFactory
                = new Callback<TableColumn<BusinessHourRow, String>, TableCell<BusinessHourRow, String>>() {
                    @Override
                    public TableCell<BusinessHourRow, String> call(TableColumn<BusinessHourRow, String> column) {
                        return new EditingCell<>(tblBusinessHours, new TimeTextField());
                    }
                };

        colStartTime.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<BusinessHourRow, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<BusinessHourRow, String> t) {
                // The row index from the table position picks the edited row, and the committed
                // text is written into that row's startTime property, which is the same property
                // the column displays.
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).startTime.setValue(t.getNewValue());
            }
        });

        colEndTime.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<BusinessHourRow, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<BusinessHourRow, String> t) {
                // This does the same as the start-time handler, but for endTime.
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).endTime.setValue(t.getNewValue());
            }
        });

        colStartTime.setCellFactory(cellFactory);
        colStartTime.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<BusinessHourRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<BusinessHourRow, String> t) {
                return t.getValue().startTime;
            }
        });

        colEndTime.setCellFactory(cellFactory);
        colEndTime.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<BusinessHourRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<BusinessHourRow, String> t) {
                return t.getValue().endTime;
            }
        });

        colDay.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<BusinessHourRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<BusinessHourRow, String> t) {
                return t.getValue().day;
            }
        });

        // The table shows the live row list, so changes made through the row properties (commits,
        // Clear) appear at once.
        tblBusinessHours.setItems(hours.rows);
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        stage.close();
    }

    @FXML
    private void handleApplyAction(ActionEvent event) {
        try {
            // Validate all rows
            hours.validateAll();

            for (BusinessHourRow t : hours.rows) {
                // A row counts as off only when both times are blank, and such a day is removed. A
                // row with just one time filled goes to setRange, so its toHours must parse both
                // values.
                if (t.isOff()) {
                    session.getDefinition().getBusinessHours().removeDay(t.getDayOfWeek());

                } else {
                    session.getDefinition().getBusinessHours().setRange(t.getDayOfWeek(), t.toHours());
                }
            }
            stage.close();
        } catch (Exception ex) {
            Dialogs.showExceptionError(session, "Failed to Update Business Hours", ex);
        }
    }

    @FXML
    private void handleClearAction(ActionEvent event) {
        for (BusinessHourRow t : tblBusinessHours.getSelectionModel().getSelectedItems()) {
            // Blanking both times makes isOff true, so the next Apply removes these days from the
            // schedule.
            t.startTime.setValue(null);
            t.endTime.setValue(null);
        }
    }

    /**
     * Builds one row per DayOfWeek constant, in enum order, storing the constant's name as the day
     * text.
     */
    protected class BusinessHourList {

        private final ObservableList<BusinessHourRow> rows = FXCollections.observableArrayList();

        BusinessHourList(BusinessHoursSchedule bh) {
            for (DayOfWeek d : BusinessHoursSchedule.DayOfWeek.values()) {
                TimeRange p = bh.getRange(d);
                // A null range means the day has no hours. The row then gets null times and reads
                // as off.
                if (p != null) {
                    // Add a row
                    rows.add(new BusinessHourRow(d.name(), p.startTime.toString(), p.endTime.toString()));
                } else {
                    rows.add(new BusinessHourRow(d.name(), null, null));
                }
            }

        }

        public void validateAll() throws Exception {
            // Stops at the first invalid row. The thrown message puts the row's day text on the
            // first line and the original parse or day error on the next, and keeps the original
            // as the cause.
            for (BusinessHourRow t : BusinessHoursEditor.this.hours.rows) {
                try {
                    t.validate();
                } catch (Exception ex) {
                    throw new Exception(String.format("Invalid Business Hours for %s.%n%s", t.day.getValue(), ex.getMessage()), ex);
                }
            }
        }
    }

    /**
     * A table row made of three string properties; the cell value factories return these same
     * objects.
     */
    public class BusinessHourRow {

        private final SimpleStringProperty day = new SimpleStringProperty();
        private final SimpleStringProperty startTime = new SimpleStringProperty();
        private final SimpleStringProperty endTime = new SimpleStringProperty();

        public BusinessHourRow(String day, String startTime, String endTime) {
            this.day.setValue(day);
            this.startTime.setValue(startTime);
            this.endTime.setValue(endTime);
            // Listen for changes to start time
            this.startTime.addListener(new ChangeListener<String>() {
                public void startTimeChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (newValue != null) {
                        try {
                            TimeOfDay.parse(newValue);
                        } catch (Exception ex) {
                            Dialogs.showExceptionError(session, "Invalid Start Time", ex);
                        }
                    }
                }

                @Override
                public void changed(ObservableValue<? extends String> value, String o, String o1) {
                    startTimeChanged(value, o, o1);
                }
            });

        }

        /**
         * Blank means null or empty. For example, null start with "" end is off, while a filled
         * start with an empty end is not.
         */
        public boolean isOff() {
            return (getStartTime() == null || getStartTime().isEmpty()) && (getEndTime() == null || getEndTime().isEmpty());

        }

        /**
         * The day text must map back to a DayOfWeek. Only rows that are not off also need both
         * times to parse, which is checked by building (and discarding) the TimeRange.
         */
        public void validate() throws Exception {
            if (BusinessHoursSchedule.parseDay(day.getValue()) == null) {
                throw new Exception(day.getValue() + "Is not a Valid Day of the Week");
            }

            if (!isOff()) {

                // Validate start time and end time
                toHours();
            }
        }

        public String getDay() {
            return day.getValue();
        }

        public String getStartTime() {
            return startTime.getValue();
        }

        public String getEndTime() {
            return endTime.getValue();
        }

        public SimpleStringProperty endTimeProperty() {
            return endTime;
        }

        public SimpleStringProperty startTimeProperty() {
            return startTime;

        }

        public SimpleStringProperty dayProperty() {
            return day;
        }

        /**
         * Parses both strings with TimeOfDay.parse, and any parse exception passes to the caller.
         * validate and Apply both rely on this method for time checking.
         */
        public TimeRange toHours() throws Exception {
            return new TimeRange(TimeOfDay.parse(startTime.getValue()), TimeOfDay.parse(endTime.getValue()));
        }

        /**
         * Turns the stored day text back into the enum. validate rejects a row when this yields
         * null, so Apply only reaches it with a valid day.
         */
        public DayOfWeek getDayOfWeek() {
            return BusinessHoursSchedule.parseDay(day.getValue());

        }

    }

}
