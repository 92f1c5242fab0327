/*
 * Loads a migration report CSV into memory and shows it in a table that can be filtered by result
 * type, status, target ID, source ID and message text. loadReport reads six fields per line after
 * the header into the rows list, binds the table columns and runs the filters. The Apply and Clear
 * buttons re-run applyFilters, which always scans the full rows list and replaces the table items
 * with a new filtered list, so the unfiltered data is never lost. ReportRow holds one CSV line
 * with nulls replaced by empty strings.
 */
package app.counts;

import app.mapping.Project2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;

import app.connection.CsvWriter;
import app.dialog.Dialogs;
import app.migration.report.MigrationReportWriter;
import app.util.AppConstants;
import app.util.FileUtils;

public class ReportViewController implements Initializable {

    @FXML private ComboBox<String> cboMigResult;
    @FXML private ComboBox<String> cboStatus;

    @FXML private TextField txtTargetID;
    @FXML private TextField txtSourceID;
    @FXML private TextField txtMessage;

    @FXML private Button btnApply;
    @FXML private Button btnClear;
    @FXML private TableView<ReportRow> tblReport;
    
    @FXML private TableColumn<ReportRow,String> colTimestamp;
    @FXML private TableColumn<ReportRow,String> colType;
    @FXML private TableColumn<ReportRow,String> colStatus;
    @FXML private TableColumn<ReportRow,String> colTargetID;
    @FXML private TableColumn<ReportRow,String> colSourceID;
    @FXML private TableColumn<ReportRow,String> colMessage;
    
    @FXML private Label lblReportTitle;

    /**
     * Master copy of every parsed row; the table only ever shows a filtered copy of it.
     */
    private final List<ReportRow> rows = new ArrayList<>();

    private Project2 project;
    private Stage stage;

    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // The result combo is matched against each row's type field and the status combo against
        // its status field in applyFilters.
        cboMigResult.setItems(FXCollections.observableArrayList(Arrays.asList(AppConstants.STATUS_NAMES)));
        cboStatus.setItems(FXCollections.observableArrayList(MigrationReportWriter.writeHeaders()));

        // Tags the message column with a style class so a stylesheet rule can target it.
        colMessage.getStyleClass().add("LeftAlignColumn");
        
    }    

    public void setStage(Stage s){
        stage = s;
    }
    
    /**
     * Opening the file happens before the rows are cleared, so a file that cannot be opened throws
     * to the caller and leaves the previous rows in place.
     */
    public void loadReport(Project2 p, File reportFile) throws Exception {
        project = p;
        
        lblReportTitle.textProperty().set(String.format("Viewing File: %s", FileUtils.toPathString(reportFile, 4)));
        
        BufferedReader reader = new BufferedReader(new FileReader(reportFile));
    
        rows.clear();
        
        try {
            // skip the header row
            CsvWriter.parseCsvLine(reader, 6);
            String[] values;
            while ((values = CsvWriter.parseCsvLine(reader, 6)) != null) {
                // CSV columns map as 0 timestamp, 1 target ID, 2 source ID, 3 type, 4 status, 5
                // message, which differs from the constructor's parameter order.
                rows.add(new ReportRow(values[0], values[3], values[4], values[1], values[2], values[5]));
            }
        } catch (Exception ex) {
            // A parse failure is shown in a dialog instead of being thrown. Rows read before the
            // failure are kept and still displayed.
            Dialogs.showExceptionError(p, "Failed to load report data", ex);
        } finally {
            reader.close();
        }

        bindColumns();
        
        applyFilters();
    }
    
    private void bindColumns() {
        colTimestamp.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ReportRow, String> t) {
                return t.getValue().timestampProperty();
            }
        });

        colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ReportRow, String> t) {
                return t.getValue().typeProperty();
            }
        });

        colStatus.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ReportRow, String> t) {
                return t.getValue().statusProperty();
            }
        });

        colTargetID.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ReportRow, String> t) {
                return t.getValue().targetIdProperty();
            }
        });

        colSourceID.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ReportRow, String> t) {
                return t.getValue().sourceIdProperty();
            }
        });

        colMessage.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ReportRow, String> t) {
                return t.getValue().messageProperty();
            }
        });

        // Each message cell shows its text in a Text node that wraps to the cell width, and the
        // computed height lets long messages grow the row.
        colMessage.setCellFactory(
            new Callback<TableColumn<ReportRow, String>,TableCell<ReportRow, String>>() {
                @Override
                public TableCell<ReportRow, String> call(TableColumn<ReportRow, String> param) {
                    TableCell<ReportRow, String> cell = new TableCell<>();
                    Text text = new Text();
                    cell.setGraphic(text);
                    cell.setPrefHeight(Control.USE_COMPUTED_SIZE);
                    text.wrappingWidthProperty().bind(cell.widthProperty());
                    text.textProperty().bind(cell.itemProperty());
                    return cell;
                }
            });        
        
        
    }
    
    private void applyFilters(){
        boolean include;
        // The typed text is quoted so it is matched literally and case-insensitively anywhere in
        // the message. For example, "fail" matches "Load FAILED". Since "." does not match line
        // breaks, a message containing a newline never matches.
        String messageMatchPattern = txtMessage.getText() == null ? "" : "(?i:.*"+Pattern.quote(txtMessage.getText())+".*)";
        List<ReportRow> l = new ArrayList<>();
        
        for(ReportRow e: rows){
            // All filters are combined with AND, and an empty combo or text field places no limit.
            // The ID filters are case-sensitive substring checks.
            include = cboMigResult.getValue() == null || cboMigResult.getValue().equals(e.type);
            include = include && (cboStatus.getValue() == null || cboStatus.getValue().equals(e.status));
            include = include && (txtTargetID.getText() == null || txtTargetID.getText().isEmpty() || e.targetId.contains(txtTargetID.getText()));
            include = include && (txtSourceID.getText() == null || txtSourceID.getText().isEmpty() || e.sourceId.contains(txtSourceID.getText()));
            include = include && (txtMessage.getText() == null || txtMessage.getText().isEmpty() || e.message.matches(messageMatchPattern));
            if(include){
                l.add(e);
            }
        }
                
        tblReport.setItems(FXCollections.observableArrayList(l));
        
    }
    
    @FXML
    private void handleApplyFilters(ActionEvent event) {
        applyFilters();
    }

    @FXML
    private void handleClearFilters(ActionEvent event) {
        // Resetting every filter to null and re-filtering shows all loaded rows again.
        cboMigResult.setValue(null);
        cboStatus.setValue(null);
        txtMessage.setText(null);
        txtTargetID.setText(null);
        txtSourceID.setText(null);
        applyFilters();
    }

    private void handleCloseAction(ActionEvent event) {
        stage.close();
    }

    public class ReportRow {

        private final String timestamp;
        private final String type;
        private final String status;
        private final String targetId;
        private final String sourceId;
        private final String message;

        public ReportRow(String ts, String type, String stat, String tgtID, String srcID, String msg) {
            // Empty strings in place of nulls let applyFilters call equals, contains and matches
            // on every field without null checks.
            this.timestamp = ts == null ? "" : ts;
            this.type = type == null ? "" : type;
            this.status = stat == null ? "" : stat;
            this.targetId = tgtID == null ? "" : tgtID;
            this.sourceId = srcID == null ? "" : srcID;
            this.message = msg == null ? "" : msg;
        }
        
        public String getTimestamp() {
            return timestamp;
        }

        public String getType() {
            return type;
        }

        public String getStatus() {
            return status;
        }

        public String getTargetId() {
            return targetId;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Each call wraps the current value in a new property, so the table shows fixed values and
         * edits to a returned property never reach the row.
         */
        public SimpleStringProperty  timestampProperty() {
            return new SimpleStringProperty(timestamp);
        }

        public SimpleStringProperty typeProperty() {
            return new SimpleStringProperty(type);
        }

        public SimpleStringProperty statusProperty() {
            return new SimpleStringProperty(status);
        }

        public SimpleStringProperty sourceIdProperty() {
            return new SimpleStringProperty(sourceId);
        }

        public SimpleStringProperty targetIdProperty() {
            return new SimpleStringProperty(targetId);
        }

        public SimpleStringProperty messageProperty() {
            return new SimpleStringProperty(message);
        }
       
    }
    
}
