package Controls;

import app.mapping.Project2;

import javafx.beans.value.ChangeListener;

/**
 * The field list of a source form
 */
public class SourceFieldComboBox extends FieldsComboBox {

  private Project2 project;
  private String form;
  private ChangeListener<Number> listStatusListener;

  public void loadFields(Project2 project, String form, ChangeListener<Number> listStatusListener) throws Exception {
    loadFields(project.getSourceCache(), form, null, listStatusListener);
  }

  public void configure(Project2 project, String form, ChangeListener<Number> listStatusListener) {
    this.project = project;
    this.form = form;
    this.listStatusListener = listStatusListener;
  }

  public void loadFields() throws Exception {
    loadFields(project, form, listStatusListener);
  }

  public void resetValue() {
    setValue(null);
    getEditor().setText(null);
  }
}
