/*
 * Holds one row of a JavaFX result list: an id, five text columns and a selection flag, each kept
 * as an observable property so bound views see changes and edits to the selection reach the row.
 * Rows start unselected, and toString returns the id, so a row prints as its id.
 */
package app.config;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

public class ResultRow {
    private final SimpleBooleanProperty selected = new SimpleBooleanProperty(false);
    private final SimpleStringProperty id = new SimpleStringProperty();
    private final SimpleStringProperty column1 = new SimpleStringProperty();
    private final SimpleStringProperty column2 = new SimpleStringProperty();
    private final SimpleStringProperty column3 = new SimpleStringProperty();
    private final SimpleStringProperty column4 = new SimpleStringProperty();
    private final SimpleStringProperty column5 = new SimpleStringProperty();

    /**
     * Values are stored as given, including null.
     */
    public ResultRow(String id, String col1, String col2, String col3, String col4, String col5){
        this.id.setValue(id);
        column1.setValue(col1);
        column2.setValue(col2);
        column3.setValue(col3);
        column4.setValue(col4);
        column5.setValue(col5);
    }

    public SimpleBooleanProperty selectedProperty() {
        return selected;
    }

    public SimpleStringProperty idProperty() {
        return id;
    }

    public SimpleStringProperty column1Property() {
        return column1;
    }

    public SimpleStringProperty column2Property() {
        return column2;
    }

    public SimpleStringProperty column3Property() {
        return column3;
    }

    public SimpleStringProperty column4Property() {
        return column4;
    }

    public SimpleStringProperty column5Property() {
        return column5;
    }

    /**
     * Returns null when the row was built with a null id.
     */
    @Override
    public String toString(){
        return id.getValue();
    }
}
