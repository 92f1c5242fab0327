package app.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.field.FormField;
import app.connection.LogEntry;
import app.connection.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Mapping for a reference to another mapping
 */
public class ReferenceMapping extends FieldMapping implements Configurable
{       
    /** Observer update argument */
    public static Integer observerCode = 1;
        
    /** Action for reference source No Match */
    public enum NoMatchAction
    {
        /** Set value to NULL */
        Set_Null,
        /** Skip the source record */
        Skip_Record,
        /** Log a processing error */
        Log_Error,
        /** Set to Default Value */
        Set_Default
    }   

    /** Action for reference source Multiple Matches*/
    public enum MultiMatchAction
    {
        /** Use the first available mapping  */
        Use_First,
        /** Set value to NULL */
        Set_Null,
        /** Skip the source record */
        Skip_Record,
        /** Log a processing error */
        Log_Error,
        /** Set to Default Value */
        Set_Default
    }
    
    /** The source field being used to obtain the reference value */
    private String sourceField = null;
    /** The default value to use if there is no match */
    private String defaultValue = null;
    /** The key mapping to use to obtain the reference key */
    private DataMappingDefinition keyMapping = null;
    /** The specific field mapping in the key mapping used to obtain the reference value */
    private FieldMapping referenceField = null;
    /** The action to perform on a reference No Match */
    private NoMatchAction noMatchAction = NoMatchAction.Set_Null;
    /** The action to perform on a reference Multiple Match */
    private MultiMatchAction multiMatchAction = MultiMatchAction.Use_First;
    /** Use secondary source ID reference */
    private boolean useSecondarySourceId = false;
    
    public ReferenceMapping(Project2 project, FieldMappingsDefinition fieldMappings)
    {
        type = MappingType.Reference;
        this.project = project;
        fieldDef = fieldMappings;
    }
    
    /**
     * Fields are assigned directly, so empty strings are kept as given and no change is flagged.
     * project and fieldDef are left unset by this constructor.
     */
    public ReferenceMapping(String target, TargetType targetKind, String sourceFieldName, String noMatch, String multiMatch, String defaultText, DataMappingDefinition keyMappingDMD, FieldMapping referenceFieldMapping, boolean secondarySourceId) throws IllegalArgumentException
    {
        type = MappingType.Reference;
        sourceField = sourceFieldName;
        targetField = target;
        targetType = targetKind;
        defaultValue = defaultText;
        keyMapping = keyMappingDMD;
        referenceField = referenceFieldMapping;
        useSecondarySourceId = secondarySourceId;
        
        // An unrecognised action name falls back to Set_Null here. Null or empty text gives
        // Set_Null from the setter itself.
        try
        {
            setNoMatchActionFromText(noMatch);
        }
        catch (Exception ex)
        {
            noMatchAction = NoMatchAction.Set_Null;
        }
        
        try
        {
            // An unrecognised name falls back to Use_First. Null or empty text gives Set_Null from
            // the setter itself.
            setMultiMatchActionFromText(multiMatch);
        }
        catch (Exception ex)
        {
            multiMatchAction = MultiMatchAction.Use_First;
        }
        
    }

    /**
     * Returns a list of No Match actions
     * @return the list
     */
    public static List<String> listNoMatchActions()
    {
        List<String> names = new ArrayList<>();
        
        for(NoMatchAction value : NoMatchAction.values())
        {
            // Underscores become spaces for display, for example Skip_Record becomes "Skip
            // Record". The FromText setters reverse this.
            names.add(value.name().replace("_", " "));
        }
        
        return names;
    }
    
    /**
     * Returns a list of Multiple Match actions
     * @return the list
     */
    public static List<String> listMultiMatchActions()
    {
        List<String> names = new ArrayList<>();
        
        for(MultiMatchAction value : MultiMatchAction.values())
        {
            names.add(value.name().replace("_", " "));
        }
        
        return names;
    }    
    
    /**
     * Returns the value of the field to reference
     * @return the source field
     */
    public String getSourceField()
    {
        return sourceField;
    }
    
    /**
     * Returns the value of the default value
     * @return the default value
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Returns flag setting to use the Secondary Source ID field
     * @return flag setting
     */
    public boolean isUseSecondarySourceId()
    {
        return useSecondarySourceId;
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
    
    /**
     * Returns the identifier of the Form/Table Mapping to use as the key mapping
     * @return the key mapping identifier or null if there isn't one   
     */
    public String getKeyMappingIdentifier()
    {
        if(keyMapping == null)
        {
            return null;
        }
        
        return keyMapping.getIdentifier();
    }
    
    /**
     * Returns the identifier of the Form/Table Mapping to use as the key mapping with Secondary Source ID flag
     * @return the key mapping identifier with flag or null if there isn't one   
     */
    public String getKeyMappingIdentifierWithFlag()
    {
        if(keyMapping == null)
        {
            return null;
        }
        
        // The boolean is appended as text. Identifier "ABC" gives "ABCtrue" or "ABCfalse", so the
        // two uses of the same key mapping produce different strings.
        return keyMapping.getIdentifier() + useSecondarySourceId;
    }    

    public NoMatchAction getNoMatchAction()
    {
        return noMatchAction;
    }

    public MultiMatchAction getMultiMatchAction()
    {
        return multiMatchAction;
    }
    
    /**
     * Returns the name of the selected No Match action
     * @return the action name
     */
    public String getNoMatchActionText()
    {
        return noMatchAction.toString().replace("_", " ");
    }

    /**
     * Returns the name of the selected Multiple Match action
     * @return the action name
     */    
    public String getMultiMatchActionText()
    {
        return multiMatchAction.toString().replace("_", " ");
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

    public void setUseSecondarySourceId(boolean value)
    {
        if(value != useSecondarySourceId)
        {
            setChanged();
            useSecondarySourceId = value;
        }
    }

    public void setNoMatchAction(NoMatchAction value)
    {
        // Null is accepted here. collectErrors reports a null action as an error.
        if(noMatchAction == null ? value != null : !noMatchAction.equals(value))
        {
            setChanged();
        }
        noMatchAction = value;
    }

    public void setMultiMatchAction(MultiMatchAction value)
    {
        if(multiMatchAction == null ? value != null : !multiMatchAction.equals(value))
        {
            setChanged();
        }
        multiMatchAction = value;
    }
    
    /**
     * Set the No Match Action based on the name of the action.
     * @param text the name of the action
     */
    public final void setNoMatchActionFromText(String text) throws IllegalArgumentException
    {
        if(text == null || text.isEmpty())
        {
            setNoMatchAction(NoMatchAction.Set_Null);
        }
        else
        {
            // Display text is mapped back to the constant by turning spaces into underscores.
            // "Skip Record" becomes Skip_Record, while "skip record" throws
            // IllegalArgumentException because valueOf is case-sensitive.
            setNoMatchAction(NoMatchAction.valueOf(text.replace(" ", "_")));
        }
    }

    /**
     * Set the Multiple Match Action based on the name of the action.
     * @param text the name of the action 
     */
    public final void setMultiMatchActionFromText(String text) throws IllegalArgumentException
    {
        // Null or empty text selects Set_Null, even though a new object starts with Use_First.
        if(text == null || text.isEmpty())
        {
            setMultiMatchAction(MultiMatchAction.Set_Null);
        }
        else
        {
            setMultiMatchAction(MultiMatchAction.valueOf(text.replace(" ", "_")));
        }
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
        
        fm.setAttribute("Type", FieldMapping.getTypeLabel(MappingType.Reference));
        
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
        
        if(keyMapping != null)
        {
            Element referenceDMD = doc.createElement("RefMappingIdentifier");
            referenceDMD.appendChild(doc.createTextNode(keyMapping.getIdentifier()));
            fm.appendChild(referenceDMD); 
        }

        // The flag is stored as an empty element whose presence alone means true.
        if(useSecondarySourceId)
        {
            Element useSecSrcID = doc.createElement("RefMappingUseSecondarySourceID");
            fm.appendChild(useSecSrcID);
        }
        
        if(referenceField != null)
        {
            Element referenceField = doc.createElement("TargetReferenceField");
            // Only the target field name of the referenced mapping is stored. On load it is
            // resolved through the key mapping's field mappings by that name.
            referenceField.appendChild(doc.createTextNode(this.referenceField.getTargetField()));
            fm.appendChild(referenceField); 
        }

        // No match-action
        Element noMatch = doc.createElement("NoMatchAction");
        // Actions are written in display form, such as "Set Default", which the FromText setters
        // convert back.
        noMatch.appendChild(doc.createTextNode(getNoMatchActionText()));
        fm.appendChild(noMatch);
        
        // multi match action
        Element multiMatch = doc.createElement("MultiMatchAction");
        multiMatch.appendChild(doc.createTextNode(getMultiMatchActionText()));
        fm.appendChild(multiMatch);
        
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
        
        String targetRefForm = null;
        String sourceRefForm = null;
        String dmdIdentifier = null;
        String targetRefField = null;
        NodeList nl = root.getChildNodes();
        
        for(int i = 0; i < nl.getLength(); ++i)
        {
            String textContent = nl.item(i).getTextContent();
            
            if(nl.item(i).getNodeName().equalsIgnoreCase("SourceField"))
            {
                if(!textContent.isEmpty())
                    setSourceField(textContent);
                else
                    setSourceField(null);
            }
            else
            if(nl.item(i).getNodeName().equalsIgnoreCase("DefaultValue"))
            {
                if(!textContent.isEmpty())
                    setDefaultValue(textContent);
                else
                    setDefaultValue(null);
            }
            else
            if(nl.item(i).getNodeName().equalsIgnoreCase("TargetReferenceForm"))
            {
                if(!textContent.isEmpty())
                    targetRefForm = textContent;
            }
            else
            if(nl.item(i).getNodeName().equalsIgnoreCase("SourceReferenceForm"))
            {
                if(!textContent.isEmpty())
                    sourceRefForm = textContent;
            }
            else
            if(nl.item(i).getNodeName().equalsIgnoreCase("RefMappingIdentifier"))
            {
                if(!textContent.isEmpty())
                    dmdIdentifier = textContent;
            }
            else 
            if(nl.item(i).getNodeName().equalsIgnoreCase("RefMappingUseSecondarySourceID"))
            {
                // The flag is only ever switched on here, directly and without setChanged. An
                // absent element leaves the current value unchanged.
                useSecondarySourceId = true;
            }
            else
            if(nl.item(i).getNodeName().equalsIgnoreCase("TargetReferenceField"))
            {
                if(!textContent.isEmpty())
                    targetRefField = textContent;
            }
            else
            if(nl.item(i).getNodeName().equalsIgnoreCase("NoMatchAction"))
            {
                // A present but empty or unrecognised action element becomes Set_Null. If the
                // element is absent, the action keeps its current value.
                if(!textContent.isEmpty())
                {
                    try
                    {
                        setNoMatchActionFromText(textContent);
                    }
                    catch(IllegalArgumentException e)
                    {
                        // Return the default
                        setNoMatchActionFromText((String)null);
                    }
                }
                else
                {
                    setNoMatchActionFromText((String)null);
                }
            }
            else
            if(nl.item(i).getNodeName().equalsIgnoreCase("MultiMatchAction"))
            {
                // A present but empty or unrecognised multi-match element becomes Set_Null, not
                // the field's initial Use_First.
                if(!textContent.isEmpty())
                {
                    try
                    {
                        setMultiMatchActionFromText(textContent);
                    }
                    catch(IllegalArgumentException e)
                    {
                        setMultiMatchActionFromText((String)null);
                    }
                }
                else
                {
                    setMultiMatchActionFromText((String)null);
                }
            }            
        }
        
        // Was reference stored by identifier?
        DataMappingDefinition dmd = null;
        // Resolution waits until the loop ends because the elements can appear in any order. A
        // stored identifier takes precedence, and the target/source form pair is consulted only
        // when no identifier was read and both forms are present.
        if(dmdIdentifier == null)
        {
            // Look up by target and source forms
            if(sourceRefForm != null && targetRefForm != null)
            {
                dmd = project.getDefinition().findDmdByTargetAndSource(targetRefForm, sourceRefForm);
            }
        }
        else
        {
            // Look up by identifier
            dmd = project.getDefinition().findDmdByIdentifier(dmdIdentifier);
        }
        
        if(dmd != null)
        {
            try
            {
                setKeyMapping(dmd);
            }
            catch(Exception ex)
            {
                project.getLogger().logError(ex);
            }
            
            // The reference field is resolved only after setKeyMapping, because setReferenceField
            // looks the name up inside the key mapping. If the key mapping was rejected, this
            // lookup may also fail. Both failures are logged and loading continues.
            if(targetRefField != null)
            {
                try
                {
                    setReferenceField(targetRefField);
                }
                catch(Exception ex)
                {
                    project.getLogger().logError(ex);
                }                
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
        
        // With no target field, the other properties are not checked and two warnings are added
        // instead.
        if(targetField == null || targetField.isEmpty())
        {
            errorList.add(new LogEntry(project.mapTargetName(String.format("%s: %s", source, "Target [#Field#] is empty")), Logger.Level.WARNING));
            errorList.add(new LogEntry(project.mapTargetName(String.format("%s: %s", source, "Unable to validate Reference [#Field#] Mapping properties")), Logger.Level.WARNING));
        }
        else
        {
            if(sourceField == null || sourceField.isEmpty())
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", source, targetField, project.mapSourceName("Source [#Field#] is empty")), Logger.Level.WARNING));

            // Set Default on either action needs a non-empty default value.
            if((defaultValue == null || defaultValue.isEmpty()) && (noMatchAction == NoMatchAction.Set_Default || multiMatchAction == MultiMatchAction.Set_Default))
            {
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", source, targetField, "Default Value is empty and 'Set Default' on No Match/Multi Match is specified"), Logger.Level.WARNING));
            }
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
        
        if(sourceField == null)
        {
            errors.append("Source field cannot be NULL\n");
            ++errorCount;            
        }
        
        if(targetField == null)
        {
            errors.append("Target field cannot be NULL\n");
            ++errorCount;            
        }        

        if(targetField != null)
        {
            // A variable target is checked against the form definition's variables. Any other
            // target type is looked up in the target server cache.
            if(targetType == TargetType.VARIABLE)
            {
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
                
        if(noMatchAction == null)
        {
            errors.append("No Match Action cannot be NULL\n");
            ++errorCount;            
        }
        
        if(multiMatchAction == null)
        {
            errors.append("Multiple Match Action cannot be NULL\n");
            ++errorCount;            
        }    
        
        if(noMatchAction == NoMatchAction.Set_Default && (defaultValue == null || defaultValue.isEmpty()))
        {
            errors.append("Default value cannot be NULL if 'Set Default' is specified as the No Match Action\n");
            ++errorCount;
        }

        if(multiMatchAction == MultiMatchAction.Set_Default && (defaultValue == null || defaultValue.isEmpty()))
        {
            errors.append("Default value cannot be NULL if 'Set Default' is specified as the Multiple Match Action\n");
            ++errorCount;
        }
        
        if(keyMapping == null)
        {
            errors.append("The Key Mapping to use has not been selected or is invalid\n"); 
            ++errorCount;
        }
        else
        {
            // A secondary source ID can only be used when the selected key mapping supports
            // alternate source IDs.
            if(useSecondarySourceId && !keyMapping.getKeyMapping().isAlternateSourceId())
            {
                errors.append("The Key Mapping selected does not support use of a Secondary Source ID field\n");
                ++errorCount;                
            }
            
            if(referenceField != null && keyMapping.getKeyMapping() != null && !keyMapping.getKeyMapping().isMappingsObserved())
            {
                errors.append("The Key Mapping selected does not support selection of a mapping to populate the target field\n");
                ++errorCount;    
            }
        }
        
        // When the key mapping's type is Mappings, the chosen reference field must also be mapped
        // in that mapping's field mappings.
        if(referenceField != null && keyMapping != null && keyMapping.getKeyMappingType() == KeyMapping.KeyType.Mappings && !keyMapping.getFieldMappings().hasMapping(referenceField.getTargetField()))
        {
            errors.append("The Mapping selected to populate the value is not mapped in the selected Form/Table Mapping. Select a mapping from the list to use to populate the value");
            ++errorCount;
        }
        
        // Failures from these cache lookups are rethrown with a prefixed message, keeping the
        // original exception as the cause.
        try
        {
            if(sourceField != null)
            {
                FormField src = project.getSourceCache().getField(fmd.getSourceForm(), sourceField);
                if(src == null)
                {
                    errors.append(String.format("Source field %s does not exist on the server\n", sourceField));
                    ++errorCount;
                }                
            }

            if(targetField != null && targetType == TargetType.FIELD)
            {
                // Check that the field exists
                FormField tgt = project.getTargetCache().getField(fmd.getTargetForm(), targetField);
                if(tgt == null)
                {
                    errors.append(String.format("Target field %s does not exist on the server\n", targetField));
                    ++errorCount;
                }
            }
            
            return errorCount;
        }
        catch(Exception ex)
        {
            throw new Exception(String.format("Failure while obtaining source and target server data\n%s\n", ex.getMessage()), ex);
        }
    }
    
    /**
     * Return a summary description of the mapping using field and form identifiers
     *
     * The mapping field labels are the actual service field name and form name
     * 
     * @return the generated describe string
     */
    @Override
    public String describe()
    {
        if(broken)
            return brokenLabel;
        
        if(sourceField != null && keyMapping != null)
        {
            // The result uses service names, for example "Status [SrcForm->TgtForm]".
            return String.format("%s [%s->%s]", sourceField, keyMapping.getSourceForm(), keyMapping.getTargetForm());
        }        
        
        return "--INCOMPLETE--";
    }

    /**
     * Return a user friendly summary description of the mapping
     *
     * The mapping field labels and are alias or labels oif the source field and form specified in the field mapping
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
        
        // Display names replace service names here. A mapping without a source field or key
        // mapping reads "--INCOMPLETE--".
        if(sourceField != null && keyMapping != null)
        {
            return String.format("%s [%s->%s]", project.getSourceFieldName(sourceFormName, sourceField), project.getSourceFormName(keyMapping.getSourceDisplayName()), project.getTargetFormName(keyMapping.getTargetDisplayName()));
        }        
        
        return "--INCOMPLETE--";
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
        
        // The set holds at most the one source field name, and is empty when none is set.
        if((sourceField != null) && !s.contains(sourceField))
            s.add(sourceField);
        
        return s;
    }    
  
    /**
     * Return a detailed description of the mapping.
     * 
     * The mapping field labels and are alias or labels oif the source field and form specified in the field mapping
     * 
     * @param sourceFormName the name of the source form
     * @param targetFormName the name of the target form
     * @return the generated describe string
     */
    @Override
    public String getDetails(String sourceFormName, String targetFormName) throws Exception
    {
        if(sourceField != null && keyMapping != null)
        {
            StringBuilder s = new StringBuilder();
            
            // Show source field
            s.append(String.format("SOURCE: %s%n", project.getSourceFieldName(sourceFormName, sourceField)));
            s.append(project.mapTargetName(String.format("TARGET REF. [#FORM#]: %s%n", project.getTargetFormName(keyMapping.getTargetDisplayName()))));
            s.append(project.mapSourceName(String.format("SOURCE REF. [#FORM#]: %s%n", project.getSourceFormName(keyMapping.getSourceDisplayName()))));

            if(referenceField != null)
            {
                s.append(project.mapSourceName(String.format("USE MAPPING FOR: %s%n", project.getSourceFieldName(keyMapping.getTargetForm(), referenceField.getTargetField()))));
            }
            
            s.append(String.format("ON NO MATCH: %s%n", getNoMatchActionText()));
            s.append(String.format("ON MULTI MATCH: %s", getMultiMatchActionText()));
            
            // The default is listed only when a Set Default action is selected and a value exists.
            if((noMatchAction == NoMatchAction.Set_Default || multiMatchAction == MultiMatchAction.Set_Default) && defaultValue != null)
                s.append(String.format("%nDEFAULT: %s", defaultValue));
            
            return s.toString();
        }
        
        return "Incomplete Mapping";
    }

    /**
     * Check that the mapping to be used as a key is in fact valid
     * @param project the project to check
     * @param fmd the source record
     * @param keyMappingDMD the referenced mapping
     * @exception Exception on key mapping errors
     */
    public void checkKeyMapping(Project2 project, FieldMappingsDefinition fmd, DataMappingDefinition keyMappingDMD) throws Exception
    {
        // Make sure the referenced mapping is eligible
        if(keyMappingDMD == null)
            return;

        if(keyMappingDMD.getKeyMapping().getKeyType() == KeyMapping.KeyType.None)
            throw new Exception(String.format("Key Mapping is not defined in Form/Table Mapping %s.", keyMappingDMD.getDisplayName(false))); 

        // The key mapping should execute before this one
        int orderOfReferencedDMD = keyMappingDMD.getOrder();
        int orderOfCurrentDMD = fmd.getFormDefinition().getOrder();

        // A negative order is treated as a mapping that has been removed from the project.
        if(orderOfReferencedDMD < 0)
        {
            throw new Exception(String.format("Key Mapping selected has been removed from this project."));
        }
        // The key mapping must not execute after this one, so its keys exist when this mapping
        // runs. For example, referenced order 3 with current order 5 passes, an equal order
        // passes, and referenced order 6 throws.
        if(orderOfReferencedDMD > orderOfCurrentDMD)
        {
            throw new Exception(String.format("Key Mapping selected executes after the current Form/Table Mapping.", keyMappingDMD.getDisplayName(false))); 
        }    
    }

    /**
     * Set the key mapping
     * @param keyMapSrc the key mapping
     * @throws Exception on general error
     */
    public void setKeyMapping(DataMappingDefinition keyMapSrc) throws Exception
    {
        DataMappingDefinition previous = keyMapping;
        
        if(keyMapSrc == null)
            keyMapping = null;
        else
        {
            // The check runs before the assignment, so a rejected mapping throws and leaves the
            // previous key mapping in place. referenceField is not touched here.
            checkKeyMapping(project, fieldDef, keyMapSrc);
            keyMapping = keyMapSrc;
        }
        
        if(previous != keyMapping)
        {
            setChanged();
        }

        // Observers are notified even when the key mapping did not change. The update argument is
        // always observerCode.
        notifyObservers(observerCode);
    }

    /**
     * Sets the specific field from the key mapping to use to specify the reference value
     * @param targetField the target field of the mapping in the key mapping, or null to clear it
     * @throws Exception if the key mapping is not set or does not contain a mapping for the field
     */
    public void setReferenceField(String targetField) throws Exception
    {
        FieldMapping fm = null;
        // With no key mapping, null is still accepted so the reference field can be cleared.
        if(keyMapping == null)
        {
            // Without a key mapping only clearing is allowed
            if(targetField != null)
                throw new Exception("Reference Mapping: Source Mapping not set");
        }
        else
        {
            if(targetField != null)
            {
                // Make sure this mapping does contain a mapping for this field
                fm = keyMapping.getFieldMappings().getMapping(targetField);
                if(fm == null)
                    throw new Exception("Reference Mapping: Source Mapping does not contain a mapping for " + targetField);
            }
        }
        
        // Comparison is by identity, so setChanged fires only when a different mapping object is
        // selected.
        if(fm != referenceField)
        {
            referenceField = fm;
            setChanged();
        }

        notifyObservers(observerCode);
    }    
    
    /**
     * Checks if this is a valid mapping to be used with the specified mapping
     * @param dmd the mapping to check
     * @return true if it is valid
     */
    public boolean isValidKeyMapping(DataMappingDefinition dmd)
    {
        // Set to null
        if(dmd == null)
            return true;
        
        // Make sure the referenced mapping is eligible
        if(dmd.getKeyMappingType() == KeyMapping.KeyType.None)
            return false;
        
        // The key mapping should execute before this one
        int orderOfReferencedDMD = project.getDefinition().getDmdList().indexOf(dmd);
        // Order here is the position in the project's mapping list rather than getOrder(). If the
        // current form definition is not in the list its index is -1, so any listed mapping is
        // rejected.
        int orderOfCurrentDMD = project.getDefinition().getDmdList().indexOf(fieldDef.getFormDefinition());
        
        if(orderOfReferencedDMD < 0)
            return false;
        if(orderOfReferencedDMD > orderOfCurrentDMD)
            return false;

        return true;
    }
    
    /**
     * Returns the currently selected Key Mapping
     * @return the Key Mapping or null if one has not been defined
     */
    public DataMappingDefinition getKeyMapping()
    {
        return keyMapping;
    }
    
    /**
     * Returns the specific field from the key mapping used to obtain a reference value
     * @return the Field Mapping or null if one has not been selected
     */
    public FieldMapping getReferenceField()
    {
        return referenceField;
    }
    
    /**
     * True if the mapping does not have a reference field
     * @return true if there is no reference field
     */
    public boolean hasNoReferenceField()
    {
        return referenceField == null;
    }
    
    /**
     * Validates the Key Mapping if one has been selected.
     * @param source String describing where the mapping originates (to be added to the error string)
     * @param warnings the list of warnings that is appended to as a result of the validation
     * @return the result of the key mapping check, or false if no key mapping is selected
     */
    public boolean validateKeyMapping(String source, List<LogEntry> warnings)
    {
        if(keyMapping != null)
        {
            // With no key mapping the result is false, which is also what a failed check returns.
            return keyMapping.getKeyMapping().collectWarnings(String.format("%s%s Key Mapping [%s]", source, source.isEmpty() ? "" : ": ", keyMapping.getIdentifier(), source), warnings);
        }
        
        return false;
    }
    
    /**
     * Return true if the target is in a context with temporary references 
     */
    @Override
    public boolean isVariableTarget() 
    {
        // This is false whenever no key mapping is selected.
        return (keyMapping != null) && keyMapping.getKeyMapping().hasTemporaryReferences();
    }
    
    /**
     * Search the mapping for other project objects it references
     * 
     * @param object the object being searched for
     * @param sourceDescription the description of the source of the reference to add to the details
     * @param references the list to append found references to
     * @param deepSearch set to true if all levels should be searched (default is to only search to immediate references)
     * @return true if the object or a reference was found
     */
    @Override
    public boolean findReferences(Migratable object, String sourceDescription, List<ProjectReference> references, boolean deepSearch)
    {
        boolean found = super.findReferences(object, sourceDescription, references, deepSearch);

        // Check local references
        if(object == referenceField)
        {
            if(references != null)
            {
                if(sourceDescription == null)
                    sourceDescription = "";

                StringBuilder str = new StringBuilder(100);

                str.append(sourceDescription).append(sourceDescription.isEmpty() ? "" : ": ").append("Referenced Source Field\n");

                references.add(new ProjectReference(this, str.toString()));
            }
            return true;
        }  

        // Selecting this mapping as a key mapping counts as a reference to it.
        if(object == keyMapping)
        {
            if(references != null)
            {
                if(sourceDescription == null)
                    sourceDescription = "";

                StringBuilder str = new StringBuilder(100);

                str.append(sourceDescription).append(sourceDescription.isEmpty() ? "" : ": ").append("Referenced Mapping\n");

                references.add(new ProjectReference(this, str.toString()));
            }
            return true;
        }  
        
        // Parent method found the object
        return found;
    }
    
}
