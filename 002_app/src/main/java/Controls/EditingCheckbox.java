/*
 * Table cell that always shows a supplied CheckBox and binds its selected state in both directions
 * to the row's cell-value property. As cells are reused, the binding moves to each new row's
 * property.
 */
package Controls;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;

public class EditingCheckbox<T, S extends CheckBox> extends TableCell<T, Boolean> {

	 private S checkBox;
   private BooleanProperty boundProperty = null;
 
	 private final TableView table;
	 public EditingCheckbox(TableView tbl, S chk) {
		this.table = tbl;
     checkBox = chk;
		 setGraphic(checkBox);
	 }
    	
	 protected void refreshItem(Boolean item, boolean empty) {
		 super.updateItem(item, empty);
     if (!empty) {
       setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
       ObservableValue<Boolean> ov = getTableColumn().getCellObservableValue(getIndex());
        // The column's cell value factory must return a SimpleBooleanProperty, or the cast throws
        // ClassCastException.
        SimpleBooleanProperty sp = ((SimpleBooleanProperty)ov);
        // Binds on first use and rebinds only when the row's property is a different object.
        // Nothing unbinds on empty rows, so while the cell is empty the binding stays on its last
        // property.
        if (boundProperty == null) {
          boundProperty = sp;
          checkBox.selectedProperty().bindBidirectional(sp);
        }
        else if (boundProperty != sp) {
          checkBox.selectedProperty().unbindBidirectional(boundProperty);
          boundProperty = sp;
          checkBox.selectedProperty().bindBidirectional(boundProperty);
        }
       
     }
     else
       setContentDisplay(ContentDisplay.TEXT_ONLY);
	 }
    
	 @Override
	 protected void updateItem(Boolean item, boolean empty) {
		 refreshItem(item, empty);
	 }
}
