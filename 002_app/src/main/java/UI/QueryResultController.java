/*
 * Shows how many records of a source form match an optional filter query, and lists the query's
 * variables in an editable table so their values can be changed and the count recalculated.
 * setStage must come before loadQuery, because loadQuery sets the stage title. loadQuery parses
 * the query and builds one row per known variable from the session, falling back to its store. It
 * then computes the first count. calculateCount gathers the rows into a name map, asks the source
 * server for a qualification and then for the match count. Closing by button or by the window
 * saves edited values to the session and, if the user agrees, to the store.
 */
package UI;

import Controls.EditingCell;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import app.convert.BaseServer.QualificationResult;
import app.dialog.Dialogs;
import app.dialog2.DialogHelper;
import app.mapping.Project2;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import expression.Expression.ExpressionType;
import expression.Query;
import expression.Variable;

public class QueryResultController implements Initializable {

	private Project2 session;
	private String sourceForm;
	private Stage stage;
	private Query queryFilter;
	/**
	 * Backing list for tblVariables, read by validation, counting and saving. loadQuery only
	 * appends to it and never clears it.
	 */
	private final ObservableList<VariableProperty> variableRows = FXCollections.observableArrayList();
	
    @FXML
    private TableView<VariableProperty> tblVariables;

    @FXML
    private TableColumn<VariableProperty, String> colIdentifier;

    @FXML
    private TableColumn<VariableProperty, String> colType;

    @FXML
    private TableColumn<VariableProperty, String> colValue;

    @FXML
    private Label lblCount;

    @FXML
    private Button btnUpdate;

    @FXML
    private Button btnClose;
    
    @FXML
    private VBox paneVariables;
    
    @FXML
    private Label lblHint;
    
    @FXML
    private Button btnVarSetNULL;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The NULL button is enabled only while a row is selected, so handleSetVariableNULL always
		// has a selected item.
		btnVarSetNULL.disableProperty().bind(tblVariables.getSelectionModel().selectedItemProperty().isNull());
	}
	
	public void setStage(Stage stage) {
		this.stage = stage;
		// A close from the window frame also saves edited values. This is skipped while session is
		// null, that is, before loadQuery has run.
		this.stage.setOnCloseRequest(new EventHandler() {
			@Override
			public void handle(Event event) {
				if (session == null) return;
				saveChangedValues();
			}
		});
	}
	
	public void loadQuery(Project2 project, String sourceForm, String query) throws Exception {
		session = project;
		this.sourceForm = sourceForm;
		stage.setTitle(String.format("Query Result Count: %s", sourceForm));
		// Becomes false when any query variable has no value in the session (or, for project
		// variables, in the store). In that case no count is computed on load and lblCount keeps
		// its current text.
		boolean canCalculate = true;
		VariableList projectVariables = session.getDefinition().getVariables();
		if (query == null || query.isEmpty()) {
			queryFilter = null;
			paneVariables.getChildren().clear();
			stage.setMinWidth(350);
		} else {
			queryFilter = new Query(ExpressionType.SOURCE_FILTER, query);
			// Variables
			Map<String, Variable> includedVariables = queryFilter.getVariables();
			if (includedVariables.size() > 0) {
				for (Map.Entry<String, Variable> e : includedVariables.entrySet()) {
					String value = session.getVariable(e.getKey());	
					VariableList.Variable var = projectVariables.findVariable(e.getKey());
					// Variables not in the project definition get no table row and no store
					// lookup. They still block calculation if the session has no value for them.
					if (var != null) {
						if (value == null) {
							value = session.getStore().getVariable(e.getKey());
						}
						variableRows.add(new VariableProperty(var, value));
						// Writes the resolved value into the session, so saveChangedValues later
						// sees only the user's edits as differences.
						session.setVariable(var.getName(), value);
					}
					if (value == null) canCalculate = false;
				}
				// The height grows with the rows, for example 3 variables give 30 + 3 * 25 = 105
				// pixels.
				tblVariables.setPrefHeight(30 + variableRows.size() * 25);
			} else {
				paneVariables.getChildren().clear();
				stage.setMinWidth(350);
			}
		}
		// Runs even when there are no rows, so the table is always bound to variableRows.
		initColumns();
		if (canCalculate) {
			if (validateVariableValues()) {
				try {
					calculateCount();
				} catch (Exception ex) {
					lblCount.setText("ERROR");
				}
			} else {
				lblCount.setText("<Invalid Values>");
			}
		}
	}

	private void initColumns() {
		// Column Set up Helpers
		Callback<TableColumn<VariableProperty, String>, TableCell<VariableProperty, String>> cellFactory = new Callback<TableColumn<VariableProperty, String>, TableCell<VariableProperty, String>>() {
			@Override
			public TableCell<VariableProperty, String> call(TableColumn<VariableProperty, String> p) {
				return new EditingCell<>(tblVariables, new TextField());
			}
		};

		colValue.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<VariableProperty, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<VariableProperty, String> t) {
				(t.getTableView().getItems().get(t.getTablePosition().getRow())).setValue(t.getNewValue());
			}
		});
		colValue.setCellFactory(cellFactory);
		colIdentifier.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<VariableProperty, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<VariableProperty, String> t) {
				return t.getValue().nameProperty();
			}
		});		
		colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<VariableProperty, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<VariableProperty, String> t) {
				return t.getValue().typeProperty().asString();
			}
		});		
		colValue.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<VariableProperty, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<VariableProperty, String> t) {
				return t.getValue().valueProperty();
			}
		});		
		tblVariables.setItems(variableRows);
		DialogHelper.fitColumnWidths(tblVariables, 0.4, 120, 0.6);
	}
	
	/**
	 * Stops at the first row whose validate throws. It reports the error and selects that row so
	 * the user can see which value failed.
	 */
	private boolean validateVariableValues() {
		for (VariableProperty v : variableRows) {
			try {
				v.validate();
			} catch (Exception ex) {
				Dialogs.showExceptionError(session, "Invalid Variable Value", ex);
				tblVariables.requestFocus();
				tblVariables.getSelectionModel().select(v);
				return false;
			}
		}
		return true;
	}

	void calculateCount() throws Exception {		
		Map<String, VariableProperty> valMap = new HashMap<>();
		for (VariableProperty v : variableRows) {
			valMap.put(v.nameProperty().getValue(), v);
		}
		QualificationResult qual = null;
		// With no filter query, qual stays null and countMatches is called with null.
		if (queryFilter != null) {
			qual = session.getSourceServer().buildQualification(sourceForm, valMap, queryFilter.toString());
		}
		long count = session.getSourceServer().countMatches(sourceForm, qual);
		lblCount.setText(Long.toString(count));
	}
	
	private void saveChangedValues() {
		try {
			boolean varsChanged = false;
			for (VariableProperty v : variableRows) {
				// A change means a non-null row value that differs, by String.equals, from the
				// session's current value for that name.
				if (v.getValue() != null && !(v.getValue().equals(session.getVariable(v.nameProperty().getValue())))) {
					session.setVariable(v.nameProperty().getValue(), v.getValue());
					varsChanged = true;
				}
			}
			if (varsChanged) {
				// The store is updated only when the dialog returns 1. Then every non-null row is
				// written, not only the changed ones, and the store is saved.
				if (Dialogs.showYesNo("Variable Values Changed", "Do you want to update the default variable values for execution?")
						== 1) {
						for (VariableProperty v : variableRows) {
							if (v.getValue() != null) session.getStore().setVariable(v.nameProperty().getValue(), v.getValue());
						}
						session.saveStore();
				}
			}
		} catch (Exception e) {
			// The class name is shown when the exception carries no message.
			Dialogs.showError("Error", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
		}		
	}
	
    @FXML
    private void handleUpdateCount(ActionEvent event) {
    	if (validateVariableValues()) {
    		try {
    			calculateCount();
    		} catch (Exception ex) {
    			// Unlike the first count in loadQuery, a failure here also shows the exception
    			// details.
    			lblCount.setText("ERROR");
    			Dialogs.showExceptionError(session, "Error Obtaining Count", ex);
    		}
    	} else {
    		lblCount.setText("<Invalid Values>");
    	}
    }

    @FXML
    private void handleClose(ActionEvent event) {
    	saveChangedValues();
    	stage.close();
    }

    @FXML
    private void handleSetVariableNULL(ActionEvent event) {
    	// Writes the literal text {NULL} as the row's value. It is saved like any other edit.
    	tblVariables.getSelectionModel().getSelectedItem().setValue("{NULL}");
    }
}
