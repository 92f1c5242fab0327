/*
 * Shows a table of record counts with one row per data mapping definition in the project, filled
 * by a background task that asks the target server to count matches on each target form.
 * setProject must run before refresh, because it binds the columns and refresh reads the project;
 * setStage supplies the window used for close requests, the save dialog and closing. The worker
 * thread and the FX thread share the cancelled flag, the rows list (changed only on the FX thread
 * through upsertRow) and lastFailure, whose listener holds the worker while the user picks abort,
 * retry or skip. Saving writes the current rows to a CSV file and remembers the chosen folder in
 * the project store.
 */
package app.counts;

import app.connection.CsvWriter;
import app.dialog.Dialogs;
import app.mapping.DataMappingDefinition;
import app.mapping.Project2;

import java.io.File;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

public class TargetCountController implements Initializable {

    /**
     * One table row; identity rests on the identifier alone, so upsertRow can find the existing
     * row for a definition whatever its form or count text.
     */
    private class CountRow {

        private final SimpleStringProperty identifierProp;
        private final SimpleStringProperty targetFormProp;
        private final SimpleStringProperty countProp;

        protected CountRow(String identifier, String tgtFormName, String count) {
            this.identifierProp = new SimpleStringProperty(identifier);
            this.targetFormProp = new SimpleStringProperty(tgtFormName);
            this.countProp = new SimpleStringProperty(count);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof CountRow) {
                CountRow tr = (CountRow) obj;
                return this.identifierProp.getValue().equals(tr.identifierProp.getValue());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Only the identifier is hashed, matching equals: rows "A","F","5" and
            // "A","F","Pending..." are equal and share a hash.
            int hash = 3;
            hash = 23 * hash + Objects.hashCode(this.identifierProp.getValue());
            return hash;
        }

        public SimpleStringProperty identifierProperty() {
            return identifierProp;
        }

        public SimpleStringProperty targetFormProperty() {
            return targetFormProp;
        }

        public SimpleStringProperty countProperty() {
            return countProp;
        }
    }
    /**
     * Carries one failed count to the failure listener, which writes the user's answer into code
     * before the worker reads it.
     */
    private class CountFailure {
        public final Exception exception;
        public final DataMappingDefinition target;
        /**
         * Not final because the listener fills it after construction; left at 0 it falls to the
         * worker's default branch and is treated like skip.
         */
        public int code;

        public CountFailure(Exception ex, DataMappingDefinition dmd) {
            this.target = dmd;
            this.exception = ex;
        }
    }
    private Project2 project;
    private final ObservableList<CountRow> rows = FXCollections.observableArrayList();
    /**
     * Set by a close request or the Cancel button and read by the worker before each definition; a
     * count already under way is not interrupted.
     */
    private boolean cancelled = false;
    /**
     * Each failure sets a new object, so the value always changes and the listener fires once per
     * failure, on the worker thread.
     */
    private final SimpleObjectProperty<CountFailure> lastFailure = new SimpleObjectProperty<>();
    private Stage stage = null;

    /**
     * Must be triggered off the FX thread: the dialog is posted to the FX thread and get() waits
     * for it, so code is set before setValue returns to the worker.
     */
    private final ChangeListener<CountFailure> failureListener = new ChangeListener<CountFailure>() {
        @Override
        public void changed(ObservableValue<? extends CountFailure> observable, CountFailure oldValue, CountFailure newValue) {
            // ask the user on the FX thread and wait for the answer
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    // A null value skips the dialog and the future simply completes.
                    if (newValue == null) {
                        return;
                    }
                    newValue.code = Dialogs.showAbortRetrySkip(
                            String.format("Failed to get count from target form %s", newValue.target.getTargetForm()),
                            newValue.exception.getMessage());
                }
            };

            FutureTask<CountFailure> futureTask = new FutureTask<>(runnable, newValue);
            try {
                Platform.runLater(futureTask);
                futureTask.get();
            } catch (InterruptedException | ExecutionException ex) {
                // An interrupted or failed wait yields -1, which the worker treats as cancel.
                if (newValue != null) {
                    newValue.code = -1;
                }
            }
        }
    };
    @FXML
    private TableColumn<CountRow, String> colIdentifier;
    @FXML
    private TableColumn<CountRow, String> colTargetForm;
    @FXML
    private TableColumn<CountRow, String> colCount;
    @FXML
    private TableView<CountRow> tblCounts;
    @FXML
    private Label lblProgress;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnRefresh;
    @FXML
    private ProgressBar pbarProgress;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registered once when the view loads, so every later failure brings up the dialog.
        lastFailure.addListener(failureListener);
    }

    /**
     * Closing the window sets cancelled, so a running task labels the remaining definitions
     * "Cancelled" instead of counting them.
     */
    public void setStage(Stage s) {
        this.stage = s;
        this.stage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, new EventHandler<WindowEvent>(){

            @Override
            public void handle(WindowEvent event) {
                cancelled = true;
            }
        
        });
    }
    
    /**
     * Call after FXML injection, since bindColumns uses the injected columns and table.
     */
    public void setProject(Project2 p) {
        project = p;
        bindColumns();
    }

    /**
     * Every definition first shows "Pending...", replacing any earlier row with the same
     * identifier; rows for identifiers no longer in the list stay.
     */
    public void refresh() {
        for (DataMappingDefinition dmd : project.getDefinition().getDmdList()) {
            upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), "Pending..."));
        }
        startCount();
    }

    private void bindColumns() {

        // The factories hand back the row's own properties, and upsertRow swaps whole row objects,
        // so the table updates through the list change.
        this.colIdentifier.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<TargetCountController.CountRow, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<CountRow, String> t) {
                return (ObservableValue<String>) t.getValue().identifierProperty();
            }
        });
        this.colTargetForm.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<TargetCountController.CountRow, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<CountRow, String> t) {
                return (ObservableValue<String>) t.getValue().targetFormProperty();
            }
        });
        this.colCount.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<TargetCountController.CountRow, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<CountRow, String> t) {
                return (ObservableValue<String>) t.getValue().countProperty();
            }
        });
        // Numeric counts sort ahead of text such as "Pending..." or "Error", largest first: "7" vs
        // "12" parses to 7 and 12 and returns 12.compareTo(7) > 0, so "12" comes first.
        this.colCount.setComparator(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Integer i1 = null;
                Integer i2 = null;
                try {
                    i1 = Integer.parseInt(o1);
                    i2 = Integer.parseInt(o2);
                } catch (Exception ex) {

                }
                if (i2 == null) {
                    if (i1 == null) {
                        // neither parsed as a number
                        if (o1 == null) {
                            return (o2 == null) ? 0 : 1;
                        }

                        return (o2 == null) ? -1 : o1.compareTo(o2);
                    }
                    // Only the first value is numeric, so it sorts first.
                    return -1; //i1 not null
                }
                if (i1 == null) {
                    return 1; //only i1 is null
                }
                // Arguments reversed to give descending order.
                return i2.compareTo(i1); //both not null
            }
        });
        // The rows list backs the table directly, so each add or set shows at once.
        this.tblCounts.setItems(rows);
    }

    /**
     * Calls from the worker re-post themselves to the FX thread, keeping every change to rows
     * there; runLater runs them in the order posted.
     */
    private void upsertRow(CountRow newRow) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> upsertRow(newRow));
            return;
        }
        // Uses CountRow.equals, so a row with the same identifier is replaced in place, otherwise
        // the new row is appended.
        int i = this.rows.indexOf(newRow);
        if (i < 0) {
            this.rows.add(newRow);
        } else {
            this.rows.set(i, newRow);
        }

    }

    private void startCount() {
        // Reset so a new run proceeds after an earlier cancel.
        this.cancelled = false;
        Task t = new Task() {
            @Override
            protected Object call() throws Exception {
                Platform.runLater(() -> {
                    pbarProgress.setVisible(true);
                    lblProgress.setVisible(true);
                });
                // Counts definitions handled whatever their outcome; progress is reported before
                // each count, so with 5 definitions the bar shows 2/5 while the third is counted.
                int completeCount = 0;
                for (DataMappingDefinition dmd : project.getDefinition().getDmdList()) {
                    boolean retry = false;
                    if (cancelled) {
                        upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), "Cancelled"));
                    } else {
                        // Repeats the same definition for as long as the user keeps choosing
                        // retry.
                        do {
                            retry = false;
                            updateProgress(completeCount, project.getDefinition().getDmdList().size());
                            updateMessage(String.format("Counting %s...", dmd.getTargetForm()));
                            
                            try {
                                int count = project.getTargetServer().countMatches(dmd.getTargetForm(), null);
                                upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), Integer.toString(count)));
                            } catch (Exception ex) {
                                // setValue blocks until the user answers, so code is already
                                // filled when the switch reads it.
                                lastFailure.setValue(new CountFailure(ex, dmd));
                                switch (lastFailure.getValue().code) {
                                    case -1:// cancel
                                        // Breaks out of the switch to mark this row "Error"; later
                                        // definitions then take the "Cancelled" branch.
                                        cancelled = true;
                                        break;
                                    case 1:// retry
                                        retry = true;
                                        upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), "Retrying..."));
                                        // Jumps to the while test with retry true, so the same
                                        // form is counted again and shows "Retrying..." meanwhile.
                                        continue;
                                    case 2:// skip
                                    default:
                                }
                                upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), "Error"));
                            }
                        } while (retry);
                    }
                    // Incremented after cancelled, errored and counted definitions alike.
                    completeCount++;
                }

                return null;
            }

        };
        // Task delivers message, progress and running changes on the FX thread, so these listeners
        // change controls directly.
        t.messageProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue o, String oldVal, String newVal) {
                lblProgress.textProperty().setValue(newVal);
            }
        });
        t.progressProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                pbarProgress.progressProperty().set(newValue.doubleValue());
            }
        });
        // While running, Save is disabled and the Cancel button cancels; once finished it reads
        // "Close" and closes the window.
        t.runningProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue o, Boolean oldVal, Boolean newVal) {
                pbarProgress.setVisible(newVal);
                lblProgress.setVisible(newVal);
                btnSave.setDisable(newVal);
                btnCancel.setText(newVal ? "Cancel" : "Close");
            }
        });
        Thread th = new Thread(t);
        // A daemon thread does not keep the JVM alive once the window has gone.
        th.setDaemon(true);
        th.start();
    }

    /**
     * Returns the chosen path, or null when the dialog is dismissed, overwriting is refused or an
     * error was shown.
     */
    private String chooseReportPath() {
        try {
            FileChooser fc = new FileChooser();
            fc.setTitle("Save Report");

            File folder = null;
            // The stored folder is used only when set and still a directory; otherwise a
            // TargetCountReports folder under the project's reports folder is used, created when
            // missing.
            String filePathStr = this.project.getStore().getLastTcReportFolder();
            if (!filePathStr.isEmpty()) {
                folder = new File(this.project.getStore().getLastTcReportFolder());
            }
            if (folder == null || !folder.isDirectory()) {
                folder = new File(String.format("%s%s%s", this.project.getReportsFolder(), File.separator, "TargetCountReports"));
                if (!folder.isDirectory()) {
                    folder.mkdirs();
                }
            }
            fc.setInitialDirectory(folder);

            LocalDateTime now = LocalDateTime.now();

            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
            // Zero-padded timestamp name, so a save at 9:05:03 ends in "_09_05_03".
            fc.setInitialFileName(String.format(
                    "TC_%04d_%02d_%02d_%02d_%02d_%02d",
                    now.getYear(),
                    now.getMonthValue(),
                    now.getDayOfMonth(),
                    now.getHour(),
                    now.getMinute(),
                    now.getSecond()));
            File f = fc.showSaveDialog(this.stage);
            if (f == null) {
                return null;
            }
            if (f.exists()) {
                // Only a "no" answer stops; any other result overwrites the file.
                switch (Dialogs.showYesNo("File Already Exists", "Overwrite Existing File?")) {
                    case Dialogs.RESULT_NO: //no
                        return null;
                    case Dialogs.RESULT_YES://yes
                    default:
                }
            }

            return f.getPath();
        } catch (Exception ex) {
            // Falls back to the exception's class name when it carries no message.
            Dialogs.showError("Failed to Open Save File Dialog", (ex.getMessage() == null) ? ex.getClass().getName() : ex.getMessage());
        }
        return null;
    }

    @FXML
    private void handleSaveAction(ActionEvent event) {
        String path = chooseReportPath();
        if (path == null) {
            return;
        }
        try {
            CsvWriter report = new CsvWriter(path, false, false);
            report.writeRow((new String[]{"Identifier", "Target Form", "Record Count"}));

            // Rows are written in the rows list's order after a header row.
            for (CountRow row : this.rows) {
                report.writeRow(new String[]{
                    row.identifierProp.getValue(),
                    row.targetFormProp.getValue(),
                    row.countProp.getValue()});
            }
            report.closeWriter();
            Dialogs.showInfo("Report Saved", String.format("Location: %s", path));
        } catch (Exception ex) {
            Dialogs.showExceptionError(this.project, "Failed to Write Report", ex);
        }
        // Runs even if writing failed, as it is in its own try; the store is saved only when the
        // folder differs from the remembered one.
        try {
            if (!this.project.getStore().getLastTcReportFolder().equals((new File(path)).getParent())) {
                this.project.getStore().setLastTcReportFolder((new File(path)).getParent());
                this.project.saveStore();
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(this.project, "Failed to Update Project Settings", ex);
        }
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        // A visible progress label marks a running count: the click only sets cancelled and the
        // task finishes its current form before marking the rest "Cancelled".
        if (this.lblProgress.isVisible()) {
            cancelled = true;
            this.lblProgress.setText("Cancelled by User...");
        } else {
            this.stage.close();
        }
    }

    @FXML
    private void handleRefreshAction(ActionEvent event) {
        // Starts a fresh count of every definition.
        this.refresh();
    }

}
