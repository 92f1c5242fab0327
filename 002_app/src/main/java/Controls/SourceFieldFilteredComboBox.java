package Controls;

import app.mapping.Project2;

import javafx.beans.value.ChangeListener;

/**
 * The field list of a source form, limited by a field filter
 */
public class SourceFieldFilteredComboBox extends FieldsComboBox {

  public void loadFields(Project2 project, String form, FieldListFilter filter, ChangeListener<Number> listStatusListener) throws Exception {
    loadFields(project.getSourceCache(), form, filter, listStatusListener);
  }
}
