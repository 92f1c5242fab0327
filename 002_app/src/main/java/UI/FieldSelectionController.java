/*
 * Drives a modal field picker: a table of FormField rows loaded from a FormCache and narrowed by
 * name text, field type, mandatory flag, mapping status and a custom-only check box. Callers wire
 * it with setContext first, since setObjectName and populateFilters use the cache; then come
 * setObjectName, optionally setMappedFieldNames, populateFilters and setStage. Apply, Clear and
 * Enter in the filter run applyFilters, which wraps the query result in a SortedList that follows
 * the table's sort order. Picking a row stores it and closes the stage, while cancelling clears
 * it.
 */
package UI;

import app.mapping.Project2;
import app.dialog.Dialogs;
import app.dialog2.StatusIcons;
import app.field.FormCache;
import app.field.FormField;
import app.connection.Logger;
import app.connection.LoggerProvider;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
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

public class FieldSelectionController implements LoggerProvider, Initializable {
	/**
	 * Names of already mapped fields; 'Mapped' uses them as the include set and 'Unmapped' as the
	 * exclude set, and null disables that filter.
	 */
	private Set<String>                                mappedFieldNames;
   private FormCache                           fieldService;
   private Project2                                 parentContext;
   private Stage                                      stage;
   /**
    * Set only by selectCurrentField and reset to null on cancel.
    */
   private FormField                               selectedField;
   private String                                    objectName;

   @FXML private Button                       btnApplyFilter;
   @FXML private TextField                 txtFieldNameFilter;
   @FXML private ComboBox<String>   cboMappingStatusFilter;
   @FXML private ComboBox<String>           cboFieldTypeFilter;
   @FXML private CheckBox                         chkMandatory;
   @FXML private CheckBox                          chkCustomOnly;
   @FXML private Button                           btnClearFilter;
   @FXML private Label                                  lblTitle;
   @FXML private TableView<FormField>           tblFields;
   @FXML private TableColumn<FormField,String>  colFieldName;
   @FXML private TableColumn<FormField,String>  colFieldLabel;
   @FXML private TableColumn<FormField,String>  colFieldID;
   @FXML private TableColumn<FormField,String>  colFieldType;
   @FXML private TableColumn<FormField,String>  colFieldProperties;
   @FXML private TableColumn<FormField,Boolean>  colCustomFlag;
   @FXML private Button               btnSelect;
   @FXML private Button                      btnCancel;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {

      // Select stays disabled while no row is selected.
      btnSelect.disableProperty().bind(tblFields.getSelectionModel().selectedItemProperty().isNull());
      setupTextColumn(colFieldName);
		setupTextColumn(colFieldLabel);
		setupCustomFlagColumn(colCustomFlag);
      colCustomFlag.setGraphic(StatusIcons.customIndicator());
		// Each row shows its field's description as a tooltip; rows that become empty drop it,
		// since rows are reused while scrolling.
		tblFields.setRowFactory (new Callback<TableView<FormField>,TableRow<FormField>>() {
			   @Override public TableRow<FormField> call(TableView<FormField> list) {
			        return new TableRow<FormField>() {
			            @Override
			            protected void updateItem(FormField item, boolean empty) {
			                super.updateItem(item, empty);
			                if (item == null) {
			                     setTooltip(null);
			                } else {
			                     Tooltip tooltip = new Tooltip();
			                     tooltip.setText(getItem().getDescription());
			                     setTooltip(tooltip);
			                }
			            }
			        };
			    }
		});
	}
	
	@Override
	public Logger getLogger () {
		// Depends on setContext having stored the project; before that call this dereferences
		// null.
		return parentContext.getLogger();
	}
	
	@FXML private void handleApplyFilterEvent(ActionEvent event) {
		// Emptying the items first means that, without a cache, the table stays empty rather than
		// showing old rows.
		tblFields.setItems(null);
		applyFilters();
	}
	
	/**
	 * Resets the text and both combo filters; the mandatory and custom-only check boxes keep their
	 * state.
	 */
	@FXML private void handleClearFilterEvent(ActionEvent event) {
		tblFields.setItems(null);
		txtFieldNameFilter.setText(null);
		cboMappingStatusFilter.setValue(null);
		cboFieldTypeFilter.setValue(null);
		applyFilters();
	}
	
	/**
	 * Enter applies the filters, Escape clears them, and Ctrl+Tab moves focus to the table;
	 * handleListKeyPress sends Ctrl+Tab back, so the pair toggles focus.
	 */
	@FXML private void handleFilterKeyPressEvent(KeyEvent event) {
		if (event.getCode() == KeyCode.ENTER) {
			applyFilters();
		}
		if (event.getCode() == KeyCode.ESCAPE) {
			handleClearFilterEvent(null);
		}
		if ((event.getCode() == KeyCode.TAB) && (event.isControlDown())) {
			tblFields.requestFocus();
		}
	}
	
   @FXML
   private void handleSelectEvent(ActionEvent event) {
   	selectCurrentField();
   }

    @FXML
    public void handleItemClickEvent(MouseEvent mouseEvent) {
    	// Only a primary-button double click picks the field; a single click just selects the row.
    	if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
    		if (mouseEvent.getClickCount() == 2) {
    			selectCurrentField ();
    		}
    	}
    }
	
	/**
	 * Enter picks the selected row, and Escape cancels and closes the window.
	 */
	private void handleListKeyPress (KeyEvent event) {
		if (event.getCode() == KeyCode.ENTER) {
			selectCurrentField();
		}
		if (event.getCode() == KeyCode.ESCAPE) {
			handleCancelEvent(null);
		}
		if ((event.getCode() == KeyCode.TAB) && (event.isControlDown())) {
			txtFieldNameFilter.requestFocus();
		}
	}
	
   @FXML private void handleCancelEvent(ActionEvent event) {
	   	// Nulling the choice before closing lets getSelectedField report a cancel as null.
	   	selectedField = null;
	   	stage.close();
	}
   
   public void populateFilters () {
   	// The null entry lets the user choose no mapping filter; applyFilters treats null as no
   	// restriction.
   	cboMappingStatusFilter.getItems().add("Mapped");
   	cboMappingStatusFilter.getItems().add("Unmapped");
   	cboMappingStatusFilter.getItems().add(null);
   	if (fieldService != null) {
   		// Without a cache the type list gets only the null entry.
   		cboFieldTypeFilter.setItems(fieldService.getFieldTypeNames());
   	}
   	cboFieldTypeFilter.getItems().add(null);
      // Each column reads the matching FormField property, so changes to a field's properties show
      // in the table.
      colFieldName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormField, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<FormField, String> t) {
                return t.getValue().nameProperty();
            }
      });
      colFieldLabel.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormField, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<FormField, String> t) {
                return t.getValue().labelProperty();
            }
      });
      colFieldType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormField, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<FormField, String> t) {
                return t.getValue().typeProperty();
            }
      });
      colFieldProperties.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormField, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<FormField, String> t) {
                return t.getValue().detailsProperty();
            }
      });
      colCustomFlag.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormField, Boolean>, ObservableValue<Boolean>>() {
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<FormField, Boolean> t) {
                return t.getValue().customProperty();
            }
      });
      colFieldID.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormField, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<FormField, String> t) {
                return t.getValue().idProperty();
            }
      });
   	// The first list loads only after the filters and columns are set up.
   	applyFilters ();
   }
   
   public void setContext (Project2 project, FormCache cache) {
	   fieldService  = cache;
	   parentContext = project;
	   // Column and check box visibility follow the server behind the cache; the cache must not be
	   // null here.
	   colCustomFlag.setVisible(fieldService.getServer().showsCustomFlag());
      chkCustomOnly.setVisible(fieldService.getServer().showsCustomFlag());
	   colFieldID.setVisible(fieldService.getServer().showsIdColumn());
	   colFieldLabel.setVisible(fieldService.getServer().showsLabelColumn());
   }
   
   public void setMappedFieldNames (Set<String> names) {
	   mappedFieldNames = names;
	   // Without mapped names the mapping status filter cannot be used.
	   cboMappingStatusFilter.setDisable(names == null);
   }
   
   public void setStage (Stage newStage) {
	   stage = newStage;
	   // Focus goes to the table when the window opens, so arrow keys act on the list at once.
	   stage.setOnShown(new EventHandler() {

		@Override
		public void handle(Event event) {
			tblFields.requestFocus();
		}
	   	
	   });
   }
   
   public void setObjectName (String name) {
	   // setContext must come first, because the cache resolves the title text, which carries the
	   // [#Field#] placeholder.
	   assert fieldService != null;
	   objectName =  name;
	   lblTitle.setText(fieldService.resolveSource(String.format("[#Field#] List : %s", name)));
   }
   
   /**
    * Null when nothing was picked or after a cancel.
    */
   public FormField getSelectedField () {
	   if (selectedField != null) {
		   return selectedField;
	   }
	   return null;
   }
   
   /**
    * Matches by name rather than identity, because the given field may come from another list; the
    * first match is selected and scrolled into view. A name missing from the current list leaves
    * the selection as it was, and null clears it.
    */
   public void selectField (FormField field) {
	   if (field != null) {
		   for (FormField candidate : tblFields.getItems()) {
			   if (candidate.getName().equals(field.getName())) {
				   tblFields.getSelectionModel().select(candidate);
				   tblFields.scrollTo(candidate);
				   return;
			   }
		   }
		   
	   } else {
		   tblFields.getSelectionModel().clearSelection();
	   }
   }
   
   private void applyFilters () {
	  // Cleared first so no old selection carries over into the new list.
	  tblFields.getSelectionModel().clearSelection();
	  // A combo value not present among its items is reset to null, which means no filter on that
	  // combo.
	  if (! cboFieldTypeFilter.getItems().contains(cboFieldTypeFilter.getValue())) {
		  cboFieldTypeFilter.setValue(null);
	  }
	  if (! cboMappingStatusFilter.getItems().contains(cboMappingStatusFilter.getValue())) {
		  cboMappingStatusFilter.setValue(null);
	  }
      if (fieldService != null) {
         try {
        	 Set<String> includeSet = null;
        	 Set<String> excludeSet = null;
        	 // For example, with mapped names {A, B}, 'Unmapped' asks findFields for fields other
        	 // than A and B, and 'Mapped' for only A and B; a null value applies neither set.
        	 if (cboMappingStatusFilter.valueProperty().getValue() != null ) {
        		 if( cboMappingStatusFilter.valueProperty().getValue().equals("Mapped")) {
        			 includeSet = mappedFieldNames;
        		 }
        		 if( cboMappingStatusFilter.valueProperty().getValue().equals("Unmapped")) {
        			 excludeSet = mappedFieldNames;
        		 }
        	 }
        	  ObservableList<FormField> list = fieldService.findFields(objectName, txtFieldNameFilter.getText(), cboFieldTypeFilter.getValue(), chkMandatory.isSelected(), excludeSet, includeSet);
        	 SortedList<FormField> sortedList;
        	 // The custom-only filter runs here on the returned list rather than inside
        	 // findFields.
        	 if (chkCustomOnly.isSelected()) {
        		 sortedList = new SortedList<FormField>(list.filtered(new Predicate<FormField>() {
						@Override
						public boolean test(FormField t) {return (Boolean) t.customProperty().getValue();}})); 
        	 } else {
        		 sortedList = new SortedList<FormField>(list);
        	 }
        	 tblFields.setItems(sortedList);
             // Binding the SortedList's comparator to the table's lets header clicks reorder the
             // rows, since the table cannot reorder a wrapped list itself.
             sortedList.comparatorProperty().bind(tblFields.comparatorProperty());
		} catch (Exception e) {
			// Query failures are shown in an error dialog, and the table keeps whatever items it
			// had.
			Dialogs.showExceptionError(parentContext, parentContext.mapTargetName("Failed to Populate [#Field#] List"), e);
		}
      }
      // Runs even when there is no cache.
      tblFields.sort();
   }
   
   private void selectCurrentField () {
   // With no row selected, an error dialog appears and the window stays open.
   if (tblFields.getSelectionModel().getSelectedItem() == null) {
	   Dialogs.showError(parentContext.mapTargetName("No [#Field#] Selected"), "Select from the list");
   } else {
	   selectedField = tblFields.getSelectionModel().getSelectedItem();
	   stage.close();
   }
}
  
   /**
    * Text cells get the 'mandatoryField' style class when their row's field is mandatory. The
    * class is removed for other rows and for empty cells, because cells are reused for other rows
    * while scrolling.
    */
   private void setupTextColumn(TableColumn<FormField, String> column) {
		   column.setCellFactory(new Callback<TableColumn<FormField, String>, TableCell<FormField, String>>() {
		           @Override
		           public TableCell<FormField, String> call(
		                       TableColumn<FormField, String> param) {
		               return new TableCell<FormField, String>() {                     
		                   @Override
		                   protected void updateItem(String item, boolean empty) {
		                       super.updateItem(item, empty);            
		                       if (! empty) {
		                           setText(item);
		                           // The row's item can be null during an update, and in that case
		                           // the style class is left as it was.
		                           if (this.getTableRow().getItem() != null) {
		                        	   if (this.getTableRow().getItem().isMandatory()) {
		                        		   this.getStyleClass().add("mandatoryField");
		                        	   } else {
		                        		   this.getStyleClass().remove("mandatoryField");
		                        	   }
		                           }
		                         } else {
		                          setText(null);
		                          this.getStyleClass().remove("mandatoryField");
		                       }
		                   }
		            };
		       }
		 });
}
   
 /**
  * The custom flag column shows an icon only for true; false, null and empty cells show nothing.
  */
 private void setupCustomFlagColumn(TableColumn<FormField, Boolean> column) {
	   column.setCellFactory (new Callback<TableColumn<FormField, Boolean>,TableCell<FormField, Boolean>>() {
		   @Override public TableCell<FormField, Boolean> call (TableColumn<FormField, Boolean> param) {
			   final TableCell<FormField, Boolean> cell = new TableCell<FormField, Boolean>() {
				   @Override
		           protected void updateItem(Boolean item, boolean empty) {
		               super.updateItem(item, empty);
		               if (empty || item == null || !item) {
		                  setGraphic(null);
		               } else {
		            	   	// Each cell gets a fresh icon, because a JavaFX node can have only one
		            	   	// parent at a time.
		            	   	Node graphic = StatusIcons.customIndicator();
		                  setGraphic(graphic);
		               }
		           }
		        };
		        return cell;
		   }
	   });
   }
}
