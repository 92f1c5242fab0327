/*
 * Static JavaFX helpers: modal selection and query dialogs loaded from FXML, table column sizing,
 * a cached window icon, keyboard shortcuts limited to a pane, and opening files through the
 * desktop. Each dialog method loads its FXML and configures the controller before showing it. It
 * then blocks in showAndWait and afterwards writes the user's choice back into the control it was
 * given. A failed FXML load is reported through Dialogs, and the method returns without showing
 * anything. The private singleton serves only to reach a Class for resource lookup, and the cached
 * logo is the only other shared state.
 */
package app.dialog2;

import app.dialog.Dialogs;
import app.field.ChoiceOption;
import app.field.Form2;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.DataMappingDefinition;
import app.mapping.Project2;
import app.mapping.SettingsManager;
import expression.Expression;

import UI.FieldSelectionController;
import UI.FormSelector;
import UI.QueryBuilderDialog;
import UI.ValueListDialogController;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DialogHelper {

    /**
     * Read by loadLogo; changing it has an effect only while no logo has been cached yet.
     */
    public static String logoPath = "/resources/images/Logo32.png";

    private static DialogHelper instance;

    /**
     * Created lazily on first call, with no synchronization; in the code here it is used only to
     * obtain a Class for getResource.
     */
    private static DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
        }
        return instance;
    }

    private DialogHelper() {

    }

    /**
     * Opens the form selector as a window modal to parentStage and blocks until it closes. The
     * controller gets its context, stage, mapped names and filter before setUpTable runs. Only a
     * non-null selection is written to combo, so closing without choosing keeps the combo's
     * current value. The title and the error text pass through cache.resolveSource with the
     * [#Form#] placeholder.
     */
    public static void openFormSelectionDialog(Project2 project, Stage parentStage, ComboBox combo, FormCache cache,
            Set<String> mappedFormSet, Form2.FieldFilter filter) {
        Stage stage = new Stage();
        Parent root;
        FormSelector controller;
        try {
            FXMLLoader loader = new FXMLLoader(getInstance().getClass().getResource("/UI/FormSelection.fxml"));
            root = (Parent) loader.load();
            controller = loader.getController();
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, cache.resolveSource("Failed to Open [#Form#] Selection Dialog"), ex);
            return;
        }
        controller.setContext(project, cache);
        controller.setStage(stage);
        controller.setMappedNames(mappedFormSet);
        controller.setFormFilter(filter);
        controller.setUpTable();
        Scene scene = new Scene(root);
        stage.setScene(scene);
        // The pattern has no format specifiers, so String.format returns it unchanged.
        stage.setTitle(cache.resolveSource(String.format("Select [#Form#]")));
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(parentStage);
        stage.showAndWait();
        if (controller.getSelectedForm() != null) {
            combo.setValue(controller.getSelectedForm());
        }
    }

    /**
     * Same flow for the fields of fieldSourceForm. The combo's current value is preselected before
     * the dialog shows, and the title uses the server's term for a field.
     */
    public static void openFieldSelectionDialog(Project2 project, Stage parentStage, String fieldSourceForm, ComboBox<FormField> combo, FormCache cache, Set<String> mappedFieldSet) {
        Stage stage = new Stage();
        Parent root;
        FieldSelectionController controller;
        try {
            FXMLLoader loader = new FXMLLoader(getInstance().getClass().getResource("/UI/FieldSelection.fxml"));
            root = (Parent) loader.load();
            controller = loader.getController();
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failed to Open Selection Dialog", ex);
            return;
        }
        controller.setContext(project, cache);
        controller.setStage(stage);
        controller.setObjectName(fieldSourceForm);
        controller.setMappedFieldNames(mappedFieldSet);
        controller.populateFilters();
        controller.selectField(combo.getValue());
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle(String.format("Select %s [%s]", cache.getServer().getFieldTerm(), fieldSourceForm));
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(parentStage);
        stage.showAndWait();
        if (controller.getSelectedField() != null) {
            combo.setValue(controller.getSelectedField());
        }
    }

    /**
     * Same flow for the choice values of one field. The combo's current value is preselected, and
     * it is replaced only when the user picked a value.
     */
    public static void openValueSelectionDialog(Project2 project, Stage parentStage, String fieldSourceForm, String fieldName, ComboBox<ChoiceOption> combo, FormCache cache, Set<String> mappedFieldSet) {
        Stage stage = new Stage();
        Parent root;
        ValueListDialogController controller;
        try {
            FXMLLoader loader = new FXMLLoader(getInstance().getClass().getResource("/UI/ValueSelection.fxml"));
            root = (Parent) loader.load();
            controller = loader.getController();
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failed to Open Selection Dialog", ex);
            return;
        }
        controller.setup(project, cache);
        controller.setStage(stage);
        controller.setFormAndField(fieldSourceForm, fieldName);
        controller.setValueSet(mappedFieldSet);
        controller.initFilters();
        controller.selectValue(combo.getValue());
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle(String.format("Select Value [%s]", fieldName));
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(parentStage);
        stage.showAndWait();
        if (controller.getSelectedValue() != null) {
            combo.setValue(controller.getSelectedValue());
        }
    }

    /**
     * Sizes columns from one entry per column and binds their preferred widths until the table
     * first changes width. Returns true once the bindings are in place.
     */
    public static boolean fitColumnWidths(TableView tbl, double... colWidths) {
        // accepts either fixed widths or percentage widths
        // fixed widths are specified as > 1
        int fixedWidthColTotal = 0;
        // A count that differs from the number of columns returns false and touches no column.
        if (colWidths.length != tbl.getColumns().size()) {
            return false;
        }
        for (int i = 0; i < colWidths.length; i++) {
            TableColumn col = (TableColumn) (tbl.getColumns().get(i));
            // Values above 1 are fixed pixel widths bound to a constant. Values at or below 1 are
            // fractions of the width left over.
            if (colWidths[i] > 1) {
                col.prefWidthProperty().bind(new SimpleDoubleProperty(colWidths[i]));
                fixedWidthColTotal += colWidths[i];
            }
        }
        // The leftover width is the table width minus the fixed total minus 20 pixels. Example:
        // widths {100, 0.5, 0.5} on a 620-pixel table give 620 - 120 = 500, so each fractional
        // column gets 250.
        NumberBinding diff = (tbl.widthProperty()).subtract(20 + fixedWidthColTotal);
        for (int i = 0; i < colWidths.length; i++) {
            TableColumn col = (TableColumn) (tbl.getColumns().get(i));
            if (colWidths[i] <= 1) {
                col.prefWidthProperty().bind(diff.multiply(colWidths[i]));
            }
        }
        // On the first width change only, this listener removes itself and rebinds each column's
        // preferred width to that column's current width. From then on the columns no longer
        // follow the table width.
        tbl.widthProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                tbl.widthProperty().removeListener(this);
                for (int i = 0; i < tbl.getColumns().size(); i++) {
                    TableColumn col = (TableColumn) (tbl.getColumns().get(i));
                    col.prefWidthProperty().unbind();
                    col.prefWidthProperty().bind(col.widthProperty());
                }
            }
        });
        return true;
    }

    /**
     * Opens the query builder modal to parentStage, seeded with the text field's current text.
     * Writes the result back only when the dialog was not cancelled.
     */
    public static void openQueryBuilderDialog(DataMappingDefinition sourceDMD, Stage parentStage, String queryForm, Expression.ExpressionType qt, TextInputControl textField, Labeled errorLabel, String dialogTitle) {
        Stage stage = new Stage();
        Parent root;
        QueryBuilderDialog controller;
        try {
            FXMLLoader loader = new FXMLLoader(getInstance().getClass().getResource("/UI/QueryBuilderDialog.fxml"));
            root = (Parent) loader.load();
            controller = loader.getController();
        } catch (Exception ex) {
            Dialogs.showExceptionError(sourceDMD, "Failed to Open Query Builder Dialog", ex);
            return;
        }
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(parentStage);
        controller.setStageTitle(stage, dialogTitle);

        // The controller receives the existing text, so the user edits the current query rather
        // than starting empty.
        controller.open(sourceDMD, queryForm, qt, textField.getText());
        stage.showAndWait();

        // A cancelled dialog leaves both the text field and the label unchanged; errorLabel may be
        // null, in which case the warning is dropped.
        if (!controller.isCancelled()) {
            textField.setText(controller.getQuery());
            if (errorLabel != null) {
                errorLabel.setText(controller.getWarning());
            }
        }
    }

    /**
     * Collects the names in list order and keeps duplicates; an empty list yields an empty list.
     */
    public static List<String> fieldNames(List<FormField> fieldList) {
        List<String> nameList = new ArrayList<>();
        for (FormField f : fieldList) {
            nameList.add(f.getName());
        }
        return nameList;
    }

    /**
     * Holds the logo for loadLogo; stays null until a load succeeds.
     */
    private static Image logoImage = null;

    /**
     * Adds the logo only when it loaded; if it did not, the stage's icons stay as they were.
     */
    public static void setStageIcon(Stage stage) {
        Image img = loadLogo();
        if (img != null) {
            stage.getIcons().add(loadLogo());
        }
    }

    /**
     * Loads once and reuses the image. A failed load leaves the field null, so the next call tries
     * again.
     */
    public static Image loadLogo() {
        if (logoImage == null) {
            try {
                logoImage = new Image(DialogHelper.class.getResource(logoPath).toExternalForm());
            } catch (Exception e) {
                // logo stays null when the resource cannot be loaded
            }
        }
        return logoImage;
    }

    /**
     * Replaces only the last occurrence of find. Example: ("a.b.c", ".", "-") gives "a.b-c". A
     * null input returns null, while a null replacement or a missing find returns the input
     * unchanged.
     */
    public static String replaceLast(String input, String find, String replace) {
        if (input == null) {
            return null;
        }
        if (replace == null) {
            return input;
        }
        if (input.contains(find)) {
            StringBuilder b = new StringBuilder(input);
            b.replace(input.lastIndexOf(find), input.lastIndexOf(find) + find.length(), replace);
            return b.toString();
        }
        return input;
    }

    /**
     * Registers Shortcut+key as a scene accelerator; Shortcut means Ctrl on most platforms and
     * Command on macOS. The accelerators map is keyed by combination, so a later call with the
     * same key replaces this binding.
     */
    public static void bindShortcut(Scene scene, Button button, Pane scope, KeyCode key) {
        scene.getAccelerators().put(new KeyCodeCombination(key, KeyCombination.SHORTCUT_DOWN), new Runnable() {
            @Override
            public void run() {
                // The button fires only while the focused node lies inside scope; elsewhere the
                // key press does nothing here.
                if (isWithin(scope, scene.getFocusOwner())) {
                    button.fire();
                }
            }

        });
    }

    /**
     * Walks up from n through its parents. Returns true as soon as a visited node is a direct
     * child of parent, or when the walk stops at a node whose parent is parent. Returns false when
     * the walk reaches a root without meeting parent.
     */
    public static boolean isWithin(Pane parent, Node n) {
        Object o = n;
        // The loop ends at a root or just below parent, and the checks after it handle the node
        // where it stopped.
        while ((((Node) o).getParent() != null) && (((Node) o).getParent() != parent)) {
            if (parent.getChildren().contains(o)) {
                return true;
            } else {
                o = ((Node) o).getParent();
            }
        }
        if (parent.getChildren().contains(o)) {
            return true;
        }
        if (((Node) o).getParent() == parent) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the guide path through SettingsManager. An exception while resolving it shows an
     * error, and a path that is not an existing regular file shows a warning with its absolute
     * path. Otherwise the file goes to openFile with no follow-up action.
     */
    public static void openUserGuide() {
        File file;
        try {
            file = new File(SettingsManager.getInstallSettingsPath());
        } catch (Exception ex) {
            Dialogs.showError("Failure while locating User Guide", ex.getMessage());
            return;
        }
        if (!file.isFile()) {
            Dialogs.showWarning("Cannot Open User Guide", String.format("User Guide does not exist [%s]", file.getAbsoluteFile()));
        } else {
            openFile(file, ex -> Dialogs.showError("Failed to open User Guide", String.format("Unable to open the user guide. [%s]\n%s",
                    file.getPath(), ex.getMessage())), null);
        }

    }

    /**
     * Hands a file to the desktop's application off the JavaFX thread: on Linux the desktop call never returns when
     * it is made on that thread. A failure is reported on the JavaFX thread; after, if any, runs once the call returned.
     */
    public static void openFile(File file, Consumer<IOException> failed, Runnable after) {
        Thread opener = new Thread(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                // The failure callback runs later on the JavaFX thread, so it may show dialogs.
                Platform.runLater(() -> failed.accept(ex));
            }
            // after runs on the opener thread, not the JavaFX thread, and it runs after a failed
            // open too.
            if (after != null) {
                after.run();
            }
        });
        // A daemon thread, so a desktop call that never returns does not keep the JVM alive at
        // exit.
        opener.setDaemon(true);
        opener.start();
    }
    
    /**
     * Returns the absolute path of the location this class was loaded from, such as a JAR file or
     * a classes directory. A URISyntaxException yields null, and any other exception is wrapped in
     * a new Exception.
     */
    public static String getApplicationDirectory() throws Exception {
        try {
            File f;
            try {
                f = new File(DialogHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            } catch (URISyntaxException ex) {
                return null;
            }
            
            if (f == null) {
                try {
                    f = new File(DialogHelper.class.getResource("").toURI().getPath());
                } catch (URISyntaxException ex) {
                    return null;
                }
            }
            return f.getAbsolutePath();
        } catch (Exception ex) {
            throw new Exception("ERROR: Unable to obtain URI using getResource\n",ex);
        }
    }

}
