/*
 * Pairs each variable of a variable list with its stored value from the project store, building
 * the list once when the object is constructed.
 */
package form.mapping;

import app.mapping.Project2;
import app.mapping.VariableList;
import app.mapping.VariableProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class VariableValueList {
    private final ObservableList<VariableProperty> variables;
    private final Project2 context;
    
    public VariableValueList(Project2 context, VariableList variableList){
        this.context = context;
        List<VariableProperty> list = new ArrayList<>();
        // Stored values are looked up by variable name; a variable with no stored value gets null.
        Map<String, String> valMap = context.getStore().getVariables();
        VariableList varList = variableList;
        for( VariableList.Variable v: varList.getVariables() ){
            String val = valMap.get(v.getName());
            list.add(new VariableProperty(v, val));            
        }
        variables = FXCollections.observableList( list);
    }
    
    public ObservableList<VariableProperty> getVariables(){
        return FXCollections.unmodifiableObservableList(variables);
    }
    
    /**
     * Builds a new map keyed by each property's name on every call, so later list changes don't
     * reach it, and a repeated name keeps the last property.
     */
    public ObservableMap<String,VariableProperty> getVariableMap(){
        ObservableMap map = FXCollections.observableHashMap();
        for( VariableProperty val: variables){
            map.put(val.nameProperty().get(), val);
        }        
        return map;
    }
}
