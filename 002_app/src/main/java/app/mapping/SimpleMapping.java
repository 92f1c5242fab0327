package app.mapping;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.field.FormField;
import app.connection.LogEntry;
import app.connection.Logger;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Simple field to field mapping
 * 
 */
public class SimpleMapping extends FieldMapping
{
    /** The source field being duplicated  */
    private String sourceField = null;
    /** The default value to use if the source field is empty */
    private String defaultValue = null;
     
    
    public SimpleMapping(Project2 project, FieldMappingsDefinition fieldMappings)
    {
        type = MappingType.Simple;
        this.project = project;
        fieldDef = fieldMappings;
    }
    
    /**
     * Fields are assigned directly, so empty strings are kept as given and no change is flagged.
     * project and fieldDef are left unset by this constructor.
     */
    public SimpleMapping(String target, TargetType targetKind, String sourceFieldName, String defaultText)
    {
        type = MappingType.Simple;
        sourceField = sourceFieldName;
        targetField = target;
        targetType = targetKind;
        defaultValue = defaultText;
    }
    
    /**
     * Returns the names of all source fields referenced in this field mapping
     * 
     * If no field is referenced the set will be empty
     * 
     * @return a set containing the list of fields
     */
    @Override
    public Set<String> getFieldNames()
    {
        Set<String> s = new HashSet<>();
        
        if((sourceField != null) && !s.contains(sourceField))
            s.add(sourceField);
        
        return s;
    }    

    /**
     * Returns the value of the field to duplicate
     * @return the value of the field to duplicate
     */
    public String getSourceField()
    {
        return sourceField;
    }

    public void setSourceField(String value)
    {
        // Empty text is stored as null, so null and "" count as the same value and toXml omits the
        // element.
        if(value != null && value.isEmpty())
            value = null;
        // setChanged is called only when the stored value actually differs.
        if(sourceField == null ? value != null : !sourceField.equals(value))
        {
            setChanged();
        }
        sourceField = value;
    }

    public Property sourceFieldProperty()
    {
            // Each call returns a new property holding the current value. Edits to it are not
            // written back to this mapping.
            return new SimpleStringProperty(sourceField);
    }
    
    /**
     * Returns the default value to use for the target in the event the source field value is empty
     * @return the Default value to use if the source is empty
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String value)
    {
        if(value != null && value.isEmpty())
            value = null;
        if(defaultValue == null ? value != null : !defaultValue.equals(value))
        {
            setChanged();
        }
        defaultValue = value;
    }

    public Property defaultValueProperty()
    {
            // Each call returns a new property holding the current value. Edits to it are not
            // written back to this mapping.
            return new SimpleStringProperty(defaultValue);
    }
    
    /**
     * Creates a XML element containing the object's state
     * @param doc the master DOM document being created
     * @param parent the parent element to add to
     * @return the Element created
     */
    @Override
    public Element toXml(Document doc, Element parent)
    {
        Element fm = super.toXml(doc, parent);
        
        fm.setAttribute("Type", FieldMapping.getTypeLabel(MappingType.Simple));
        
        if(sourceField != null)
        {
            Element srcField = doc.createElement("SourceField");
            srcField.appendChild(doc.createTextNode(sourceField));
            fm.appendChild(srcField);
        }
        
        if(defaultValue != null)
        {
            Element defValue = doc.createElement("DefaultValue");
            defValue.appendChild(doc.createTextNode(defaultValue));
            fm.appendChild(defValue);            
        }
        
        return fm;
    }
    
    /**
     * Initialize the object from an XML element
     * @param doc the master DOM document this element is in
     * @param root the root element containing the information to import
     */
    @Override
    public void fromXml(Document doc, Element root)
    {
        super.fromXml(doc, root);
        
        NodeList nl = root.getChildNodes();

        for(int i = 0; i < nl.getLength(); ++i)
        {
            String textContent = nl.item(i).getTextContent();
            
            // Node names match case-insensitively. Text and other child nodes fall through without
            // effect.
            if(nl.item(i).getNodeName().equalsIgnoreCase("SourceField"))
            {
                if(!textContent.isEmpty())
                    setSourceField(textContent);
                else
                    setSourceField((String)null);
            }
            else
            if(nl.item(i).getNodeName().equalsIgnoreCase("DefaultValue"))
            {
                if(!textContent.isEmpty())
                    setDefaultValue(textContent);
                else
                    setDefaultValue(null);
            }
        }
    }

    /** 
     * Validate the field mapping checking that required fields have values
     * @param errorList the error list to append errors to
     * @param source string describing where the mapping originates (to be added to the error string)
     * @return true if the mapping is valid
     */
    @Override
    public boolean validate(List<LogEntry> errorList, String source)
    {
        // Check dependent fields for data based on the action
        int ec = errorList.size();
        
        if(targetField == null || targetField.isEmpty())
        {
            errorList.add(new LogEntry(project.mapTargetName(String.format("%s: %s", source, "Target [#Field#] is empty")), Logger.Level.WARNING));
            errorList.add(new LogEntry(String.format("%s: %s", source, "Unable to validate Simple Mapping properties"), Logger.Level.WARNING));
        }
        else
        {
            // A mapping is usable with either a source field or a default value. The warning is
            // raised only when both are empty.
            if((sourceField == null || sourceField.isEmpty()) && (defaultValue == null || defaultValue.isEmpty()))
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", source, targetField, project.mapSourceName("Source [#Field#] and Default Value are both empty")), Logger.Level.WARNING));

        }
        
        // Only entries added during this call decide the result. Entries already in the list are
        // ignored.
        if(errorList.size() > ec)
            return false;
            
        return true;
    }

    /**
     * Collect errors in the current mapping
     * 
     * @param errors the string being built containing error messages
     * @param project the reference to the containing Project
     * @param fmd the fields mappings definition
     * @throws Exception on system error
     * @return the number of errors added
     */
    public int collectErrors(StringBuilder errors, Project2 project, FieldMappingsDefinition fmd) throws Exception
    {
        int errorCount = 0;
        
        try
        {
            // Only null is checked here, because the setters already turn empty text into null.
            if(sourceField == null && defaultValue == null)
            {
                errors.append("Source field and default value cannot both be NULL\n");
                ++errorCount;            
            }

            if(targetField == null)
            {
                errors.append("Target field cannot be NULL\n");
                ++errorCount;            
            }

            if(sourceField != null)
            {
                FormField src = project.getSourceCache().getField(fmd.getSourceForm(), sourceField);
                if(src == null)
                {
                    errors.append(String.format("Source field %s does not exist on the server\n", sourceField));
                    ++errorCount;
                }
                else
                {
                    // If set to a variable make sure the field type can be used for a temporary value
                    if(targetType == TargetType.VARIABLE && project.getSourceServer().isRestrictedType(src))
                    {
                        errors.append(String.format("Fields of type '%s' cannot be used to set a temporary value\n", src.getTypeLabel()));
                        ++errorCount;
                    }
                }
            }

            if(targetField != null)
            {
                // A variable target is checked against the form definition's variables. Any other
                // target type is looked up in the target server cache.
                if(targetType == TargetType.VARIABLE)
                {
                    // Check that the variable is defined
                    VariableList.Variable var = fmd.getFormDefinition().getVariables().findVariable(targetField); 
                    if(var == null)
                    {
                        errors.append(String.format("Variable %s is not defined\n", targetField));
                        ++errorCount;
                    }
                    else
                    {
                        errorCount += validateVariableDefault(defaultValue, var, errors);
                    }
                }
                else
                {
                    FormField tgt = project.getTargetCache().getField(fmd.getTargetForm(), targetField);
                    if(tgt == null)
                    {
                        errors.append(String.format("Target field %s does not exist on the server\n", targetField));
                        ++errorCount;
                    }
                    else
                    {
                        // Validate the default value
                        if(defaultValue != null)
                        {
                            errorCount += validateDefault(defaultValue, tgt, errors, project.getTargetServer());
                        }
                    }
                }            
            }
            
            return errorCount;
        }
        catch(Exception ex)
        {
            // Any failure during validation is rethrown with a prefixed message, keeping the
            // original exception as the cause.
            throw new Exception(String.format("Failure while performing validation\n%s\n", ex.getMessage()), ex);
        }
    }
    
    /**
     * Return a description of the mapping.
     * 
     * @return the generated describe string
     */
    @Override
    public String describe()
    {
        if(broken)
            return brokenLabel;
        
        // The source field takes precedence over the default. A default "N/A" is shown quoted as
        // "N/A" in double quotes.
        if(sourceField != null)
        {
            return sourceField;
        }
        else
        if(defaultValue != null)
        {
            return String.format("\"%s\"",defaultValue);
        }
        
        return "--INCOMPLETE--";
    }
    
    /**
     * Return a user friendly summary description of the mapping
     *
     * @param sourceFormName The name of the source Form
     * @param targetFormName The name of the target Form
     * @return the generated describe string
     */
    @Override
    public String getSummary(String sourceFormName, String targetFormName) throws Exception
    {
        if(broken)
            return brokenLabel;
        
        if(sourceField != null)
        {
            return project.getSourceFieldName(sourceFormName, sourceField);
        }
        else
        if(defaultValue != null)
        {
            return String.format("\"%s\"",defaultValue);
        }
        
        return "--INCOMPLETE--";
    }
    
    @Override
    public String getDetails(String sourceFormName, String targetFormName)
    {
        if(broken)
            return brokenLabel;
        
        // Get information on the source field
        String sourceFieldDescription;
        
        try
        {
            sourceFieldDescription = project.getSourceCache().getFieldDescription(sourceFormName, sourceField);
        }
        catch(Exception e)
        {
            // If the lookup fails, a placeholder replaces the description so the details can still
            // be built.
            sourceFieldDescription = "#Error Obtaining Source Information#";
        }
        
        
        if(sourceFieldDescription != null)
        {
            if(defaultValue != null)
                return project.mapSourceName(String.format("SOURCE [#FIELD#]:%n %s%nDEFAULT VALUE:%n%s", sourceFieldDescription, defaultValue));
            else
                return project.mapSourceName(String.format("SOURCE [#FIELD#]:%n %s", sourceFieldDescription, defaultValue));
        }
        else
        {
            // With no source description, only the default value is shown. With neither, the
            // mapping reads "Incomplete Mapping".
            if(defaultValue != null)
                return String.format("DEFAULT VALUE:%n%s", defaultValue);            
        }
         
        return "Incomplete Mapping";
    }
    
    /**
     * Return a copy of the source field definition.
     * 
     * @param form the source form name
     * 
     * @return the copy of the server field definition or NULL if the field is not defined
     */
    public FormField getSourceServerField(String form)
    {
        try
        {
            // Any exception from the cache is turned into null, so a lookup failure looks the same
            // as a missing field.
            return project.getSourceCache().getField(form, sourceField);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
        
    /**
     * Return source field definition as a string
     *
     * If the source field does not exist then the field name is returned as is
     * 
     * @param form the mapping form
     * 
     * @return the field as a string
     */
    public String getSourceValueText(String form)
    {
        FormField obj = getSourceServerField(form);
        
        // When no definition is available, the raw field name is shown instead.
        if(obj == null)
        {
            return sourceField;
        }
       
        return obj.toString();
    }
    
}
