/*
 * Edits a single assignment mapping: its expression text, its default value and the action to take
 * on error. loadMapping copies the mapping into the controls and resolves the target's data type
 * for the expression builder. Validation first checks a candidate mapping built from the current
 * control values, then has the project rebuild the expression and writes the result back into the
 * text area. applyChanges runs that validation, copies the values into the stored mapping, raises
 * an UPDATE ChangeEvent and re-adds the mapping to its definition. An UPDATE event received
 * through update() reloads the controls from the mapping.
 */
package UI;

import Controls.ShortcutFriendlyTextArea;
import Controls.ShortcutFriendlyTextField;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import app.mapping.Project2;
import app.mapping.FieldMappingsDefinition;
import app.mapping.FieldMapping;
import app.mapping.AssignmentMapping;
import app.mapping.ChangeEvent;
import app.util.AppConstants;
import app.dialog.Dialogs;
import app.connection.LogEntry;
import expression.AssignmentExpression.DataType2;

/**
 * FXML Controller class
 *
 */
public class AssignmentMappingEditor extends MappingEditorBase implements Initializable 
{
    /**
     * Set by each loadMapping call, which casts the given FieldMapping to this type, so any other
     * mapping type fails there with a ClassCastException.
     */
    private AssignmentMapping assignmentMapping;
    private static final Tooltip tooltip = new Tooltip();
    /**
     * Target data type from resolveValue, stored at the end of loadMapping and handed to the
     * expression builder dialog.
     */
    private DataType2 expressionValue;
    
    @FXML 
    private AnchorPane paneMain;

    @FXML 
    private Label lblTitle;

    @FXML 
    private VBox paneAssignmentMapping;

    @FXML 
    private ShortcutFriendlyTextArea txtExpression;
    
    @FXML 
    private Label lblErrorAction;
    @FXML 
    private ComboBox<String> cboErrorAction;
    @FXML 
    private Label lblDefaultValue;
    @FXML 
    private ShortcutFriendlyTextField txtDefaultValue;    
    @FXML
    private Button btnApply;
    @FXML 
    private Button btnValidate;
    @FXML
    private Button btnRevert;
    
    @FXML
    private void handleApply(ActionEvent event) 
    {
    	try
    	{
    		// The boolean result is not needed here, because validateMapping has already reported
    		// any error in its own dialog.
    		applyChanges();
        }
        catch (Exception ex)
        {
        	Dialogs.showExceptionError(project, "Unexpected Error", ex);
        }
    }
             
    @FXML
    private void handleRevert(ActionEvent event) 
    {
    	try
    	{
    		// Only a dialog result of 1 restores the text. Revert resets the expression alone; the
    		// default value and the error action keep their edited values.
    		if (Dialogs.showOkCancel("Confirm Revert", 
    				"Do you want to return the assignment to its previous value?") == 1)
    		{
    			txtExpression.setText(assignmentMapping.getAssignment());
    		}
    	}
    	catch (Exception ex)
    	{
    		Dialogs.showExceptionError(project, "Unexpected Error", ex);
    	}    	
    }    
    
    @FXML
    private void handleValidate(ActionEvent event) 
    {
    	// On success, validateMapping has also replaced the expression text with the rebuilt form,
    	// so the user sees that text along with the message.
    	if (validateMapping())
    	{
    		Dialogs.showInfo("Assignment Validation", "The assignment is valid");
    	}
	}
    
     @FXML
    private void handleOpenExpressionBuilder(ActionEvent Event)
	{
    	Stage newStage = new Stage();
   
    	try
    	{

    		// The builder's layout is loaded from the classpath, and its controller must be an
    		// ExpressionEditor or the cast throws into the catch below.
    		FXMLLoader loader = new FXMLLoader(getClass().getResource("/UI/AssignmentExpressionDialog.fxml"));
    		Parent root = (Parent)loader.load();
    		ExpressionEditor controller = (ExpressionEditor)loader.getController();

    		Scene scene = new Scene(root);
    		newStage.setScene(scene);
    		// The dialog is window-modal to ownerStage, and showAndWait blocks here until it
    		// closes, so the result can be read on the next lines.
    		newStage.initModality(Modality.WINDOW_MODAL);
    		newStage.initOwner(ownerStage);
    		controller.setStage(newStage);
    		newStage.setTitle("Expression Builder");
    		controller.setup(project, this.mapping, expressionValue);
    		controller.setExpression(txtExpression.getText());
    		newStage.showAndWait();
    		// If the dialog was cancelled, the editor keeps the text it had before the builder
    		// opened.
    		if (!controller.isCancelled())
    		{
    			txtExpression.setText(controller.getExpression());
    		}
    	} catch (Exception ex)
    	{
    		Dialogs.showExceptionError(project, "Failed to Open Query Builder Dialog", ex);
    	}
   	
    }
    
    /**
     * Validation has two stages: candidate.validate checks the field values, and applyExpression
     * asks the project to build the expression. Only the first logged error is shown. The stored
     * mapping is never changed here.
     */
    private boolean validateMapping()
    {
    	// Validate a candidate mapping built from the current editor values
		AssignmentMapping candidate = new AssignmentMapping(this.mapping,  assignmentMapping.getTargetField(), 
				assignmentMapping.getTargetType(), txtExpression.getText(), txtDefaultValue.getText(), cboErrorAction.getValue());
		List<LogEntry> errorList = new ArrayList<>();
		if (!candidate.validate(errorList, "Assignment Mapping: "))
		{
			Dialogs.showError("Invalid Assignment Mapping", errorList.get(0).getMessage());
			return false;
		}
    	return applyExpression();
    }
    
    private boolean applyExpression()
    {
      try
      {
    	  // Whatever text project.applyAssignment returns replaces the editor text, so a
    	  // successful validation can change what the user typed.
    	  txtExpression.setText(buildExpression());
    	  return true;
      }
      catch (Exception ex)
      {
          // The exception message is passed through mapTargetName before it is shown; if that
          // gives null, the exception class name is shown instead.
          String msg = project.mapTargetName(ex.getMessage());
          if (msg == null)
          {
              msg = ex.getClass().getName();
          }
    	  Dialogs.showLoggedError(project, "Invalid Assignment", msg);
    	  return false;
      }    	
    	
    	
    }
    
    private String buildExpression() throws Exception
    {
      // The target type and field come from the stored mapping; only the expression text comes
      // from the editor.
      return project.applyAssignment(this.mapping.getFormDefinition(), 
    		  assignmentMapping.getTargetType(), assignmentMapping.getTargetField(), 
    		  txtExpression.getText());
    }
       
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	
    }
    
    @Override
        public boolean isInPane(Node n) 
        {
            return isDescendantOf(paneMain, n);
        }
    
    @Override
        public void loadMapping(Project2 p, FieldMappingsDefinition mappingDefinition, FieldMapping fieldMapping) 
        throws Exception
        {
    	
        	// Bind command shortcuts
        	if (project != p)
        	{
        		project = p;
                bindShortcut(btnApply.getScene(), btnApply, paneAssignmentMapping, KeyCode.A);
                cboErrorAction.setItems( FXCollections.observableArrayList(AssignmentMapping.getErrorActionNames()));
        	}
       	        
            this.mapping = mappingDefinition;
            this.assignmentMapping = (AssignmentMapping)fieldMapping;
            
            // All three controls are refilled on every call, which drops any unapplied edits.
            txtExpression.textProperty().set(assignmentMapping.getAssignment());
            txtDefaultValue.textProperty().set(assignmentMapping.getDefaultValue());
            cboErrorAction.setValue(assignmentMapping.getErrorActionLabel());
            lblTitle.textProperty().setValue(String.format("%s   [Assignment Expression Mapping]",  assignmentMapping.getTargetField()));
            // The default value field is enabled only while the error action is exactly "Set
            // Default". Binding again on a later load replaces the earlier binding.
            txtDefaultValue.disableProperty().bind(Bindings.notEqual(cboErrorAction.valueProperty(), 
            		new SimpleStringProperty("Set Default")));
            lblDefaultValue.disableProperty().bind(txtDefaultValue.disableProperty() );
            
            // This runs after the controls are filled. If a VARIABLE target has no matching
            // variable, resolveValue throws, and the caller receives the exception with the
            // controls already loaded.
            expressionValue = this.resolveValue(assignmentMapping);

        }

   @Override
   public boolean applyChanges()
   {
       // A valid expression has already been rewritten in txtExpression by then, so the rebuilt
       // text is the one stored.
       if (validateMapping())
       {
		   assignmentMapping.setAssignment(txtExpression.getText());		   
		   assignmentMapping.setDefaultValue(txtDefaultValue.getText());



		   assignmentMapping.setErrorActionLabel(cboErrorAction.getValue());	

		   // Observers, this editor among them, are told of the update; update() then reloads the
		   // controls from the values just stored.
		   assignmentMapping.notifyObservers(new ChangeEvent(assignmentMapping, ChangeEvent.ChangeType.UPDATE));
		   mapping.addMapping(assignmentMapping);	
		   return true;
       }
       return false;
   }

    @Override
    public FieldMapping getMapping() {
        return assignmentMapping;
    }
    
    @Override
    public Node getEditorNode()
    {
        return  txtExpression;
    }
    
    @Override
    public boolean hasChanges()
    {
    boolean changed = false;
     // Each check runs only while no difference has been found yet. equalsOrEmpty decides whether
     // values count as equal. The error action is read through comboText, so text typed into the
     // combo but not committed still counts.
     changed =  changed || !AppConstants.equalsOrEmpty( assignmentMapping.getAssignment(),txtExpression.getText());
     changed =  changed || !AppConstants.equalsOrEmpty( assignmentMapping.getDefaultValue(),txtDefaultValue.getText());
     changed =  changed || !AppConstants.equalsOrEmpty( assignmentMapping.getErrorActionLabel(),comboText(cboErrorAction));
          
        return changed;
    }

        @Override
        public synchronized void release()
        {
            super.release();
        }

        /**
         * @return the preferredHeight
         */
        @Override
        public double getPreferredHeight() {
            return paneMain.getPrefHeight();
        }
                
        @Override
        public void update(Observable o, Object arg)
        {
            // Only ChangeEvents of type UPDATE trigger a reload, and any exception from that
            // reload is dropped.
            super.update(o, arg);            
            if (arg instanceof ChangeEvent)
            {
                if (((ChangeEvent)arg).getType() == ChangeEvent.ChangeType.UPDATE)
                {
                     try
                    {      
                        this.loadMapping(this.project, mapping, this.assignmentMapping);
                    }
                    catch (Exception exp)
                    {
                    }
                }
            }
        }

      }
