/*
 * Holds the settings of a record filter that keeps a mapping's source entries only when a source
 * field's value appears in a value set. The value set comes either from an earlier mapping in the
 * project (FROM_MIGRATION) or from an ad hoc query against a source form (ADHOC_QUERY), while ALL
 * applies no restriction. The type decides which fields matter: toXml writes and fromXml reads
 * only the fields that fit the type, and validate checks them against the source form, the source
 * cache and the mapping order. Setters raise the modified flag only when a value really changes,
 * and fromXml clears it at the end, so a freshly loaded filter counts as unmodified. The query
 * helpers parse the stored query text to find or rename variables.
 */
package app.mapping;

import app.connection.LogEntry;
import app.connection.Logger.Level;
import app.field.Form2;
import app.field.FormField;
import app.mapping.VariableList.Variable;
import expression.Expression;
import expression.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValueSetInclusionFilter extends Observable implements RecordFilter, Migratable, XmlSerializable, Observer
{
    public enum FilterType
    {
        ALL,
        FROM_MIGRATION,
        ADHOC_QUERY
    }
    
    public enum NullValueAction
    {
        INCLUDE_ENTRY,
        EXCLUDE_ENTRY
    }
    
    /**
     * Selects which of the value set fields below are used; the constructors, toXml, fromXml and
     * validate all branch on it.
     */
    private FilterType type;
    /**
     * Stored and serialized for every type, ALL included; it defaults to EXCLUDE_ENTRY in both the
     * no-argument path and parseNullAction.
     */
    private NullValueAction nullAction;
    /**
     * Name of the field on the owning mapping's source form whose value is tested; kept null for
     * ALL by the full constructor.
     */
    private String sourceField;
    /**
     * Name of the source form that the ad hoc query runs against; only ADHOC_QUERY reads, writes
     * or validates it.
     */
    private String valueSetForm;
    /**
     * Earlier mapping whose source form supplies the value set under FROM_MIGRATION; serialized by
     * identifier and looked up again through the project definition.
     */
    private DataMappingDefinition valueSetMapping;
    private String valueSetSourceField;
    private String valueSetQuery;
    /**
     * Owning mapping, used to reach the project, the source cache and the order; it is not
     * serialized, so it must come from the constructor before fromXml resolves mapping identifiers
     * through it.
     */
    private DataMappingDefinition sourceForm; // not xml serializable
    
    /**
     * Modification flag read by isModified, raised by the setChanged override and reset by
     * clearModified; it is separate from Observable's own flag.
     */
    boolean changed;

    /**
     * Creates an unrestricted filter (ALL, EXCLUDE_ENTRY) with every value set field null; fromXml
     * can fill it in afterwards.
     */
    public ValueSetInclusionFilter(DataMappingDefinition dataMapping)
    {
        changed = false;
        this.sourceForm = dataMapping;
        
        // populate with any default settings
        this.type = FilterType.ALL;
        this.sourceField = null;
        
        this.valueSetForm = null;
        this.valueSetMapping = null;
        this.valueSetSourceField = null;
        this.valueSetQuery = null;
        
        this.nullAction = NullValueAction.EXCLUDE_ENTRY;
    }
    
    /**
     * Builds a filter from explicit settings; the fourth argument is read by type: a mapping
     * identifier for FROM_MIGRATION, a form name for ADHOC_QUERY, and it is ignored for ALL.
     */
    public ValueSetInclusionFilter(DataMappingDefinition dataMapping, 
            FilterType filterType, 
            String sourceFieldName, 
            String valueSetFormOrMapping, 
            String valueSetSourceFieldName, 
            String query, 
            NullValueAction nullSourceAction)
    {
        changed = false;
        
        this.sourceForm = dataMapping;
      
        this.type = filterType;
        
        // Fields that the chosen type does not use are stored as null, e.g. an ALL filter keeps no
        // source field even when one is passed.
        this.sourceField = (filterType == FilterType.ALL)?null:sourceFieldName;
        this.valueSetQuery = (filterType == FilterType.ADHOC_QUERY)?query:null;
        this.valueSetSourceField = (filterType == FilterType.ALL)?null:valueSetSourceFieldName;
        this.nullAction = nullSourceAction;
        
        switch (this.type)
        {
            case ALL:
                this.valueSetForm = null;
                this.valueSetMapping = null;
                break;
            case FROM_MIGRATION:
                this.valueSetForm = null;
                // The identifier is resolved through the owning mapping's project definition;
                // going through setValueSetMapping also registers this filter as an observer of
                // the mapping it finds.
                setValueSetMapping(dataMapping.getProject().getDefinition().findDmdByIdentifier(valueSetFormOrMapping));
                this.valueSetMapping = dataMapping.getProject().getDefinition().findDmdByIdentifier(valueSetFormOrMapping);
                break;
            case ADHOC_QUERY:
                this.valueSetForm = valueSetFormOrMapping;
                this.valueSetMapping = null;
                break;
        }
    }
    
    public FilterType getType()
    {
        return type;
    }
    
    public void setType(FilterType newType)
    {
        if (this.type != newType)
        {
            this.type = newType;
            setChanged();
        }
    }
    
    /**
     * A missing attribute (getAttribute gives an empty string) or an unknown name falls back to
     * ALL instead of failing the whole load.
     */
    private void parseType(String typeName)
    {
        FilterType parsed = FilterType.ALL;
        try
        {
            parsed = FilterType.valueOf(typeName);
        }
        catch (IllegalArgumentException ex1)
        {
            // ignore invalid entries
        }
        
        // Going through the setter raises the modified flag only if the type differs; fromXml
        // clears it again once loading ends.
        setType(parsed);
    }
    
    /**
     * Same fallback rule as parseType, with EXCLUDE_ENTRY as the default for an absent or unknown
     * action name.
     */
    private void parseNullAction(String actionName)
    {
        NullValueAction parsed = NullValueAction.EXCLUDE_ENTRY;
        try
        {
            parsed = NullValueAction.valueOf(actionName);
        }
        catch (IllegalArgumentException ex1)
        {
            // ignore invalid entries
        }
        
        setNullAction(parsed);
    }

    public String getSourceField()
    {
        return sourceField;
    }

    public void setSourceField(String fieldName)
    {
        if (!Objects.equals(sourceField, fieldName))
        {
            this.sourceField = fieldName;
            setChanged();
        }
    }

    public String getValueSetQuery()
    {
        return valueSetQuery;
    }

    public void setValueSetQuery(String query)
    {
        if (!Objects.equals(valueSetQuery, query))
        {
            this.valueSetQuery = query;
            setChanged();
        }
    }

    public String getValueSetForm()
    {
        return valueSetForm;
    }

    public void setValueSetForm(String formName)
    {
        if (!Objects.equals(valueSetForm, formName))
        {
            this.valueSetForm = formName;
            setChanged();
        }
    }

    public DataMappingDefinition getValueSetMapping()
    {
        return valueSetMapping;
    }

    /**
     * Moves this filter's observer registration along with the reference: switching from mapping A
     * to B detaches it from A and attaches it to B, and setting null only detaches.
     */
    public void setValueSetMapping(DataMappingDefinition mapping)
    {
        if (!Objects.equals(this.valueSetMapping, mapping))
        {
            if (this.valueSetMapping != null)
                this.valueSetMapping.deleteObserver(this);
            
            if (mapping != null)
                mapping.addObserver(this);
            
            this.valueSetMapping = mapping;
            setChanged();
        }
    }

    public String getValueSetSourceField()
    {
        return valueSetSourceField;
    }

    public void setValueSetSourceField(String fieldName)
    {
        if (!Objects.equals(valueSetSourceField, fieldName))
        {
            this.valueSetSourceField = fieldName;
            setChanged();
        }
    }
    
    public NullValueAction getNullAction()
    {
        return nullAction;
    }

    public void setNullAction(NullValueAction action)
    {
        if (nullAction != action)
        {
            this.nullAction = action;
            setChanged();
        }
    }

    @Override
    public void update(Observable o, Object arg)
    {
    }

    /**
     * Records the change only in the local flag, which is the one that isModified reports and
     * clearModified resets.
     */
    @Override
    protected synchronized void setChanged()
    {
        changed = true;
    }

    /**
     * Reports a reference in two cases: the given mapping is this FROM_MIGRATION filter's value
     * set mapping (reported against the owning mapping), or the given variable appears in the ad
     * hoc query (reported against this filter). Query parse errors are swallowed, so an unparsable
     * query yields no reference, and the method always returns false.
     */
    @Override
    public boolean findReferences(Migratable migratable, String sourceDescription, List<ProjectReference> refList, boolean deepSearch)
    {
        if (migratable instanceof DataMappingDefinition && type == FilterType.FROM_MIGRATION && migratable.equals(valueSetMapping)) 
            refList.add(new ProjectReference(sourceForm, String.format("%sValue Set Mapping",sourceDescription)));
        
        if (migratable instanceof Variable && type == FilterType.ADHOC_QUERY && valueSetQuery != null) 
        {
            try
            {
                Query qual = new Query(Expression.ExpressionType.SOURCE_FILTER, valueSetQuery);

                if (qual.hasVariable(((Variable)migratable).getName()))
                    refList.add(new ProjectReference(this, String.format("%s: Inclusion Filter Query",sourceDescription)));
            }
            catch (Exception ex) { }
        }
        
        return false;
    }

    /**
     * Writes type and null action as attributes, then one child element for each non-null field
     * that fits the type. For example, an ADHOC_QUERY filter with every field set gets four
     * children (source field, form, value set field, query), and the mapping child is skipped.
     */
    @Override
    public Element toXml(Document doc, Element parent)
    {
        Element root = doc.createElement("ValueSetInclusionFilter");
        
        root.setAttribute("Type", type.name());
        root.setAttribute("NullValueAction", nullAction.name());
        parent.appendChild(root);
        
        if (type != FilterType.ALL && sourceField != null)
        {
            Element child = doc.createElement("ValueSetInclusionSourceField");
            child.appendChild(doc.createTextNode(sourceField));
            root.appendChild(child);
        }
        
        if (type == FilterType.FROM_MIGRATION && valueSetMapping != null)
        {
            Element child = doc.createElement("ValueSetInclusionValueSetMapping");
            // The mapping is stored by identifier only; fromXml turns it back into an object with
            // findDmdByIdentifier.
            child.appendChild(doc.createTextNode(valueSetMapping.getIdentifier()));
            root.appendChild(child);
        }
        
        if (type == FilterType.ADHOC_QUERY && valueSetForm != null)
        {
            Element child = doc.createElement("ValueSetInclusionValueSetSourceForm");
            child.appendChild(doc.createTextNode(valueSetForm));
            root.appendChild(child);
        }
        
        if (type != FilterType.ALL && valueSetSourceField != null)
        {
            Element child = doc.createElement("ValueSetInclusionValueSetSourceField");
            child.appendChild(doc.createTextNode(valueSetSourceField));
            root.appendChild(child);
        }
        
        if (type == FilterType.ADHOC_QUERY && valueSetQuery != null)
        {
            Element child = doc.createElement("ValueSetInclusionValueSetSourceQuery");
            child.appendChild(doc.createTextNode(valueSetQuery));
            root.appendChild(child);
        }

        return root;
    }

    /**
     * Type is parsed first because the child elements are read only when it is not ALL; empty
     * child texts are skipped, leaving the current values, and unknown element names are ignored.
     */
    @Override
    public void fromXml(Document doc, Element root)
    {
        String strType = root.getAttribute("Type");
        String strNullAction = root.getAttribute("NullValueAction");
        
        parseType(strType);
        parseNullAction(strNullAction);

        if (this.type != FilterType.ALL)
        {
            NodeList nl = root.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) 
            {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    String textContent = nl.item(i).getTextContent();
                    Element element = (Element) nl.item(i);

                    switch (nl.item(i).getNodeName())
                    {
                        case "ValueSetInclusionSourceField":
                            if (textContent != null && !textContent.isEmpty()) setSourceField(textContent);
                            break;
                        case "ValueSetInclusionValueSetSourceForm":
                            if (textContent != null && !textContent.isEmpty()) setValueSetForm(textContent);
                            break;
                        case "ValueSetInclusionValueSetMapping":
                            // Resolves the identifier through the owning mapping's project
                            // definition and stores the result through the setter, which also
                            // moves the observer registration.
                            if (textContent != null && !textContent.isEmpty()) this.setValueSetMapping(sourceForm.getProject().getDefinition().findDmdByIdentifier(textContent));
                            break;
                        case "ValueSetInclusionValueSetSourceField":
                            if (textContent != null && !textContent.isEmpty()) setValueSetSourceField(textContent);
                            break;
                        case "ValueSetInclusionValueSetSourceQuery":
                            if (textContent != null && !textContent.isEmpty()) setValueSetQuery(textContent);
                            break;
                    }
                }
            }
        }

        // Cleared last so that the setters called while loading do not leave the filter marked as
        // modified.
        clearModified();
    }

    /**
     * Appends one error entry per problem found, counts them, and returns true only when the count
     * stays zero, so an ALL filter is always valid. Non-ALL filters need a source field that
     * exists on the owning mapping's source form and a non-empty value set source field.
     * ADHOC_QUERY also needs a form known to the source cache and a query that builds into a
     * qualification. FROM_MIGRATION needs an enabled value set mapping placed earlier in the
     * project order.
     */
    @Override
    public boolean validate(List<LogEntry> errorList, String source)
    {
        int count = 0;
        // Set by the ADHOC_QUERY or FROM_MIGRATION branch and used afterwards to check the value
        // set source field; if neither branch obtains a form, only the field's non-emptiness is
        // checked.
        Form2 valueSetFormObj = null;
        
        if (this.type != FilterType.ALL)
        {
            if (sourceField != null && !sourceField.isEmpty())
            {
                try
                {
                    FormField sourceFieldObj = sourceForm.getSourceFormObject().getField(sourceField);
                    if (sourceForm.getSourceFormObject() == null || sourceFieldObj == null)
                    {
                        errorList.add(new LogEntry(String.format("Field '%s' does not exist on the Source Form", sourceField), Level.ERROR));
                        count++;
                    }
                }
                catch (Exception ex)
                {
                    errorList.add(new LogEntry(String.format("%sError while checking Field '%s'. %s", source, sourceField, ex.getMessage()), Level.ERROR));
                    count++;
                }
            }
            else
            {
                errorList.add(new LogEntry(String.format("%sSource Field cannot be empty", source), Level.ERROR));
                count++;
            }
            
            if (type == FilterType.ADHOC_QUERY)
            {
                if (valueSetForm != null && !valueSetForm.isEmpty())
                {
                    try
                    {
                        valueSetFormObj = sourceForm.getProject().getSourceCache().getForm(valueSetForm);
                        if (valueSetFormObj == null)
                        {
                            errorList.add(new LogEntry(String.format("Form '%s' does not exist on the source server.", valueSetForm), Level.ERROR));
                            count++;
                        }
                    }
                    catch (Exception ex)
                    {
                        errorList.add(new LogEntry(String.format("%sError while checking Field '%s'. %s", source, sourceField, ex.getMessage()), Level.ERROR));
                        count++;
                    }
                }
                else
                {
                    errorList.add(new LogEntry(String.format("%sValue Set Form cannot be empty", source), Level.ERROR));
                    count++;
                }
                
                if (valueSetQuery != null && !valueSetQuery.isEmpty())
                {
                    try
                    {
                        // Built only to see whether it throws, using the project's variable map;
                        // the result is discarded.
                        sourceForm.getProject().getSourceCache().buildQualification(valueSetForm, sourceForm.getProject().getDefinition().getVariables().getPropertyMap(), valueSetQuery);
                    }
                    catch (Exception ex)
                    {
                        errorList.add(new LogEntry(String.format("%sDefined Value Set Source Query is Invalid\n%s", source, ex.getMessage()), Level.ERROR));
                        count++;
                    }
                }
                else
                {
                    errorList.add(new LogEntry(String.format("%sValue Set Query cannot be empty", source), Level.ERROR));
                    count++;
                }
            }
            else if (type == FilterType.FROM_MIGRATION)
            {
                if (valueSetMapping == null)
                {
                    errorList.add(new LogEntry(String.format("%sValue Set Mapping cannot be empty", source), Level.ERROR));
                    count++;
                }
                else
                {
                    try
                    {
                        if (!valueSetMapping.isEnabled())
                        {
                            errorList.add(new LogEntry(String.format("Form Mapping '%s' must be enabled in the project to be used as a value set source.", valueSetMapping), Level.ERROR));
                            count++;
                        }
                        
                        valueSetFormObj = valueSetMapping.getSourceFormObject();
                        
                        // Order check example: a value set mapping at order 3 passes for an owning
                        // mapping at order 5, while order 5 or 7 is reported.
                        if (valueSetMapping.getOrder() >= sourceForm.getOrder())
                        {
                            errorList.add(new LogEntry(String.format("Form Mapping '%s' must be before the current dmd in the project to be used as a value set source.", valueSetMapping), Level.ERROR));
                            count++;
                        }
                    }
                    catch (Exception ex)
                    {
                        errorList.add(new LogEntry(String.format("%sError while checking Field '%s'. %s", source, sourceField, ex.getMessage()), Level.ERROR));
                        count++;
                    }
                }
            }
            
            if (valueSetSourceField != null && !valueSetSourceField.isEmpty())
            {
                try
                {
                    if (valueSetFormObj != null && valueSetFormObj.getField(this.valueSetSourceField) == null)
                    {
                        errorList.add(new LogEntry(String.format("%sField '%s' does not exist on Source Form %s", source, this.valueSetSourceField, valueSetFormObj.getName()), Level.ERROR));
                        count++;
                    }
                }
                catch (Exception ex)
                {
                    errorList.add(new LogEntry(String.format("%sError while checking Value Set Source Field '%s'. %s", source, valueSetSourceField, ex.getMessage()), Level.ERROR));
                    count++;
                }
            }
            else
            {
                errorList.add(new LogEntry(String.format("%sValue Set Source Field cannot be empty", source), Level.ERROR));
                count++;
            }
        }
        
        return (count == 0);
    }

    @Override
    public void clearModified()
    {
        changed = false;
    }

    @Override
    public String describe()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isModified()
    {
        return changed;
    }
    
    /**
     * Acts only on FROM_MIGRATION filters that have a value set mapping. The filter is invalid
     * when updatedDMD is null (check everything) or is the owning mapping, and the value set
     * mapping's order is not below the owner's. For example, with the owner at order 4 and the
     * value set mapping moved to 6, a message naming the owner is added.
     */
    public void addInvalidReferences(List<String> invalidList, DataMappingDefinition updatedDMD, boolean withRemove)
    {
        if (this.type == FilterType.FROM_MIGRATION && valueSetMapping != null) // if has value set mapping
        {
            boolean isInvalid = false;
            if(updatedDMD == null || updatedDMD.equals(sourceForm))
            {
                 if(valueSetMapping == null || valueSetMapping.getOrder() >= sourceForm.getOrder()) // set mapping now after (or deleted)
                 {
                     isInvalid = true;
                 }
            }

            if (isInvalid)
            {
                invalidList.add(String.format("%s: Source Filter Inclusion: Value Set Migration Mapping", sourceForm.getIdentifier()));
            }
                
            if (withRemove && isInvalid)
            {
                try
                {
                    // The clearing goes through the owning mapping's inclusion filter rather than
                    // this object directly, and any error it raises is ignored.
                    sourceForm.getSourceInclusionFilter().setValueSetMapping((DataMappingDefinition)null);
                }
                catch (Exception silence) { }
            }
        }
    }
    
    /**
     * Returns the value set source field when the named form is the one supplying the value set
     * for this type, otherwise null; ALL always gives null, and cache lookup errors are logged and
     * also give null.
     */
    public String getValueSetFieldFor(String formName)
    {
        switch (type)
        {
            case FROM_MIGRATION:
                if (valueSetMapping != null && valueSetMapping.getSourceForm().equals(formName))
                    return valueSetSourceField;
                
                break;
            case ADHOC_QUERY:
                try
                {
                    Form2 frm = sourceForm.getProject().getSourceCache().getForm(valueSetForm);
                    if (frm != null && frm.equals(formName))
                        return valueSetSourceField;
                }
                catch (Exception ex)
                {
                    sourceForm.getLogger().logError(ex);
                }
                break;
        }
        
        return null;
    }

    /**
     * Returns at most one entry, labelled with the owning mapping's display name; for other types,
     * or when the query is missing or fails to parse, the list is empty.
     */
    public List<String> findQueryUsages(String variableIdentifier) 
    {
        List usages = new ArrayList();
        
        if (this.type == FilterType.ADHOC_QUERY)
        {
            try
            {
                Query qual = new Query(Expression.ExpressionType.SOURCE_FILTER, valueSetQuery);
                
                if (qual.hasVariable(variableIdentifier))
                    usages.add(String.format("[%s] Inclusion Value Set Query",sourceForm.getDisplayNameWithLabels()));
            }
            catch (Exception e) { }
        }
        
        return usages;
    }
    
    /**
     * Rewrites the stored query text with the renamed identifier and returns the number of
     * replacements that Query reports. The text changes and the filter is marked modified only
     * when that count is above zero, and parse errors leave the query untouched and give 0.
     */
    public int replaceIdentifier(String oldIdentifier, String newIdentifier)
    {
        int totalChangeCount = 0;
        
        if (this.type == FilterType.ADHOC_QUERY)
        {
            try
            {
                Query qual = new Query(Expression.ExpressionType.TARGET_FILTER, valueSetQuery);
                
                int changeCount = qual.replaceIdentifier(oldIdentifier, newIdentifier);
                if (changeCount > 0)
                {
                    valueSetQuery = qual.toString();
                    totalChangeCount += changeCount;
                }
            }
            catch (Exception e) { }
        }
        
        if (totalChangeCount > 0)
            setChanged();
        
        return totalChangeCount;
        
    }

    /**
     * Looks up the field that supplies the value set: through the value set mapping's source form
     * object for FROM_MIGRATION, or through the source cache by form and field name for
     * ADHOC_QUERY. Lookup errors propagate to the caller, and ALL or a missing mapping gives null.
     */
    public FormField getColumnValueSet() throws Exception
    {
        switch (type)
        {
            case FROM_MIGRATION:
                if (valueSetMapping != null)
                    return valueSetMapping.getSourceFormObject().getField(valueSetSourceField);
                break;
            case ADHOC_QUERY:
                return sourceForm.getProject().getSourceCache().getField(valueSetForm, valueSetSourceField);
        }
        
        return null;
    }

    /**
     * Returns the filtered field from the owning mapping's source form via the source cache for
     * both value set types; ALL gives null and lookup errors propagate.
     */
    public FormField getSourceColumn() throws Exception
    {
        switch (type)
        {
            case FROM_MIGRATION:
            case ADHOC_QUERY:
                return sourceForm.getProject().getSourceCache().getField(sourceForm.getSourceForm(), sourceField);
        }
        
        return null;
    }
}
