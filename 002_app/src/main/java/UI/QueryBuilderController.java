/*
 * Provides the controller for an expression editor that assembles a query string in a text area
 * from field, keyword, variable and operator buttons, then turns that text into a qualification
 * for a chosen server. configure must run once, after setStage, to pick the server context,
 * labels, visible rows and lists from the expression type. updateBindings and updateLoadingState
 * keep the add buttons and loading indicators in step with list loading and with the
 * use-current-source checkbox. buildQuery converts the text into a stored result or a stored error
 * message, which callers read through getQuery and getErrorMessage.
 */
package UI;

import Controls.FieldMappingComboBox;
import Controls.FieldsComboBox;
import Controls.SourceFieldComboBox;

import app.convert.BaseServer;
import app.dialog.Dialogs;
import app.field.FormField;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.Project2;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import app.util.AppConstants;
import expression.AbstractFunction;
import expression.Expression;
import expression.Keyword2;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Stage;

import javax.swing.text.Segment;

/**
 * FXML Controller class
 */
public class QueryBuilderController implements Initializable {

    @FXML
    private TextArea txtQuery;
    @FXML
    private FieldsComboBox cboField;
    @FXML
    private Label lblField;
    @FXML
    private ComboBox<Keyword2.KeywordDefinition> cboKeyword;
    @FXML
    private Button btnNot;
    @FXML
    private Button btnPlus;
    @FXML
    private Button btnMinus;
    @FXML
    private Button btnMultiply;
    @FXML
    private Button btnDivide;
    @FXML
    private Button btnAddField;
    @FXML
    private Button btnAddKeyword;
    @FXML
    private Button btnMOD;
    @FXML
    private Button btnLike;
    @FXML
    private ComboBox<VariableList.Variable> cboVariable;
    @FXML
    private Button btnAddVariable;
    @FXML
    private Label lblVariable;
    @FXML
    private FieldMappingComboBox cboTempVariables;
    @FXML
    private Button btnAddCurrentValue;
    @FXML
    private Label lblCurrentValue;
    @FXML
    private FieldMappingComboBox cboCurrentRecordTargetField;
    @FXML
    private SourceFieldComboBox cboCurrentRecordSourceField;
    @FXML
    private Label lblLoading;
    @FXML
    private ProgressBar pBarLoading;
    @FXML
    private CheckBox chkUseCurrentSource;
    
    private Stage stage;

    private String formName;
    private BaseServer queryContext;
    private BaseServer targetContext;
    /**
     * Last qualification produced by a successful buildQuery. It is left untouched when building
     * fails or the text is null.
     */
    private final Property<String> queryResult = new SimpleStringProperty();
    /**
     * Token-substituted message from the last failed buildQuery, cleared to null on success.
     */
    private final Property<String> errorMessage = new SimpleStringProperty();
    /**
     * Variable properties passed to getQualificationText for filter types. It is null for lookup
     * types, which use the data model instead.
     */
    private Map<String, VariableProperty> lookupFields;
    /**
     * Stays SOURCE_FILTER until configure replaces it. Every switch in the class reads it, so
     * configure must run before any button or builder call.
     */
    private Expression.ExpressionType rootType = Expression.ExpressionType.SOURCE_FILTER;
    private Project2 project;
    private DataMappingDefinition dataModel = null;
    /**
     * Re-runs updateBindings when the use-current-source checkbox changes, so the current-value
     * row switches between source and target fields. Any exception from the rebuild is discarded.
     */
    private InvalidationListener refreshListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            try {
                updateBindings();
            } catch (Exception ex) {;}
        }
    };

    @FXML
    private Label lblQuery;
    @FXML
    private GridPane paneComboBoxes;
    @FXML
    private Label lblKeyword;
    @FXML
    private Button btnAnd;
    @FXML
    private Button btnOr;
    @FXML
    private Button btnOpenBkt;
    @FXML
    private Button btnCloseBkt;
    @FXML
    private Button btnEquals;
    @FXML
    private Button btnNotEquals;
    @FXML
    private Button btnGreater;
    @FXML
    private Button btnGreaterEquals;
    @FXML
    private Button btnLessEquals;
    @FXML
    private Button btnLess;
    @FXML
    private Button btnString;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The field and keyword add buttons stay disabled until their combo has a value. The
        // variable button and label appear when either variable combo is visible, and configure
        // decides which one that is.
        this.btnAddField.disableProperty().bind(Bindings.isNull(cboField.valueProperty()));
        this.btnAddKeyword.disableProperty().bind(Bindings.isNull(cboKeyword.valueProperty()));
        this.btnAddVariable.visibleProperty().bind(cboTempVariables.visibleProperty().or(cboVariable.visibleProperty()));
        this.lblVariable.visibleProperty().bind(cboTempVariables.visibleProperty().or(cboVariable.visibleProperty()));
    }

    public void setStage(final Stage s) {
        this.stage = s;
    }
    
    /**
     * Sets up the builder for one expression type and loads its lists. SOURCE_LOOKUP and
     * TARGET_LOOKUP use temporary variables taken from the data model's field mappings and show
     * the current-value row. SOURCE_FILTER and TARGET_FILTER use project variables and hide that
     * row. Any other type throws before any list is loaded. Because it calls updateBindings, which
     * starts an asynchronous list load that reports back through updateLoadingState, the stage
     * must already be set.
     */
    public void configure(final String form, final DataMappingDefinition dmd, final Expression.ExpressionType qt) throws Exception {
        this.formName = form;
        this.project = dmd.getProject();
        this.rootType = qt;
        this.dataModel = dmd;
        switch (this.rootType) {
            case SOURCE_LOOKUP:
                this.queryContext = dmd.getProject().getSourceServer();
                this.lblField.setText(dmd.getProject().mapSourceName("Search [#Form#] [#Field#]"));
                this.lblVariable.setText("Temporary Variable");
                this.lookupFields = null;
                this.chkUseCurrentSource.setVisible(false);
                this.cboTempVariables.setMappings(dmd.getFieldMappings().getUnmodifiableMappings(), false, true);
                this.setCurrentValueVisible(true);
                break;
            case TARGET_LOOKUP:
                this.queryContext = dmd.getProject().getTargetServer();
                this.lblField.setText(dmd.getProject().mapSourceName("Search [#Form#] [#Field#]"));
                this.lblVariable.setText("Temporary Variable");
                this.lookupFields = null;
                this.chkUseCurrentSource.setVisible(true);
                this.cboTempVariables.setMappings(dmd.getFieldMappings().getUnmodifiableMappings(), false, true);
                this.setCurrentValueVisible(true);
                break;
            case TARGET_FILTER:
                this.queryContext = dmd.getProject().getTargetServer();
                this.lblField.setText(dmd.getProject().mapTargetName(this.lblField.getText()));
                this.lookupFields = dmd.getProject().getDefinition().getVariables().getPropertyMap();
                this.chkUseCurrentSource.setVisible(false);
                this.setCurrentValueVisible(false);
                break;
            case SOURCE_FILTER:
                this.queryContext = dmd.getProject().getSourceServer();
                this.lblField.setText(dmd.getProject().mapSourceName(this.lblField.getText()));
                this.lookupFields = dmd.getProject().getDefinition().getVariables().getPropertyMap();
                this.chkUseCurrentSource.setVisible(false);
                this.setCurrentValueVisible(false);
                break;
            default:
                throw new Exception("Root Type not Supported by Query Builder");
        }
        // Ticks the checkbox when the existing text already refers to source fields. This can only
        // happen for TARGET_LOOKUP.
        this.chkUseCurrentSource.setSelected(this.usesSourceReference(this.txtQuery.getText()));
        this.cboVariable.visibleProperty().set(this.rootType == Expression.ExpressionType.SOURCE_FILTER || this.rootType == Expression.ExpressionType.TARGET_FILTER);
        this.cboTempVariables.visibleProperty().set(this.rootType == Expression.ExpressionType.SOURCE_LOOKUP || this.rootType == Expression.ExpressionType.TARGET_LOOKUP);
        this.lblField.setText(this.queryContext.substituteTokens(this.lblField.getText()));
        // Keeps the field combo disabled while its list is neither loaded nor failed. It also
        // refreshes the shared loading indicator on every status change.
        final ChangeListener<Number> listStatusListener = new ChangeListener<Number>() {
            public void onStatusChanged(final ObservableValue observable, final Number oldValue, final Number newValue) {
                // status 2 = loaded, -1 = failed
                cboField.disableProperty().set( newValue.intValue() != 2 &&  newValue.intValue() != -1 );
                updateLoadingState();
            }
            @Override
            public void changed(ObservableValue<? extends Number> value, Number o, Number o1) {
                onStatusChanged(value, o, o1);
            }
        };
        // Loads the form's field list from the query server's shared cache. A failure is reported
        // later by updateLoadingState.
        this.cboField.loadFields(this.queryContext.getSharedCache(), form, null, listStatusListener);
        this.updateBindings();
        // The listener is added after the first updateBindings, so setting the checkbox in
        // configure does not trigger a second rebuild.
        this.chkUseCurrentSource.selectedProperty().addListener(refreshListener);
        this.cboKeyword.getItems().addAll(Keyword2.listKeywords(this.queryContext, true));
        // Operator buttons are disabled when the query server lacks the matching qualifier
        // support. All five arithmetic buttons share the single ARITH flag.
        this.btnLike.disableProperty().set(!this.queryContext.supportsQualifier(BaseServer.QualifierSupport.SUPPORT_QUALIFIER_LIKE));
        this.btnNot.disableProperty().set(!this.queryContext.supportsQualifier(BaseServer.QualifierSupport.SUPPORT_QUALIFIER_NOT));
        this.btnPlus.disableProperty().set(!this.queryContext.supportsQualifier(BaseServer.QualifierSupport.SUPPORT_QUALIFIER_ARITH));
        this.btnMinus.disableProperty().set(!this.queryContext.supportsQualifier(BaseServer.QualifierSupport.SUPPORT_QUALIFIER_ARITH));
        this.btnMultiply.disableProperty().set(!this.queryContext.supportsQualifier(BaseServer.QualifierSupport.SUPPORT_QUALIFIER_ARITH));
        this.btnDivide.disableProperty().set(!this.queryContext.supportsQualifier(BaseServer.QualifierSupport.SUPPORT_QUALIFIER_ARITH));
        this.btnMOD.disableProperty().set(!this.queryContext.supportsQualifier(BaseServer.QualifierSupport.SUPPORT_QUALIFIER_ARITH));
    }
    
    public Property<String> queryProperty() {
        return this.queryResult;
    }
    
    @FXML
    private void handleAddFieldEvent(ActionEvent event) {
        if (this.cboField.getValue() != null) {
            // Field names are wrapped in square brackets, for example a field named Status is
            // inserted as [Status].
            this.insertOperator(String.format("%s%s%s", "[", this.cboField.getValue().getName(), "]"));
        }
    }
    
    @FXML
    private void handleAddKeywordEvent(ActionEvent event) {
        if (this.cboKeyword.getValue() != null) {
            // Inserts the keyword's template name, spaced like an operator.
            this.insertOperator(this.cboKeyword.getValue().getTemplateName());
        }
    }
        
    @FXML
    private void handleAND(ActionEvent event) {
        this.insertOperator("AND");
    }

    @FXML
    private void handleOR(ActionEvent event) {
        this.insertOperator("OR");
    }

    @FXML
    private void handleNOT(ActionEvent event) {
        this.insertOperator("NOT");
    }

    @FXML
    private void handleOpenBkt(ActionEvent event) {
        // Brackets go in without padding spaces, unlike operators.
        this.insertRaw("(");
    }

    @FXML
    private void handleCloseBkt(ActionEvent event) {
        this.insertRaw(")");
    }

    @FXML
    private void handleEquals(ActionEvent event) {
        this.insertOperator("=");
    }

    @FXML
    private void handleNotEquals(ActionEvent event) {
        this.insertOperator("!=");
    }

    @FXML
    private void handleLessEquals(ActionEvent event) {
        this.insertOperator("<=");
    }

    @FXML
    private void handleLess(ActionEvent event) {
        this.insertOperator("<");
    }

    @FXML
    private void handleGreater(ActionEvent event) {
        this.insertOperator(">");
    }

    @FXML
    private void handleGreaterEquals(ActionEvent event) {
        this.insertOperator(">=");
    }

    @FXML
    private void handleAdd(ActionEvent event) {
        this.insertOperator("+");
    }

    @FXML
    private void handleSubtract(ActionEvent event) {
        this.insertOperator("-");
    }

    @FXML
    private void handleMultiply(ActionEvent event) {
        this.insertOperator("*");
    }

    @FXML
    private void handleDivide(ActionEvent event) {
        this.insertOperator("/");
    }

    @FXML
    private void handleMOD(ActionEvent event) {
        this.insertOperator("MOD");
    }

    @FXML
    private void handleAddStringValue(ActionEvent event) {
        this.insertRaw("''");
        this.txtQuery.positionCaret(this.txtQuery.getCaretPosition() - 1);
    }

    /**
     * Replaces any selection with the string exactly as given. It then moves the caret on by the
     * string's length from where it stands after the insert, and returns focus to the text area.
     */
    private void insertRaw(final String str) {
        if (this.txtQuery.getSelection() != null) {
            this.txtQuery.deleteText(this.txtQuery.getSelection());
        }
        this.txtQuery.insertText(this.txtQuery.getCaretPosition(), str);
        this.txtQuery.positionCaret(this.txtQuery.getCaretPosition() + str.length());
        this.txtQuery.requestFocus();
    }

    /**
     * Inserts the string with a single space on each side, adding a space only where the
     * neighbouring character is not already one. For example, with text "[A]" and the caret at 3,
     * inserting "=" adds a space (pos 4), writes "=" (pos 5), and adds no trailing space because 5
     * equals the length. The result is "[A] =" with the caret at 5. At position 0 no leading space
     * is added.
     */
    private void insertOperator(final String str) {
        if (this.txtQuery.getSelection() != null) {
            this.txtQuery.deleteText(this.txtQuery.getSelection());
        }
        int pos = this.txtQuery.getCaretPosition();
        if (pos > 0 && this.txtQuery.getText().charAt(pos - 1) != ' ') {
            this.txtQuery.insertText(pos, " ");
            pos++;
        }
        this.txtQuery.insertText(pos, str);
        pos += str.length();
        if (pos < this.txtQuery.getText().length() && this.txtQuery.getText().charAt(pos) != ' ') {
            this.txtQuery.insertText(pos, " ");
            pos++;
        }
        this.txtQuery.positionCaret(pos);
        this.txtQuery.requestFocus();
    }

    @FXML
    private void handleLIKE(ActionEvent event) {
        this.insertOperator("LIKE");
    }

    @FXML
    private void handleAddVariableEvent(ActionEvent event) {
        switch (this.rootType) {
            case SOURCE_LOOKUP:
            case TARGET_LOOKUP:
                if (this.cboTempVariables.getValue() != null) {
                    this.insertOperator(String.format("%s%s%s", "#", this.cboTempVariables.getValue().getTargetField(), "#"));
                }
                break;
            default:
                if (this.cboVariable.getValue() != null) {
                    this.insertOperator(String.format("%s%s%s", "#", this.cboVariable.getValue().getName(), "#"));
                }
                break;
        }
    }

    @FXML
    private void handleAddCurrentValueEvent(ActionEvent event) {
        switch (this.rootType) {
            case SOURCE_LOOKUP:
                if (this.cboCurrentRecordSourceField.getValue() != null) {
                    this.insertOperator(String.format("%s%s%s", "#", this.cboCurrentRecordSourceField.getValue().getName(), "#"));
                }
                break;
            case TARGET_LOOKUP:
                if (this.chkUseCurrentSource.isSelected()) {
                    if (this.cboCurrentRecordSourceField.getValue() != null) {
                        this.insertOperator(String.format("%s%s%s", "#SRC.", this.cboCurrentRecordSourceField.getValue().getName(), "#"));
                    }
                } else {
                    if (this.cboCurrentRecordTargetField.getValue() != null) {
                        this.insertOperator(String.format("%s%s%s", "#", this.cboCurrentRecordTargetField.getValue().getTargetField(), "#"));
                    }
                }
                break;
        }
    }

    public boolean isQueryChanged() {
        // Compares the last built result with the current text using AppConstants.equalsOrEmpty.
        return !AppConstants.equalsOrEmpty(this.queryResult.getValue(), this.txtQuery.getText());
    }

    /**
     * Converts the raw text into a server qualification through queryContext. Lookups pass the
     * form and data model with false for SOURCE_LOOKUP and true for TARGET_LOOKUP. Filters pass
     * lookupFields. Null text returns null and leaves both stored values unchanged.
     */
    public String buildQuery() throws Exception {
        final String qry;
        if (this.txtQuery.getText() != null) {
            try {
                switch (this.rootType) {
                    case SOURCE_LOOKUP:
                        qry = this.queryContext.getQualificationTextFromDmd(this.formName, this.dataModel, this.txtQuery.getText(), false);
                        break;
                    case TARGET_LOOKUP:
                        qry = this.queryContext.getQualificationTextFromDmd(this.formName, this.dataModel, this.txtQuery.getText(), true);
                        break;
                    default:
                        qry = this.queryContext.getQualificationText(formName, this.lookupFields, this.txtQuery.getText());
                        break;
                }
                this.queryResult.setValue(qry);
                this.errorMessage.setValue(null);
                return this.queryResult.getValue();
            } catch (Exception ex) {
                // Stores the message with server tokens substituted, then rethrows it wrapped
                // around the original exception so callers can show it.
                this.errorMessage.setValue(this.queryContext.substituteTokens(ex.getMessage()));
                throw new Exception(this.errorMessage.getValue(), ex);
            }
        } else {
            return null;
        }
    }

    /**
     * Loads text into the area with the caret at its end and syncs the checkbox to any #SRC.
     * reference in the text. It reports any exception as false rather than throwing, and a null
     * string puts the caret at 0.
     */
    public boolean setQueryText(final String strQry) {
        try {
            this.txtQuery.setText(strQry);
            this.txtQuery.positionCaret((strQry == null) ? 0 : strQry.length());
            this.chkUseCurrentSource.setSelected(this.usesSourceReference(strQry));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public String getQuery() {
        return this.queryResult.getValue();
    }

    public String getErrorMessage() {
        return this.errorMessage.getValue();
    }

    @FXML
    private void handleTextClick(final MouseEvent event) {
        // On a single click, selects the segment that AbstractFunction.extractSegment finds around
        // the caret, from offset to offset plus count. Nothing is selected when the text is null
        // or no segment is found.
        if (event.getClickCount() == 1 && event.getSource() instanceof TextInputControl) {
            final TextInputControl source = (TextInputControl)event.getSource();
            final Segment s;
            if (source.getText() != null && ((s = AbstractFunction.extractSegment(source.getText(), source.getCaretPosition())) != null)) {
                source.selectRange(s.offset, s.offset + s.count);
            }
        }
    }
    
    
    /**
     * Loading is shown while the field list is unfinished, or while the current source field list
     * is unfinished for SOURCE_LOOKUP. The scene cursor is read here, so stage must be set.
     */
    void updateLoadingState() {
        final boolean loading = (this.cboCurrentRecordSourceField.isFinished() == false && this.rootType == Expression.ExpressionType.SOURCE_LOOKUP) || this.cboField.isFinished() == false;
        this.lblLoading.visibleProperty().set(loading);
        this.pBarLoading.visibleProperty().set(loading);
        if (loading) {
            stage.getScene().setCursor(Cursor.WAIT);
        } else {
            stage.getScene().setCursor(Cursor.DEFAULT);
        }
        // Once nothing is loading, each list with status -1 adds its message to one report,
        // separated by blank lines, and has its status set to 2 so the same failure is not
        // reported on the next call. The title counts the failures, for example 1 Failure or 2
        // Failures.
        if (loading == false) {
            final StringBuilder s = new StringBuilder();
            int errorCount = 0;
            if (this.cboCurrentRecordSourceField.statusProperty().get() == -1) {
                if (s.length() > 0) {
                    s.append("\n\n");
                }
                s.append(project.mapSourceName(String.format("Failed to Load Current [#Field#] List.\n%s",  this.cboCurrentRecordSourceField.messageProperty().get())));            
                this.cboCurrentRecordSourceField.statusProperty().set(2);
                errorCount++;
            }
            if (this.cboField.statusProperty().get() == -1) {
                if (s.length() > 0) {
                    s.append("\n\n");
                }      
                s.append(project.mapSourceName(String.format("Failed to Load [#Field#] List.\n%s",  this.cboField.messageProperty().get())));            
                this.cboField.statusProperty().set(2);
                errorCount++;
            }
            if (errorCount > 0) {
                Dialogs.showLoggedError(project, 
                    String.format("%d Failure%s while initialising lists", errorCount, (errorCount == 1) ? "" : "s"),
                        s.toString());
            }
        }
    }
    
    /**
     * Chooses which current-value combo is shown and what enables the variable and current-value
     * buttons. It runs from configure and again on every checkbox change, so it first clears the
     * old binding on the variable button and hides both current-record combos.
     */
    private void updateBindings() throws Exception {
        this.btnAddVariable.disableProperty().unbind();
        this.cboCurrentRecordTargetField.setVisible(false);
        this.cboCurrentRecordSourceField.setVisible(false);
        // Source fields are used for SOURCE_LOOKUP, and for TARGET_LOOKUP when the checkbox is
        // ticked. Their list is reloaded from the project's source cache for the model's source
        // form on each pass.
        if (this.rootType == Expression.ExpressionType.SOURCE_LOOKUP ||
                (this.rootType == Expression.ExpressionType.TARGET_LOOKUP && this.chkUseCurrentSource.isSelected())
                ) {
            final ChangeListener<Number> sourceListStatusListener = new ChangeListener<Number>() {
                public void onStatusChanged(final ObservableValue observable, final Number oldValue, final Number newValue) {
                    cboCurrentRecordSourceField.disableProperty().set( newValue.intValue() != 2 &&  newValue.intValue() != -1 );
                    updateLoadingState();
                }
                @Override
                public void changed(ObservableValue<? extends Number> value, Number o, Number o1) {
                    onStatusChanged(value, o, o1);
                }
            };
            this.cboCurrentRecordSourceField.setVisible(true);
            this.lblCurrentValue.setText("Current Entry Source Field");
            this.cboCurrentRecordSourceField.loadFields(this.dataModel.getProject().getSourceCache(), this.dataModel.getSourceForm(), null, sourceListStatusListener);
            this.btnAddVariable.disableProperty().
                bind(Bindings.isNull(this.cboTempVariables.valueProperty()).
                or(this.cboTempVariables.disableProperty()));
            this.lblVariable.disableProperty().bind(this.cboCurrentRecordSourceField.disableProperty());
            this.btnAddCurrentValue.disableProperty().
                bind(Bindings.isNull(this.cboCurrentRecordSourceField.valueProperty()).
                or(this.cboCurrentRecordSourceField.disableProperty()));
        } else {
            // TARGET_LOOKUP without the checkbox offers the mapped target fields. Filter types
            // fall to the last branch, which offers project variables.
            if (this.rootType == Expression.ExpressionType.TARGET_LOOKUP) {
                this.lblCurrentValue.setText("Current Entry Target Field");
                this.cboCurrentRecordTargetField.setMappings(this.dataModel.getFieldMappings().getUnmodifiableMappings(), true, false);
                this.cboCurrentRecordTargetField.setVisible(true);
                this.btnAddVariable.disableProperty().
                        bind(Bindings.isNull(this.cboTempVariables.valueProperty()).
                        or(this.cboTempVariables.disableProperty()));
                this.lblVariable.disableProperty().bind(this.cboCurrentRecordTargetField.disableProperty());
                this.btnAddCurrentValue.disableProperty().
                        bind(Bindings.isNull(this.cboCurrentRecordTargetField.valueProperty()).
                        or(this.cboCurrentRecordTargetField.disableProperty()));
            } else {
                this.cboVariable.setItems(this.dataModel.getProject().getDefinition().getVariables().getVariables());
                this.cboVariable.setVisible(true);
                // Variable support is checked against the project's source server, whatever the
                // expression type.
                this.cboVariable.disableProperty().set(!this.dataModel.getProject().getSourceServer().supportsQualifier(BaseServer.QualifierSupport.SUPPORT_QUAL_VARIABLES));
                this.btnAddVariable.disableProperty().
                    bind(Bindings.isNull(this.cboVariable.valueProperty()).
                    or(this.cboVariable.disableProperty()));
                this.lblVariable.disableProperty().bind(this.cboVariable.disableProperty());
            }
        }
    }
    
    private boolean usesSourceReference(final String query) {
        // True only for TARGET_LOOKUP text containing #SRC., the prefix handleAddCurrentValueEvent
        // inserts for source fields. Every other type gives false.
        return this.rootType == Expression.ExpressionType.TARGET_LOOKUP && query.contains("#SRC.");     
    }
    
    /**
     * Collapses or restores grid rows 2 and 3, which hold the current-value controls, so the pane
     * needs at least four row constraints. A height of -1.0 lets JavaFX compute the size, while 0
     * shrinks the rows. Unmanaged controls also take no layout space.
     */
    private void setCurrentValueVisible(final boolean show) {
        final double rowHeight = (show) ? -1.0 : 0;
        this.paneComboBoxes.getRowConstraints().get(2).setMinHeight(rowHeight);
        this.paneComboBoxes.getRowConstraints().get(2).setMaxHeight(rowHeight);
        this.paneComboBoxes.getRowConstraints().get(2).setPrefHeight(rowHeight);         
        this.paneComboBoxes.getRowConstraints().get(3).setMinHeight(rowHeight);
        this.paneComboBoxes.getRowConstraints().get(3).setMaxHeight(rowHeight);
        this.paneComboBoxes.getRowConstraints().get(3).setPrefHeight(rowHeight);         
        this.cboCurrentRecordSourceField.setVisible(show);
        this.cboCurrentRecordTargetField.setVisible(show);
        this.lblCurrentValue.setVisible(show);
        this.btnAddCurrentValue.setVisible(show);
        this.cboCurrentRecordSourceField.setManaged(show);
        this.cboCurrentRecordTargetField.setManaged(show);
        this.lblCurrentValue.setManaged(show);
        this.btnAddCurrentValue.setManaged(show);        
    }
    
}
