/*
 * Abstract base for the mapping editor controllers. It holds the project, the field mappings
 * definition and the owner stage that subclasses use, and it declares the load, apply,
 * change-check and layout operations each editor implements. As an Observer it receives change
 * events; release detaches it from whatever getMapping returns. Shared helpers read the text of
 * editable combos, correct a combo's value when it loses focus, bind a keyboard shortcut limited
 * to one pane, test whether a node lies inside a pane and resolve the data type of a mapping's
 * target.
 */
package UI;

import Controls.FormsComboBox;
import Controls.SourceFieldComboBox;

import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import app.mapping.Project2;
import app.mapping.FieldMappingsDefinition;
import app.mapping.FieldMapping;
import app.mapping.VariableList.Variable;
import app.field.FormField;
import app.field.Form2;
import app.dialog2.DialogHelper;
import app.dialog.Dialogs;
import expression.AssignmentExpression.DataType2;

/**
 * FXML Controller class
 *
 */
public abstract class MappingEditorBase implements Observer, Initializable 
{
    protected Project2 project;
    protected FieldMappingsDefinition mapping;
    protected boolean changed = false;
    protected Stage ownerStage;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
    }
    
        /**
         * Returns false by default; subclasses override it to report whether a node lies in their
         * own pane.
         */
        public boolean isInPane(Node n) 
        {
            return false;
        }
    
    
    public abstract void loadMapping(Project2 project, FieldMappingsDefinition mapping, 
            FieldMapping mapping2) 
        throws Exception
        ;

    public abstract boolean applyChanges();

    public abstract FieldMapping getMapping();
    
    public abstract Node getEditorNode();
    
    public abstract boolean hasChanges();
    /**
     * @return the preferredHeight
     */
    public abstract double getPreferredHeight();
    
    public void setOwnerStage(Stage s)
	{
		ownerStage = s;		
	}
    
        /**
         * Removes this editor as an observer of its current mapping, so the mapping stops calling
         * update on it. Nothing happens when there is no mapping.
         */
        public synchronized void release()
        {
            if (this.getMapping() != null)
            {
                this.getMapping().deleteObserver(this);
            }
        }
        
        @Override
        public void update(Observable o, Object arg)
        {
        }
    
    /**
     * The definition's required source fields are passed to the field selection dialog together
     * with the project's source cache, and that dialog fills the combo.
     */
    protected void populateSourceCombo(ComboBox cbo) throws Exception
	{
		//Build set of required fields
        Set<String> required = mapping.getRequiredSourceFields();
        
 	   
		DialogHelper.openFieldSelectionDialog(this.project, ownerStage, mapping.getSourceForm(), 
				cbo, this.project.getSourceCache(), required);
   }
   
    /**
     * Acts only when focusLost is true, focused is false, the editor has text and the current
     * value is not among the items. The value then becomes the first item, or originalValue when
     * the list is empty. Example: with items "A" and "B" and a typed value "x", the combo is set
     * to "A".
     */
    protected void fixComboValue(ComboBox cbo, String originalValue, Boolean focusLost, Boolean focused)
	{
		if (focusLost && !focused)
		{
				// Auto select first item from prompt if there is one
			if (cbo.getEditor().getText().length() > 0)
			{
				if (!cbo.getItems().contains(cbo.valueProperty().getValue()))
				{
					if (cbo.getItems().size() > 0)
					{
							cbo.valueProperty().setValue(cbo.getItems().get(0));
					}
					else
					{
							cbo.valueProperty().setValue(originalValue);
					}
				}
			}

		}     	
	}
    
    public int confirmApply()
    {
        // Returns the showYesNo result unchanged; the message text is passed through
        // project.mapTargetName before it is shown.
        int result = Dialogs.showYesNo("Apply Changes?" , project.mapTargetName(String.format(
               "Do you want to apply the changes made to the mapping for [#Field#] '%s'?", getMapping().getTargetField())));;
        
        return result;        
    }
    
        protected String fieldValueText(SourceFieldComboBox cbo)
        {
            // A null value means nothing was selected, so the text typed in the editor is returned
            // instead of an item name.
            if (cbo.getValue() == null)
            {
                return cbo.getEditor().getText();
            }
            return cbo.getValue().getName();
        }

    /**
     * Returns the selected string or, when nothing is selected, the raw editor text; hasChanges
     * relies on this so uncommitted typing counts as a change.
     */
    protected String comboText(ComboBox<String> cbo)
    {
        if (cbo.getValue() == null)
        {
            return cbo.getEditor().getText();
        }
        return cbo.getValue();
    }
        
        protected String formsValueText(FormsComboBox cbo)
        {
            if (cbo.getValue() == null)
            {
                return cbo.getEditor().getText();
            }
            return cbo.getValue().getName();
        }

        /**
         * SHORTCUT_DOWN is Ctrl on most platforms and Cmd on macOS. put replaces any accelerator
         * already registered on this scene for the same combination. The button fires only while
         * the focus owner is inside scope, so several editors can share one scene without
         * triggering each other.
         */
        protected void bindShortcut(final Scene scene, final Button button, final Pane scope, KeyCode key)
        {
            // Fire the button on Shortcut+key while the focus is inside the scope pane
            scene.getAccelerators().put(new KeyCodeCombination(key, KeyCombination.SHORTCUT_DOWN), 
                                       new Runnable() 
                                       {
                                          public void run() 
                                          {
                                             if (isDescendantOf(scope, scene.getFocusOwner()))
                                             {
                                                button.fire();
                                             }
                                          }
                                       });
       }
    
        /**
         * Walks up from n and returns true as soon as a node on the path is a direct child of
         * parent, or when the walk reaches a node whose parent is parent. Example: n inside a VBox
         * V that is a child of P. The walk moves to V, whose parent is P, and the final check
         * returns true.
         */
        public boolean isDescendantOf(Pane parent, Node n)
        {
           Node node = n;
           while (node.getParent() != null && node.getParent() != parent)
           {
               if(parent.getChildren().contains(node))
               {
                   return true;
               }
               else
               {
                    node = node.getParent();
               }
           }           
           return (parent.getChildren().contains(node)
                 || node.getParent()== parent);
        }   
        
    /**
     * A VARIABLE target is looked up among the form definition's variables, and a missing variable
     * throws. Every other target type is resolved from the project's target cache using the target
     * form and field.
     */
    public DataType2 resolveValue(FieldMapping fieldMapping) 
            throws Exception
    {
        switch(fieldMapping.getTargetType())
        {
            case VARIABLE:
                Variable variable = mapping.getFormDefinition().getVariables().findVariable(fieldMapping.getTargetField()); 
                if (variable != null) 
                {
                        return variable.getType();				
                }
                else
                {
                        throw new Exception(String.format("Temporary Variable %s does not exist", 
                                        fieldMapping.getTargetField()));

                }
            default:                  
                return project.getTargetCache().getFieldDataType(mapping.getTargetForm(), fieldMapping.getTargetField());
        }
    }
}
