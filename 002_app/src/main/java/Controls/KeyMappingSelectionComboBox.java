package Controls;

import app.mapping.DataMappingDefinition;

import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

public class KeyMappingSelectionComboBox extends ComboBox<DataMappingDefinition> {
  public KeyMappingSelectionComboBox() {
    super();
    setConverter(new StringConverter<DataMappingDefinition>() {
      @Override
      public String toString(DataMappingDefinition object) {
        if (object == null) return null;
        return object.getIdentifier();
      }
      @Override
      public DataMappingDefinition fromString(String string) {
        for (DataMappingDefinition mapping:getItems()) {
          if (mapping.getIdentifier().equals(string)) return mapping;
        }
        return null;
      }
    });
  }
}
