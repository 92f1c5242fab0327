/*
 * Plain combo box of FieldMapping items that shows each item by its target field. Typed text
 * converts back to the first item with an equal target field, or to null.
 */
package Controls;

import app.mapping.FieldMapping;

import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

public class FieldMappingSelectionComboBox extends ComboBox<FieldMapping> {
  public FieldMappingSelectionComboBox() {
    super();
    setConverter(new StringConverter<FieldMapping>() {
      @Override
      public String toString(FieldMapping object) {
        if (object == null) return null;
        return object.getTargetField();
      }
      @Override
      public FieldMapping fromString(String string) {
        for (FieldMapping mapping:getItems()) {
          if (mapping.getTargetField().equals(string)) return mapping;
        }
        return null;
      }
    });
  }
}
