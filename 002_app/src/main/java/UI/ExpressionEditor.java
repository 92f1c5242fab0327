/*
 * Backs a dialog for writing an expression in a text area, helped by pickers for source fields,
 * functions, keywords and temporary variables and by operator buttons. Each picker or button
 * inserts text at the caret, either raw or as a space-padded token. setStage and then setup must
 * run after FXML loading: setup stores the session, mapping and target type, fills the lists, and
 * starts loading source fields, whose status changes drive the loading indicator and error report.
 * OK parses the text through the source server; on success it replaces the text with the parsed
 * form and hides the stage, and on failure the dialog stays open.
 */
package UI;

import Controls.ControlUtilities;
import Controls.FieldMappingComboBox;
import Controls.ShortcutFriendlyTextArea;
import Controls.SourceFieldComboBox;

import app.dialog2.DialogHelper;
import app.dialog.Dialogs;
import expression.AbstractFunction;
import expression.AssignmentExpression.DataType2;
import expression.Keyword2;
import expression.Keyword2.KeywordDefinition;
import app.mapping.FieldMappingsDefinition;
import app.mapping.Project2;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.swing.text.Segment;

public class ExpressionEditor implements Initializable {

    @FXML
    private Label lblTitle;

    @FXML
    private ShortcutFriendlyTextArea txtExpression;

    @FXML
    private Label lblSourceField;

    @FXML
    private SourceFieldComboBox cboSourceField;

    @FXML
    private Button btnAddField;

    @FXML
    private Button btnSearchSourceField;

    @FXML
    private Label lblFunction;

    @FXML
    private ComboBox<String> cboFunction;

    @FXML
    private FieldMappingComboBox cboTempVariables;

    @FXML
    private Button btnAddFunction;

    @FXML
    private Button btnAddTempVariable;

    @FXML
    private Label lblSourceField1;

    @FXML
    private Label lblKeyword;

    @FXML
    private ComboBox<KeywordDefinition> cboKeyword;

    @FXML
    private Button btnAddKeyword;

    @FXML
    private Button btnOpenBkt;

    @FXML
    private Button btnCloseBkt;

    @FXML
    private Button btnValueString;

    @FXML
    private Button btnPlus;

    @FXML
    private Button btnMinus;

    @FXML
    private Button btnMultiply;

    @FXML
    private Button btnDivide;

    @FXML
    private Button btnMOD;

    @FXML
    private ProgressBar pBarLoading;

    @FXML
    private Label lblLoading;
    /**
     * The tooltip is static, so every editor instance shares it. Its text follows whichever
     * function combo last changed value.
     */
    private static final Tooltip functionTooltip = new Tooltip();

    private Project2 session;
    private FieldMappingsDefinition fieldMapping;
    private DataType2 targetDataType;
    private Stage stage;
    private boolean cancelled = false;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Adding a field needs a chosen field and an enabled combo. The combo is disabled while
        // the source field list is not in a usable status.
        btnAddField.disableProperty().bind(Bindings.or(cboSourceField.disableProperty(), Bindings.isNull(cboSourceField.valueProperty())));
        btnAddFunction.disableProperty().bind(Bindings.isNull(cboFunction.valueProperty()));
        btnAddKeyword.disableProperty().bind(Bindings.isNull(cboKeyword.valueProperty()));
        btnAddTempVariable.disableProperty().bind(Bindings.isNull(cboTempVariables.valueProperty()).or(cboTempVariables.disableProperty()));

        cboFunction.setItems(FXCollections.observableArrayList(AbstractFunction.getSortedNames()));

        // Set up Tooltip Styling        
        functionTooltip.getScene().getRoot().getStylesheets().add(ITSMBridge.class.getResource("ITSMBridge.css").toExternalForm());
        functionTooltip.getScene().getRoot().getStyleClass().add("tooltip");
        functionTooltip.getStyleClass().clear();

        //Atach Tooltip
        ControlUtilities.attachTooltip(cboFunction, functionTooltip);

    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * The order matters: the status listener is registered through configure, and the function
     * listener is added before loadFields starts loading. Because status changes call
     * updateLoadingState, which uses the stage's scene, setStage must come before this method.
     */
    public void setup(Project2 session, FieldMappingsDefinition fieldMapping, DataType2 targetDataType) throws Exception {
        this.session = session;
        this.fieldMapping = fieldMapping;
        this.targetDataType = targetDataType;

        cboFunction.setItems(FXCollections.observableArrayList(AbstractFunction.getSortedNames()));
        cboKeyword.setItems(FXCollections.observableArrayList(Keyword2.listKeywords(session.getSourceServer(), false)));

        // The label's current text is passed through the session's source-name mapping and written
        // back.
        lblSourceField.setText(session.mapSourceName(lblSourceField.getText()));

        cboKeyword.setItems(FXCollections.observableArrayList(Keyword2.listKeywords(session.getSourceServer(), false)));

        // Add Listener for source field list change
        ChangeListener<Number> listStatusListener = new ChangeListener<Number>() {
            public void statusChanged(ObservableValue observable, Number oldValue, Number newValue) {
                // The combo is enabled only for status 2 or -1, where -1 is the failure status
                // reported in updateLoadingState. Every other status keeps it disabled. The
                // loading indicator is refreshed on each change.
                cboSourceField.disableProperty().set(!((newValue.intValue() == 2) || (newValue.intValue() == -1)));
                updateLoadingState();
            }

            @Override
            public void changed(ObservableValue<? extends Number> value, Number o, Number o1) {
                statusChanged(value, o, o1);
            }
        };

        // Add listner
        cboSourceField.configure(session, fieldMapping.getSourceForm(), listStatusListener);
        cboTempVariables.setMappings(fieldMapping.getUnmodifiableMappings(), false, true);

        cboFunction.valueProperty().addListener(new ChangeListener<String>() {
            public void functionChanged(ObservableValue observable, String oldValue, String newValue) {
                if (newValue != null) {
                    // Shows the chosen function's description in the shared tooltip, and a cleared
                    // choice empties it.
                    functionTooltip.setText(AbstractFunction.describeFunction(newValue));
                } else {
                    functionTooltip.setText(null);
                }
            }

            @Override
            public void changed(ObservableValue<? extends String> value, String o, String o1) {
                functionChanged(value, o, o1);
            }
        });
        cboSourceField.loadFields();
    }

    public void setExpression(String exp) {
        txtExpression.setText(exp);
        // The caret goes to the end of the text, or to 0 when the expression is null.
        txtExpression.positionCaret(exp == null ? 0 : exp.length());
    }

    public String getExpression() {
        return txtExpression.getText();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @FXML
    private void handleOpenBkt(ActionEvent event) {
        insertText("(");
    }

    @FXML
    private void handleCloseBkt(ActionEvent event) {
        insertText(")");
    }

    @FXML
    private void handleAdd(ActionEvent event) {
        insertToken("+");
    }

    @FXML
    private void handleSubtract(ActionEvent event) {
        insertToken("-");
    }

    @FXML
    private void handleMultiply(ActionEvent event) {
        insertToken("*");
    }

    @FXML
    private void handleDivide(ActionEvent event) {
        insertToken("/");
    }

    @FXML
    private void handleMOD(ActionEvent event) {
        insertToken("MOD");
    }

    @FXML
    private void handleAddStringValue(ActionEvent event) {
        // Two quotes are inserted and the caret steps back one so typing lands between them. For
        // example, caret 5 becomes 7 after the insert, then 6.
        insertText("''");
        txtExpression.positionCaret(txtExpression.getCaretPosition() - 1);
    }

    @FXML
    private void handleAddFieldEvent(ActionEvent event) {
        if (cboSourceField.getValue() != null) {
            // Source fields are written in square brackets; a field named Status becomes [Status],
            // padded with spaces as a token.
            insertToken(String.format("%s%s%s", "[", cboSourceField.getValue().getName(), "]"));
        }

    }

    @FXML
    private void handleAddTempVariableEvent(ActionEvent event) {
        if (cboTempVariables.getValue() != null) {
            // Temporary variables are written as the mapping's target field enclosed in # marks.
            insertToken(String.format("%s%s%s", "#", cboTempVariables.getValue().getTargetField(), "#"));
        }
    }

    @FXML
    private void handleAddKeywordEvent(ActionEvent event) {
        if (cboKeyword.getValue() != null) {
            insertToken(cboKeyword.getValue().getTemplateName());
        }
    }

    @FXML
    private void handleAddFunctionEvent(ActionEvent event) {
        if (cboFunction.getValue() != null) {
            try {
                // The function's signature is inserted raw. If getSignature throws, the fallback
                // is name() with the caret placed between the parentheses.
                insertText(AbstractFunction.getSignature(cboFunction.getValue()));
            } catch (Exception ex) {
                insertText(String.format("%s()", cboFunction.getValue()));
                txtExpression.positionCaret(txtExpression.getCaretPosition() - 1);
            }
        }
    }

    @FXML
    private void handleTextClick(MouseEvent event) {
        // A single click in the text selects the segment that extractSegment finds around the
        // caret. Nothing is selected when it returns null.
        if ((event.getClickCount() == 1) && (event.getSource() instanceof TextInputControl)) {
            TextInputControl source = (TextInputControl) event.getSource();
            if (source.getText() != null) {
                Segment s = AbstractFunction.extractSegment(source.getText(), source.getCaretPosition());
                if (s != null) {
                    source.selectRange(s.offset, s.offset + s.count);
                }
            }
        }
    }

    @FXML
    private void handleSourceFieldSearchAction(ActionEvent event) {
        try {
            openSourceFieldSearch(cboSourceField);
        } catch (Exception ex) {
            Dialogs.showExceptionError(session, session.mapTargetName("Unable to Open [#Field#] Search Dialog"), ex);
        }
    }

    @FXML
    private void handleOKAction(ActionEvent event) {
        try {
            // The text is parsed against the mapping's form definition and the target data type,
            // then replaced with the parsed expression's string form. Any exception shows an error
            // and leaves the text, the cancelled flag and the open dialog as they were.
            txtExpression.setText(session.getSourceServer().parseAssignment(fieldMapping.getFormDefinition(), txtExpression.getText(), targetDataType).toString());
            cancelled = false;
            stage.hide();
        } catch (Exception ex) {
            Dialogs.showExceptionError(session, "Invalid Expression", ex);
        }
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        // The stage is only hidden, and the typed text is kept. Callers should check isCancelled
        // before using getExpression.
        cancelled = true;
        stage.hide();
    }

    /**
     * The dialog receives the source form, the source cache, the mapping's required source fields
     * and the combo box itself.
     */
    protected void openSourceFieldSearch(ComboBox cbo) throws Exception {
        Set<String> m = fieldMapping.getRequiredSourceFields();
        DialogHelper.openFieldSelectionDialog(session, stage, fieldMapping.getSourceForm(), cbo, session.getSourceCache(), m);
    }

    /**
     * Any selection is deleted first, so the inserted text replaces it. The caret then moves to
     * the end of the insert, and focus returns to the text area.
     */
    private void insertText(String str) {
        int removeCount = 0;
        if (txtExpression.getSelection() != null) {
            txtExpression.deleteText(txtExpression.getSelection());
        }
        int pos = txtExpression.getCaretPosition();

        txtExpression.insertText(pos, str);
        txtExpression.positionCaret(pos + str.length());
        txtExpression.requestFocus();
    }

    /**
     * Inserts str as a token, adding a space before it when the previous character is not a space
     * and after it when the next one is not. For example, "ab" with the caret at 1 becomes "a + b"
     * with the caret at 4. No space is added at the very start or the very end of the text.
     */
    private void insertToken(String str) {
        if (txtExpression.getSelection() != null) {
            txtExpression.deleteText(txtExpression.getSelection());

        }

        int pos = txtExpression.getCaretPosition();
        if (pos > 0) {
            if (txtExpression.getText().charAt(pos - 1) != ' ') {
                txtExpression.insertText(pos, " ");
                pos++;
            }
        }

        // Insert Token
        txtExpression.insertText(pos, str);
        pos += str.length();
        if (pos < txtExpression.getText().length()) {
            if (txtExpression.getText().charAt(pos) != ' ') {
                txtExpression.insertText(pos, " ");
                pos++;
            }
        }
        txtExpression.positionCaret(pos);
        txtExpression.requestFocus();

    }

    void updateLoadingState() {
        // Loading lasts until the source combo reports finished. Meanwhile the label and progress
        // bar are visible and the scene shows a wait cursor.
        boolean loading = !(cboSourceField.isFinished());
        lblLoading.visibleProperty().set(loading);
        pBarLoading.visibleProperty().set(loading);

        if (loading) {
            stage.getScene().setCursor(Cursor.WAIT);
        } else {
            stage.getScene().setCursor(Cursor.DEFAULT);
        }

        if (!loading) {
            StringBuilder s = new StringBuilder();
            int errorCount = 0;
            // Check the status of the source field list
            if (cboSourceField.statusProperty().get() == -1) {
                if (s.length() > 0) {
                    s.append("\n\n");
                }
                s.append(session.mapTargetName(String.format("Failed to Load Source Server [#Field#] List.\n%s", cboSourceField.messageProperty().get())));
                errorCount++;
            }

            if (errorCount > 0) {
                // The summary uses a plural suffix: one failure reads "1 Failure while
                // initialising lists", and two read "2 Failures".
                Dialogs.showLoggedError(session, String.format("%d Failure%s while initialising lists", errorCount, errorCount == 1 ? "" : "s"), s.toString());

            }
        }

    }

    @FXML
    private Button btnAddTempValue;

}
