package app.field;

import app.connection.Logger;
import app.connection.LoggerProvider;
import app.convert.BaseServer;
import app.mapping.Connection2;
import app.mapping.VariableProperty;
import app.model.FieldValue;
import expression.AssignmentExpression;
import expression.Value2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FormCache implements LoggerProvider {

    private BaseServer server = null;
    private Map<String, Form2> forms = null;
    private Logger log;

    public FormCache(BaseServer server, Logger log) {
        this.server = server;
        server.setSharedCache(this);
        this.log = log;
    }

    public void connect(Connection2 connectParameters) throws Exception {
        if (this.server == null) {
            this.server = BaseServer.createServer(connectParameters, this.log);
        }
        if (!this.server.isConnected()) {
            this.server.initConnection(connectParameters);
        }
    }

    public boolean isCached() {
        return this.forms != null;
    }

    public void setLog(Logger newLog, boolean closeExistingLog) {
        if (closeExistingLog && this.log != null) {
            this.log.closeWriter();
        }
        this.log = newLog;
    }

    public FormCache(FormCache sharedCache, BaseServer server, Logger log) {
        this.server = server;
        server.setSharedCache(this);
        this.log = log;
        this.forms = sharedCache.forms;
    }

    public BaseServer getServer() {return this.server;}

    public void load(Connection2 connectParameters, boolean reset) throws Exception {
        if (this.log.isDetailEnabled()) {
            this.log.logFormat(Logger.Level.DETAIL, "%s Cache Initialisation started...", connectParameters.getTypeName());
        }
        if (reset) {
            this.server.close();
            this.forms = null;
        }

        connect(connectParameters);
        if (this.forms == null || this.forms.isEmpty()) {
            loadForms(this.server);
        }
        if (this.log.isDetailEnabled()) {
            this.log.logFormat(Logger.Level.DETAIL, "%s Cache Initialisation complete", connectParameters.getTypeName());
        }
    }

    public List<String> getFormNames() throws Exception {
        loadForms(this.server);
        Iterator<String> iterator = this.forms.keySet().iterator();
        List<String> formNames = new ArrayList<>(this.forms.keySet().size());
        while (iterator.hasNext()) {
            formNames.add(iterator.next());
        }
        return formNames;
    }

    public List<Form2> findForms(String nameFilter, String typeFilter, String detailFilter, Set<String> excludeSet, Set<String> includeSet, Form2.FieldFilter filter) throws Exception {
        loadForms(this.server);
        Iterator<Map.Entry<String, Form2>> iterator = this.forms.entrySet().iterator();
        List<Form2> result = new ArrayList<>(this.forms.keySet().size());
        while (iterator.hasNext()) {
            Form2 form = iterator.next().getValue();
            if (matchesForm(form, nameFilter, typeFilter, detailFilter, excludeSet, includeSet, filter)) {
                result.add(form);
            }
        }
        return result;
    }
    public List<String> findFormNames(String nameFilter, String typeFilter, String detailFilter, Set<String> excludeSet, Set<String> includeSet, Form2.FieldFilter filter) throws Exception {
        loadForms(this.server);
        Iterator<Map.Entry<String, Form2>> iterator = this.forms.entrySet().iterator();
        List<String> formNames = new ArrayList<>(this.forms.keySet().size());
        while (iterator.hasNext()) {
            Form2 form = iterator.next().getValue();
            if (matchesForm(form, nameFilter, typeFilter, detailFilter, excludeSet, includeSet, filter)) {
                formNames.add(form.getName());
            }
        }
        return formNames;

    }
    public ObservableList<String> findFormNameList(String nameFilter, String typeFilter, String detailFilter, Set<String> excludeSet, Set<String> includeSet, Form2.FieldFilter filter) throws Exception {
        loadForms(this.server);
        ObservableList<String> formNames = FXCollections.observableArrayList();
        formNames.addAll(findFormNames(nameFilter, typeFilter, detailFilter, excludeSet, includeSet, filter));
        return formNames;
    }

    public ObservableList<String> listFormNames() throws Exception {
        return findFormNameList(null, null, null, null, null, null);
    }

    public ObservableList<Form2> findFormList(String nameFilter, String typeFilter, String detailFilter, Set<String> excludeSet, Set<String> includeSet, Form2.FieldFilter filter) throws Exception {
        loadForms(this.server);
        ObservableList<Form2> forms = FXCollections.observableArrayList();
        forms.addAll(findForms(nameFilter, typeFilter, detailFilter, excludeSet, includeSet, filter));
        return forms;
    }

    public ObservableList<FormField> findFields(String formName, String nameFilter, String typeFilter, boolean mandatoryOnly, Set<String> excludeSet, Set<String> includeSet) throws Exception {
        List<FormField> fieldList = findFieldList(formName, nameFilter, typeFilter, mandatoryOnly, excludeSet, includeSet);
        ObservableList<FormField> fieldNames = FXCollections.observableArrayList();
        fieldNames.addAll(fieldList);
        return fieldNames;
    }

    public ObservableList<ChoiceOption> findFieldValues(String formName, String fieldName, String nameFilter, Set<String> excludeSet, Set<String> includeSet) throws Exception {
        List<ChoiceOption> valueList = findFieldValueList(formName, fieldName, nameFilter, excludeSet, includeSet);
        ObservableList<ChoiceOption> valueNames = FXCollections.observableArrayList();
        if (valueList != null) {
            valueNames.addAll(valueList);
        }
        return valueNames;
    }

    public ObservableList<String> findFieldNames(String formName, String nameFilter, String typeFilter, boolean mandatoryOnly, Set<String> excludeSet, Set<String> includeSet) throws Exception {
        List<String> fieldList = findFieldNameList(formName, nameFilter, typeFilter, mandatoryOnly, excludeSet, includeSet);
        ObservableList<String> fieldNames = FXCollections.observableArrayList();
        fieldNames.addAll(fieldList);
        return fieldNames;
    }

    public Form2 getForm(String formName) throws Exception {
        loadForms(this.server);
        return this.forms.get(formName);
    }

    public Form2 getOrCreateForm(String formName, String type, String detail) throws Exception {
        loadForms(this.server);
        Form2 form = this.forms.get(formName);
        if (form == null) {
            form = new Form2(this.server, formName, type, detail);
            this.forms.put(formName, form);
        }
        return form;
    }

    public FormField getField(String formName, String fieldName) throws Exception {
        loadForms(this.server);
        Form2 form = this.forms.get(formName);
        if (form == null) {
            return null;
        }
        return form.getField(fieldName);
    }

    public List<String> findFieldNameList(String formName, String nameFilter, String typeFilter, boolean mandatoryOnly, Set<String> excludeSet, Set<String> includeSet) throws Exception{
        loadForms(this.server);
        Form2 form = this.forms.get(formName);
        if (form == null) {
            return null;
        }
        return form.findFieldNames(nameFilter, mandatoryOnly, typeFilter, excludeSet, includeSet);
    }

    public List<FormField> findFieldList(String formName, String nameFilter, String typeFilter, boolean mandatoryOnly, Set<String> excludeSet, Set<String> includeSet) throws Exception {
        loadForms(this.server);
        Form2 form = this.forms.get(formName);
        if (form == null) {
            return null;
        }
        return form.findFields(nameFilter, mandatoryOnly, typeFilter, excludeSet, includeSet);
    }

    public List<FormField> getFieldsByList(String formName, List<String> includedFieldNames) throws Exception {
        return getFieldsByNames(formName, includedFieldNames.toArray(new String[0]));
    }

    public List<FormField> getFieldsByNames(String formName, String[] includedFieldNames) throws Exception {
        List<FormField> fieldList = new ArrayList<>();
        loadForms(this.server);
        Form2 form = this.forms.get(formName);
        if (form != null) {
            for (String name : includedFieldNames) {
                FormField fld = form.getField(name);
                if (fld != null) {
                    fieldList.add(fld);
                }
            }
        }
        return fieldList;
    }

    public LinkedHashMap<String, FormField> getFieldMap(String formName, String[] includedFieldNames) throws Exception {
        LinkedHashMap<String, FormField> fieldMap = new LinkedHashMap<>();
        loadForms(this.server);
        Form2 form = this.forms.get(formName);
        if (form != null) {
            for (String name : includedFieldNames) {
                FormField fld = form.getField(name);
                if (fld != null) {
                    fieldMap.put(fld.getName(), fld);
                }
            }
        }
        return fieldMap;
    }

    public Iterator<FormField> getFieldIterator(String formName) throws Exception {
        loadForms(this.server);
        Form2 form = this.forms.get(formName);
        return form.fieldIterator();
    }

    public List<String> getFieldNames(String formName) throws Exception {
        loadForms(this.server);
        Form2 form = this.forms.get(formName);
        if (form == null) {
            return null;
        }
        return form.getFieldNames();
    }

    public boolean hasForm(String formName) throws Exception {
        loadForms(this.server);
        return formName != null && this.forms.containsKey(formName);
    }

    public List<ChoiceOption> findFieldValueList(String formName, String fieldName, String nameFilter, Set<String> excludeSet, Set<String> includeSet) throws Exception {
        FormField field = getField(formName, fieldName);
        if (field != null && field.getChoiceList() != null) {
            List<ChoiceOption> valList = new ArrayList<>();
            for (ChoiceOption v : field.getChoiceList()) {
                if ((nameFilter == null || ((v.getValue() != null && v.getValue().toUpperCase().contains(nameFilter.toUpperCase())) || (v.getLabel() != null && v.getLabel().toUpperCase().contains(nameFilter.toUpperCase())))) &&
                        (excludeSet == null || (v.getValue() != null && !excludeSet.contains(v.getValue()))) &&
                        (includeSet == null || (v.getValue() != null && includeSet.contains(v.getValue())))) {
                    valList.add(v);
                }
            }
            return valList;
        }
        return null;
    }

    public boolean hasFieldValue(String formName, String fieldName, String labelOrValue) throws Exception {
        FormField field = getField(formName, fieldName);
        if (field == null) {
            throw new Exception(String.format("Field not Found [%s]", fieldName));
        }
        return field.hasChoice(labelOrValue);

    }

    public String getFieldValueForLabel(String formName, String fieldName, String label) throws Exception {
        FormField field = getField(formName, fieldName);
        if (field == null) {
            throw new Exception(String.format("Field not Found [%s]", fieldName));
        }
        return field.getValueForLabel(label);

    }
    public String getFieldLabelForValue(String formName, String fieldName, String value) throws Exception {
        FormField field = getField(formName, fieldName);
        if (field == null) {
            throw new Exception(String.format("Field not Found [%s]", fieldName));
        }
        return field.getLabelForValue(value);
    }

    // Lazily fetches the form map from the server on first use.
    private Map<String, Form2> loadForms(BaseServer server) throws Exception {
        if (this.forms == null) {
            this.forms = server.getForms();
        }
        return this.forms;
    }

    private boolean matchesForm(Form2 form, String nameFilter, String typeFilter, String detailFilter, Set<String> excludeSet, Set<String> includeSet, Form2.FieldFilter filter) {
        boolean include = true;
        if (filter != null && !filter.matches(form)) {include = false;}
        if (include && nameFilter != null && form.getName() != null) {
            String uFilter = nameFilter.toUpperCase();
            String lbl = form.getProperty("Label", true);
            if (!form.getName().toUpperCase().contains(uFilter) && (lbl == null || !lbl.toUpperCase().contains(uFilter) )) {include = false;}
        }
        if (include && typeFilter != null && form.getType() != null && !form.getType().equalsIgnoreCase(typeFilter)) {include = false;}
        if (include && detailFilter != null && form.getDetail() != null) {
            String uFilter = detailFilter.toUpperCase();
            if (!form.getDetail().toUpperCase().contains(uFilter)) {include = false;}
        }
        if (include && excludeSet != null && excludeSet.contains(form.getName())) {include = false;}
        if (include && includeSet != null && !includeSet.contains(form.getName())) {include = false;}

        return include;
    }
public ObservableList<String> getFormTypes() {return FXCollections.observableArrayList(this.server.getFormTypes());}
public ObservableList<String> getFieldTypeNames() {return FXCollections.observableArrayList(this.server.getFieldTypeNames());}

    public String getFieldDescription(String formName, String fieldName) throws Exception {
        FormField field = getField(formName, fieldName);
        if (field == null) {
            return null;
        }
        return field.getDescription();
    }

    @Override
    public Logger getLogger() {
        return this.log;
    }

    public String resolveSource(String source) {
        return this.server.substituteTokens(source);
    }

    public String getFieldDisplay(String form, String fieldName) throws Exception {
        FormField field = null;
        try {
            field = getField(form, fieldName);
        }
        catch (Exception ex) {
            throw ex;
        }
        if (field == null) {
            return fieldName;
        }
        return field.toString();
    }

    public String getFormDisplay(String formName) {
        Form2 form = null;
        try {
            form = getForm(formName);
        }
        catch (Exception e){}
        if (form == null) {
            return formName;
        }
        return form.toString();
    }

    public BaseServer.QualificationResult buildQualification(String form, Map<String, VariableProperty> variableValues, String strQual) throws Exception {
        return this.server.buildQualification(form, variableValues, strQual);
    }

    public AssignmentExpression.DataType2 getFieldDataType(String form, String fieldName) throws Exception {
        FormField fld = getField(form, fieldName);
        if (fld == null) {
            throw new Exception(String.format("Field [%s] not found.", fieldName));
        }
        return this.server.getFieldDataType(form, fld);
    }

    public Value2 createFieldValue(String formName, String fieldName, FieldValue value) throws Exception {
        return this.server.createFieldValue(formName, fieldName, value);
    }

    public boolean hasForms() {
        return this.forms != null;
    }

    public FormField getKeyField(String form) throws Exception {
        Form2 frm = getForm(form);
        if (frm != null) {
            return this.server.getKeyField(frm);
        }
        return null;
    }

    public String getKeyFieldName(String form) throws Exception {
        FormField fld =  getKeyField(form);
        if (fld != null) {
            return fld.getName();
        }
        return null;
    }

    public FormField getDisplayField(String form) throws Exception {
        Form2 frm = getForm(form);
        if (frm != null) {
            return this.server.getDisplayField(frm);
        }
        return null;
    }

    public String getDisplayFieldName(String form) throws Exception {
        Form2 frm = getForm(form);
        if (frm != null) {
            FormField f1 =  this.server.getDisplayField(frm);
            if (f1 != null) {
                return f1.getName();
            }
        }
        return null;
    }

    public Set<String> getFormFieldNames (String formName) throws Exception {
        return this.server.getFieldNames(formName);
    }

    public List<FormField> excludeFields(String form, List<FormField> excludedFields) throws Exception {
        List<FormField> l = this.findFieldList(form, null, null, false, null, null);
        Iterator<FormField> iFld = l.iterator();
        while (iFld.hasNext()) {
            FormField f1 = iFld.next();
            for (FormField fldExcluded : excludedFields) {
                if (this.server.isSameField(f1, fldExcluded)) {
                    iFld.remove();
                    break;
                }
            }
        }
        return l;
    }

    public Map<String, Form2> getForms() { return this.forms;}

}
