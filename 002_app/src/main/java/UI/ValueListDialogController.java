/*
 * Lets the user pick one choice value of a form field from a filterable table. The chosen value is
 * returned through getSelectedValue after the stage closes. setup must come first, because
 * setFormAndField asserts the value provider and uses it to build the title. initFilters installs
 * the column factories and runs the first applyFilter with whatever form and field names are set.
 * applyFilter turns the text filter and the Mapped/Unmapped choice into include or exclude sets
 * built from valueSet, and asks the FormCache for matching values. Selecting by button, Enter or
 * double-click stores the value and closes the stage, while Cancel clears it first.
 */
package UI;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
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

import app.connection.Logger;
import app.connection.LoggerProvider;
import app.dialog.Dialogs;
import app.field.ChoiceOption;
import app.field.FormCache;
import app.mapping.Project2;

public class ValueListDialogController implements LoggerProvider, Initializable {

	/**
	 * Values counted as mapped by the status filter. When it is null the status combo is disabled
	 * and neither set is applied.
	 */
	private Set<String> valueSet;
	private FormCache valueProvider;
	private Project2 session;
	private Stage stage;
	/**
	 * Result of the dialog. It is set only by chooseSelected and reset by Cancel, so closing from
	 * the window frame leaves it as it was.
	 */
	private ChoiceOption selectedValue;
	private String formName;
	private String fieldName;
	
    @FXML
    private Button btnApplyFilter;

    @FXML
    private TextField txtValueFilter;

    @FXML
    private ComboBox<String> cboMappingStatusFilter;

    @FXML
    private Button btnClearFilter;

    @FXML
    private Label lblTitle;

    @FXML
    private TableView<ChoiceOption> tblValues;

    @FXML
    private TableColumn<ChoiceOption, String> colValue;

    @FXML
    private TableColumn<ChoiceOption, String> colValueLabel;

    @FXML
    private Button btnSelect;

    @FXML
    private Button btnCancel;
    
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Select stays disabled until a row is chosen, though chooseSelected still checks for the
		// keyboard and mouse paths.
		btnSelect.disableProperty().bind(tblValues.getSelectionModel().selectedItemProperty().isNull());
        tblValues.setRowFactory(new Callback<TableView<ChoiceOption>, TableRow<ChoiceOption>>() {
            @Override
            public TableRow<ChoiceOption> call(TableView<ChoiceOption> list) {
                return new TableRow() {
        			@Override
        			public void updateItem(Object item, boolean empty) {
        				super.updateItem(item, empty);
        				// Rows are reused as the table scrolls, so an empty row must drop the
        				// tooltip left from its previous item.
        				if (item == null) {
        					setTooltip(null);
        				} else {
		    				final Tooltip tooltip = new Tooltip();
		    				tooltip.setText(((ChoiceOption)getItem()).describe());
		    				setTooltip(tooltip);
        				}
        			}
                };
            }
        });
	}

	@Override
	public Logger getLogger() {
		// Depends on setup having set session; before that, this call fails.
		return session.getLogger();
	}
	
    @FXML
    private void handleApplyFilterEvent(ActionEvent event) {
    	// Items are detached before refilling. If applyFilter returns early or fails, the table is
    	// left empty.
    	tblValues.setItems(null);
    	applyFilter();
    }

    @FXML
    private void handleClearFilterEvent(ActionEvent event) {
    	tblValues.setItems(null);
        // Both filters go back to null, so applyFilter passes null text and no include or exclude
        // set.
        txtValueFilter.setText(null);
        cboMappingStatusFilter.setValue(null);
    	applyFilter();
    }

    @FXML
    private void handleFilterKeyPressEvent(KeyEvent event) {
    	// Enter refilters without detaching the items first. Escape clears all filters, and
    	// Ctrl+Tab moves focus to the table.
    	if (event.getCode() == KeyCode.ENTER) applyFilter();
    	if (event.getCode() == KeyCode.ESCAPE) handleClearFilterEvent(null);
    	if (event.getCode() == KeyCode.TAB && event.isControlDown()) tblValues.requestFocus();
    }

    @FXML
    private void handleSelectEvent(ActionEvent event) {
    	chooseSelected();
    }
    
    @FXML
    public void handleItemClickEvent(MouseEvent mouseEvent) {
    	if(mouseEvent.getButton().equals(MouseButton.PRIMARY)
    	    	&& mouseEvent.getClickCount() == 2){
        	chooseSelected();
    	}
    }
    
    private void handleListKeyPress(KeyEvent event) {
    	if (event.getCode() == KeyCode.ENTER) chooseSelected();
    	if (event.getCode() == KeyCode.ESCAPE) handleCancelEvent(null);
    	if (event.getCode() == KeyCode.TAB && event.isControlDown()) txtValueFilter.requestFocus();
    }
    
    @FXML
    private void handleCancelEvent(ActionEvent event) {
    	selectedValue = null;
    	stage.close();
    }
    
    public void initFilters() {
    	cboMappingStatusFilter.getItems().add("Mapped");
    	cboMappingStatusFilter.getItems().add("Unmapped");
    	// The null entry lets the user return the combo to "no status filter".
    	cboMappingStatusFilter.getItems().add(null);
		colValue.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ChoiceOption, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<ChoiceOption, String> t) {
				return t.getValue().valueProperty();
			}
		});		
		colValueLabel.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ChoiceOption, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<ChoiceOption, String> t) {
				return t.getValue().labelProperty();
			}
		});
		applyFilter();
    }

	public void setup(Project2 project, FormCache valueProvider) {
		this.valueProvider = valueProvider;
		this.session = project;
	}

	public void setValueSet(Set<String> values) {
		this.valueSet = values;
		cboMappingStatusFilter.setDisable(values == null); 		
	}
	
	public void setStage(Stage stage) {
		this.stage = stage;
		// The table gets focus when shown, so arrow keys and Enter work at once.
		this.stage.setOnShown(new EventHandler() {
			@Override
			public void handle(Event event) {
				tblValues.requestFocus();				
			}
		});
	}
	
	public void setFormAndField(String form, String field) {
		assert valueProvider != null;
		this.formName = form;
		this.fieldName = field;
		lblTitle.setText(valueProvider.resolveSource(String.format("Value List : %s [%s]", field, form)));
	}

	public ChoiceOption getSelectedValue() {
		// Null means the user cancelled, closed the window, or never chose a value.
		if (selectedValue != null) return selectedValue;
		else return null;
	}

	public void selectValue(ChoiceOption selected) {
		if (selected != null) {
			for (ChoiceOption choice : tblValues.getItems()) {
				// Matches by value string and selects the first match. If no row matches, the
				// current selection is left unchanged.
				if (choice.getValue().equals(selected.getValue())) {
					tblValues.getSelectionModel().select(choice);
					tblValues.scrollTo(choice);
					return;
				}
			}
		} else {
			tblValues.getSelectionModel().clearSelection();
		}
	}
	
	private void applyFilter() {
		tblValues.getSelectionModel().clearSelection();
		// Any combo value other than the three listed items is reset to null before the sets are
		// chosen.
		if (!cboMappingStatusFilter.getItems().contains(cboMappingStatusFilter.getValue())) {
			cboMappingStatusFilter.setValue(null);
		}
		if (valueProvider == null) return;
		try {
			Set<String> includeSet = null;
			Set<String> excludeSet = null;
			// "Mapped" keeps only values in valueSet and "Unmapped" drops them. With no status, or
			// a null valueSet, both sets stay null.
			if (cboMappingStatusFilter.valueProperty().getValue() != null) {
				if (cboMappingStatusFilter.valueProperty().getValue().equals("Mapped")) {
					includeSet = valueSet;
				}
				if (cboMappingStatusFilter.valueProperty().getValue().equals("Unmapped")) {
					excludeSet = valueSet;
				}
			}
			tblValues.setItems(valueProvider.findFieldValues(formName, fieldName, txtValueFilter.getText(), excludeSet, includeSet));
		} catch (Exception e) {
			Dialogs.getInstance().showExceptionError(session, "Failed to Populate Value List", e);
		}
	}
	
	private void chooseSelected() {
		// Without a selection an error is shown and the dialog stays open.
		if (tblValues.getSelectionModel().getSelectedItem() == null) {
			Dialogs.showError("No Value Selected", "Select from the list");
		} else {
			selectedValue = tblValues.getSelectionModel().getSelectedItem();
			stage.close();
		} 
	}
	

}
