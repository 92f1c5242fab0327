/*
 * Table cell that always shows a supplied TextField and binds its text in both directions to the
 * row's cell-value property. Typing therefore writes straight into the row's property without the
 * table's edit mode. As the table reuses cells for different rows, refreshItem moves the binding
 * to each new row's property, and updateIndex releases it when the cell has no row or is empty.
 */
package Controls;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class EditingCell<T, S extends TextField> extends TableCell<T, String> {

	 private S editor;
  private StringProperty boundProperty = null;
 
	 private final TableView table;
	 public EditingCell(TableView tbl, S txtField) {
		this.table = tbl;
     editor = txtField;
		 String strCss = "-fx-padding: 0;";
		 setStyle(strCss);
     strCss = "-fx-background-color: rgba(255,255,255,0);-fx-background-insets: 0;-fx-background-radius: 0;-fx-padding: 3 5 3 5;-fx-prompt-text-fill: derive(-fx-control-inner-background,-30%);-fx-cursor: text;";
		 
		 editor.setStyle(strCss);
     // Focusing the editor clears the table's row selection.
     editor.focusedProperty().addListener(new ChangeListener<Boolean>() {

         @Override
         public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
           if (t1) table.getSelectionModel().clearSelection();
         }
       });
		 setGraphic(editor);
	 }
    	
	 protected void refreshItem(String item, boolean empty) {
		 super.updateItem(item, empty);
     if (!empty) {
       setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
       // The cast requires the column's cell value factory to return a SimpleStringProperty; any
       // other ObservableValue throws ClassCastException here.
       ObservableValue<String> ov = getTableColumn().getCellObservableValue(getIndex());
        SimpleStringProperty sp = ((SimpleStringProperty)ov);
        // Binds on first use, rebinds when the cell moves to a row with a different property, and
        // does nothing when the property is the same one.
        if (boundProperty == null) {
          boundProperty = sp;
          editor.textProperty().bindBidirectional(sp);
        }
        else if (boundProperty != sp) {
          editor.textProperty().unbindBidirectional(boundProperty);
          boundProperty = sp;
          editor.textProperty().bindBidirectional(boundProperty);
        }
       
     }
     else
       setContentDisplay(ContentDisplay.TEXT_ONLY);
	 }
    
	 /**
	  * Maps a null item to the empty string.
	  */
	 private String getItemText() {
		 return getItem() == null ? "" : getItem();
	 }
	 @Override
	 public void updateIndex(int i) {
		 super.updateIndex(i);
     // a cell with no row (as the table's measuring cell is left) or an empty one lets its row's time go
     if ((i < 0 || isEmpty()) && boundProperty != null) {
       editor.textProperty().unbindBidirectional(boundProperty);
       boundProperty = null;
     }
	 }

	 @Override
	 protected void updateItem(String item, boolean empty) {
		// All item updates go through refreshItem, which also manages the binding.
		refreshItem(item, empty);
     
	 }
}
