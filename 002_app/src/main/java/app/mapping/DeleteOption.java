package app.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.util.AppConstants;
import app.mapping.VariableList.Variable;
import expression.Expression;
import expression.Query;
import app.connection.LogEntry;
import app.connection.Logger;
import app.connection.LoggerProvider;

/**
 * record delete options
 * 
 */
public class DeleteOption extends Observable implements RecordFilter, Configurable, LoggerProvider, Observer
{
	// */ <editor-fold defaultstate="collapsed" desc=" Enumerated Types ">

	/**
	 * enumerated type for delete options
	 */
	public enum DeleteMode
	{
		NONE, DELETE_USING_QUERY, DELETE_UNMATCHED
	}

	/**
	 * enumerated type for when deletion happens relative to the migration
	 */
	public enum DeleteTiming
	{
		BEFORE_MIGRATION, AFTER_MIGRATION
	}

	/**
	 * enumerated type for exclusion options for source and/or target records
	 */
	public enum ExclusionOption
	{
		NONE, NOT_MIGRATED, NOT_FAILED_OR_MIGRATED
	}

	/**
	 * enumerated type for source scope options
	 */
	public enum SourceOption
	{
		NONE, USE_MAPINGS_SOURCE_QUERY, DEFINED_QUERY
	}

	/**
	 * enabled state for source and target record scope options
	 */
	public enum EnabledState
	{
		DISABLED, ACTIVE, INVALID
	}
	// */  </editor-fold>

	/**
	 * maximum number of mapping field selections
	 */
	public static int maxSelectionCount = 5;           // maximum number of mapping fields used

	// -- Members

	private DeleteMode deleteOption = DeleteMode.NONE;  // delete option
	private DeleteTiming timing = DeleteTiming.AFTER_MIGRATION; // when to delete
	private boolean useKeyMapping = false;             // use key mappings to match (vs. selecting mappings);
	private String targetQuery = null;                 // target scope qualification; specify all target records to be scanned

	private SourceOption sourceOption = SourceOption.NONE; // source scoping option
	private String sourceQuery = null;                 // source scope qualification; specify the source records that match restricted target scope
	/**
	 * Entries are instances taken from the data model's field mappings. They are used for matching
	 * only when useKeyMapping is false.
	 */
	private final ObservableList<FieldMapping> mappings = FXCollections.observableArrayList();
	private final ObservableList<String> displayFields = FXCollections.observableArrayList();
	/**
	 * This default applies only to new objects. setExclusionOption maps null or empty to NONE
	 * instead, and fromXml keeps the current value when no ExclusionOption element is present.
	 */
	private ExclusionOption exclusionOption = ExclusionOption.NOT_FAILED_OR_MIGRATED;
	private final DataMappingDefinition dataModel;
	/**
	 * Tracks unsaved edits for isModified, separately from the inherited Observable changed state,
	 * which notifyObservers clears.
	 */
	private boolean changed = false;

	// -- Initialization

	/**
	 * constructor
	 * 
	 * @param dmd  data model
	 */
	public DeleteOption(DataMappingDefinition dmd)
	{
		dataModel = dmd;

		// The flag is already false, so this marks no change. The call registers this object as an
		// observer of the data model's field mappings, and it relies on dataModel being assigned
		// on the line above.
		setUseKeyMapping(false);
	}

	/**
	 * full constructor
	 * 
	 * @param dmd         data model
	 * @param delOpt      delete option
	 * @param delTime     delete timing
	 * @param tgtQry      target query string
	 * @param excOpt      exclusion option
	 * @param useKeyMap   use key mappings (a flag)
	 * @param mappings    selected mappings (not used if use key mappings flag is true)
	 * @param srcOpt      source restriction option
	 * @param srcQry      source query string
	 * @param displayFields  fields to display for user review before deleting
	 */
	public DeleteOption(DataMappingDefinition dmd, DeleteMode delOpt, DeleteTiming delTime, String tgtQry, ExclusionOption excOpt,
			boolean useKeyMap, List<FieldMapping> mappings, SourceOption srcOpt, String srcQry, List<String> displayFields)
	{
		// The enum arguments are stored as given and may be null; validate reports a null timing
		// or exclusion option. A null list is treated as empty, and list elements are copied into
		// this object's own lists.
		deleteOption = delOpt;
		timing = delTime;
		targetQuery = tgtQry;

		exclusionOption = excOpt;
		useKeyMapping = useKeyMap;

		if (mappings != null)
			this.mappings.addAll(mappings);
		if (displayFields != null)
			this.displayFields.addAll(displayFields);

		sourceOption = srcOpt;
		sourceQuery = srcQry;

		dataModel = dmd;
	}

	// -- Accessors

	/**
	 * get the delete option
	 * 
	 * @return
	 */
	public DeleteMode getDeleteOption()
	{
		return deleteOption;
	}

	/**
	 * get description for delete option
	 * 
	 * @param opt  delete option for which to get description
	 * @return
	 */
	public static String describeDeleteOption(DeleteMode opt)
	{
		switch (opt)
		{
		case DELETE_USING_QUERY:
			return "All From Query";
		case DELETE_UNMATCHED:
			return "Unmatched Records";
		default:
			return "None";
		}
	}

	/**
	 * get delete timing
	 * 
	 * @return
	 */
	public DeleteTiming getTiming()
	{
		return timing;
	}

	/**
	 * describe delete timing
	 * 
	 * @return
	 */
	public static String describeTiming(DeleteTiming opt)
	{
		switch (opt)
		{
		case BEFORE_MIGRATION:
			return "Before Migration";
		default:
			return "After_Migration";
		}
	}

	/**
	 * get description for exclusion option
	 * 
	 * @param opt
	 * @return
	 */
	public static String describeExclusionOption(ExclusionOption opt)
	{
		switch (opt)
		{
		case NOT_MIGRATED:
			return "Migrated";
		case NOT_FAILED_OR_MIGRATED:
			return "Migrated or Failed";
		default:
			return "None";
		}
	}

	/**
	 * get description for source restriction option
	 * 
	 * @param opt
	 * @return
	 */
	public static String describeSourceOption(SourceOption opt)
	{
		switch (opt)
		{
		case USE_MAPINGS_SOURCE_QUERY:
			return "Source Filter Query";
		case DEFINED_QUERY:
			return "Defined Query";
		default:
			return "All";
		}
	}

	/**
	 * set delete option
	 * 
	 * @param value
	 */
	public void setDeleteOption(String value)
	{
		if (value == null || value.isEmpty())
			setDeleteOption(DeleteMode.NONE);
		else
		{
			// valueOf needs the exact constant name and throws IllegalArgumentException for
			// anything else.
			DeleteMode mode = DeleteMode.valueOf(value);
			setDeleteOption(mode);
		}
	}

	/**
	 * set delete option
	 * 
	 * @param mode
	 */
	public void setDeleteOption(DeleteMode mode)
	{
		if (mode == null)
			mode = DeleteMode.NONE;

		if (mode != deleteOption)
		{
			deleteOption = mode;

			// Every mode takes the default path, so any change is logged and marks the object
			// changed. Observers are not notified here.
			switch (mode)
			{
			case NONE:
			default:
				dataModel.getLogger().logFormat(Logger.Level.DETAIL, "Delete Option = %s", deleteOption.name());
				setChanged();
				break;
			}
		}
	}

	/**
	 * set delete timing
	 * 
	 * @param value
	 */
	public void setTiming(String value)
	{
		// Unlike the other string setters, an empty value here falls back to AFTER_MIGRATION, the
		// field's initial value, rather than NONE.
		if (value == null || value.isEmpty())
			setTiming(DeleteTiming.AFTER_MIGRATION);
		else
		{
			DeleteTiming timingValue = DeleteTiming.valueOf(value);
			setTiming(timingValue);
		}
	}

	/**
	 * set delete timing
	 * 
	 * @param value
	 */
	public void setTiming(DeleteTiming value)
	{
		if (value == null)
			value = DeleteTiming.AFTER_MIGRATION;

		if (value != timing)
		{
			timing = value;

			switch (value)
			{
			default:
				dataModel.getLogger().logFormat(Logger.Level.DETAIL, "Delete Timing = %s", timing.name());
				setChanged();
				break;
			}
		}
	}

	/**
	 * get target exclusion option
	 * 
	 * @return
	 */
	public ExclusionOption getExclusionOption()
	{
		return exclusionOption;
	}

	/**
	 * set the exclusion option
	 * 
	 * @param value
	 */
	public void setExclusionOption(String value)
	{
		if (value == null || value.isEmpty())
			setExclusionOption(ExclusionOption.NONE);
		else
		{
			ExclusionOption option = ExclusionOption.valueOf(value);
			setExclusionOption(option);
		}
	}

	/**
	 * set the exclusion option
	 * 
	 * @param option
	 */
	public void setExclusionOption(ExclusionOption option)
	{
		if (option == null)
			option = ExclusionOption.NONE;

		if (option != exclusionOption)
		{
			exclusionOption = option;

			switch (option)
			{
			case NONE:
			default:
				dataModel.getLogger().logFormat(Logger.Level.DETAIL, "Delete Exclusion Option = %s", exclusionOption.name());
				setChanged();
				break;
			}
		}
	}

	/**
	 * get the target qualification
	 * 
	 * @return
	 */
	public String getTargetQuery()
	{
		return targetQuery;
	}

	/**
	 * set target qualification
	 * 
	 * @param qual
	 */
	public void setTargetQuery(String qual)
	{
		if (qual != null && qual.isEmpty())
			qual = null;

		if (!AppConstants.equalsAsString(qual, targetQuery))
		{
			targetQuery = qual;
			setChanged();
		}
	}

	/**
	 * get source restriction option
	 * 
	 * @return
	 */
	public SourceOption getSourceOption()
	{
		return sourceOption;
	}

	/**
	 * set source restriction option
	 * 
	 * @param value
	 */
	public void setSourceOption(String value)
	{
		if (value == null || value.isEmpty())
			setSourceOption(SourceOption.NONE);
		else
		{
			SourceOption option = SourceOption.valueOf(value);
			setSourceOption(option);
		}
	}

	/**
	 * set source restriction option
	 * 
	 * @param option
	 */
	public void setSourceOption(SourceOption option)
	{
		if (option == null)
			option = SourceOption.NONE;

		if (option != sourceOption)
		{
			sourceOption = option;

			switch (option)
			{
			case NONE:
			default:
				dataModel.getLogger().logFormat(Logger.Level.DETAIL, "Source Scope Query Option = %s", sourceOption.name());
				setChanged();
				break;
			}
		}
	}

	/**
	 * get source query
	 * 
	 * @return
	 */
	public String getSourceQuery()
	{
		return sourceQuery;
	}

	/**
	 * set source query
	 * 
	 * @param qual
	 */
	public void setSourceQuery(String qual)
	{
		if (qual != null && qual.isEmpty())
			qual = null;

		if (!AppConstants.equalsAsString(qual, sourceQuery))
		{
			sourceQuery = qual;
			setChanged();
		}
	}

	/**
	 * get display fields
	 * 
	 * @return
	 */
	public ObservableList<String> getDisplayFields()
	{
		if (displayFields == null)
		{
			return null;
		}
		// Callers get a read-only view that still reflects later changes. Edits must go through
		// the add, remove and clear methods so the object is marked changed.
		return FXCollections.unmodifiableObservableList(displayFields);
	}

	/**
	 * add display field by name
	 * 
	 * @param targetField
	 */
	public void addDisplayField(String targetField)
	{
		// There is no duplicate check. Adding the same name twice keeps both copies, and each
		// counts toward the limit in validate.
		displayFields.add(targetField);
		setChanged();
	}

	/**
	 * remove display field
	 * 
	 * @param targetField
	 */
	public void removeDisplayField(String targetField)
	{
		displayFields.remove(targetField);
		setChanged();
	}

	/**
	 * clear display fields list
	 */
	public void clearDisplayFields()
	{
		displayFields.clear();
		setChanged();
	}

	/**
	 * get match mappings
	 * 
	 * @return
	 */
	public ObservableList<FieldMapping> getMappings()
	{
		if (mappings == null)
		{
			return null;
		}
		// Read-only view: selections must change through addMatchMapping, removeMatchMapping and
		// clearMappings so the change is recorded.
		return FXCollections.unmodifiableObservableList(mappings);
	}

	/**
	 * get list of mapping target field names
	 * 
	 * @return
	 */
	public List<String> getMappingFieldNames()
	{
		if (mappings == null)
		{
			return null;
		}
		// A new list, in the same order as the selected mappings.
		List<String> fieldList = new ArrayList<>();
		for (FieldMapping mapping : mappings)
		{
			fieldList.add(mapping.getTargetField());
		}
		return fieldList;
	}

	/**
	 * add match mapping by target name
	 * 
	 * @param targetField
	 */
	public void addMatchMapping(String targetField)
	{
		FieldMapping mapping = dataModel.getFieldMappings().getMapping(targetField);
		if (mapping != null)
		{
			if (mappings != null)
			{
				// An existing entry keeps its position and is replaced by the instance from the
				// data model, so the list holds a mapping once, as judged by FieldMapping.equals.
				// A target field with no mapping is ignored without error.
				int index = mappings.indexOf(mapping);
				if (index < 0)
				{
					mappings.add(mapping);
				}
				else
				{
					mappings.set(index, mapping);
				}
				// addObserver ignores an observer that is already registered, so re-adding a
				// mapping does not duplicate notifications.
				mapping.addObserver(this);
				setChanged();
			}
		}
	}

	/**
	 * return state of use key mappings flag
	 * 
	 * @return
	 */
	public boolean isUseKeyMapping()
	{
		return useKeyMapping;
	}

	/**
	 * set use key mappings flag
	 * 
	 * @param useKM
	 */
	public final void setUseKeyMapping(boolean useKM)
	{
		// Only a real change marks the object changed, but observer registration is redone on
		// every call; java.util.Observable ignores a second add of the same observer. While key
		// mappings are used the selected mappings are not, so the field mappings are no longer
		// followed.
		if (useKM != useKeyMapping)
		{
			useKeyMapping = useKM;
			setChanged();
		}
		if (!useKeyMapping)
		{
			dataModel.getFieldMappings().addObserver(this);
		}
		else
		{
			dataModel.getFieldMappings().deleteObserver(this);
		}
	}

	/**
	 * remove match mapping by target name
	 * 
	 * @param targetField
	 */
	public void removeMatchMapping(String targetField)
	{
		for (FieldMapping mapping : mappings)
		{
			if (mapping.getTargetField().equals(targetField))
			{
				mappings.remove(mapping);
				setChanged();
				// Leaving the loop right after the removal avoids iterating on over a list that
				// was just structurally changed, which would throw
				// ConcurrentModificationException. Only the first entry with that target field is
				// removed.
				break;
			}
		}
	}

	/**
	 * clear match mappings
	 */
	public void clearMappings()
	{
		mappings.clear();
		setChanged();
	}

	// -- Configurable Interface Implementation

	/**
	 * get xml configuration
	 * 
	 * @param doc   target document
	 * @param parent  parent to connect to
	 * @return  resulting xml element
	 */
	@Override
	public Element toXml(Document doc, org.w3c.dom.Element parent)
	{
		final Element root = doc.createElement("DeleteOption");
		Element child;

		// The Type attribute is always written, so fromXml can restore the mode even for NONE,
		// when no other option elements follow.
		root.setAttribute("Type", deleteOption.name());
		parent.appendChild(root);

		// add target query, if any
		if (deleteOption != DeleteMode.NONE && targetQuery != null)
		{
			child = doc.createElement("TargetQuery");
			child.appendChild(doc.createTextNode(targetQuery));
			root.appendChild(child);
		}

		// add match mapping configuration for DELETE_UNMATCHED
		if (deleteOption == DeleteMode.DELETE_UNMATCHED)
		{
			if (useKeyMapping)
			{
				child = doc.createElement("UseKeyMapping");
				root.appendChild(child);
			}
			else
			{
				child = doc.createElement("MatchMapping");
				root.appendChild(child);

				Element mc;

				for (FieldMapping mapping : mappings)
				{
					mc = doc.createElement("TargetField");
					mc.appendChild(doc.createTextNode(mapping.targetField));
					child.appendChild(mc);
				}
			}
		}

		// add delete exclusion option selection
		if (deleteOption != DeleteMode.NONE)
		{
			child = doc.createElement("ExclusionOption");
			child.appendChild(doc.createTextNode(exclusionOption.name()));
			root.appendChild(child);
		}

		// add delete timing
		if (deleteOption != DeleteMode.NONE)
		{
			child = doc.createElement("Timing");
			child.appendChild(doc.createTextNode(timing.name()));
			root.appendChild(child);
		}

		// add source delete option, if any
		if (deleteOption != DeleteMode.NONE)
		{
			if (sourceOption != SourceOption.NONE)
			{
				child = doc.createElement("SourceQuery");
				child.setAttribute("Type", sourceOption.name());
				// The query text is written only for DEFINED_QUERY. For USE_MAPINGS_SOURCE_QUERY
				// only the Type attribute is stored.
				if (sourceOption == SourceOption.DEFINED_QUERY)
				{
					child.appendChild(doc.createTextNode(sourceQuery));
				}
				root.appendChild(child);
			}
		}

		// add display fields
		child = doc.createElement("DisplayFields");
		root.appendChild(child);

		Element mc;
		for (String field : displayFields)
		{
			mc = doc.createElement("TargetField");
			mc.appendChild(doc.createTextNode(field));
			child.appendChild(mc);
		}

		return root;
	}

	/**
	 * set configuration from xml
	 * 
	 * @param doc  target document
	 * @param root  defining xml element
	 */
	@Override
	public void fromXml(Document doc, org.w3c.dom.Element root)
	{
		String strType = root.getAttribute("Type");
		// The mode is applied first because child elements are read only when it is not NONE. DOM
		// returns an empty string for a missing Type attribute, which maps to NONE. An unknown
		// name throws IllegalArgumentException out of fromXml.
		setDeleteOption(strType);

		if (deleteOption != DeleteMode.NONE)
		{
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++)
			{
				if (nl.item(i).getNodeType() == Element.ELEMENT_NODE)
				{
					// getTextContent joins all descendant text, so MatchMapping and DisplayFields
					// do not use it and are parsed child by child instead.
					String textContent = nl.item(i).getTextContent();
					Element element = (Element) nl.item(i);
					switch (nl.item(i).getNodeName())
					{
					// Unknown element names are ignored. Query, exclusion and timing elements with
					// empty text leave the current value in place.
					case "TargetQuery":
						if (textContent != null && !textContent.isEmpty())
						{
							setTargetQuery(textContent);
						}
						break;

					case "MatchMapping":
						parseMatchMappings(doc, (Element) nl.item(i));
						break;

					case "UseKeyMapping":
						setUseKeyMapping(true);
						break;

					case "ExclusionOption":
						if (textContent != null && !textContent.isEmpty())
						{
							setExclusionOption(textContent);
						}
						break;
					case "Timing":
						if (textContent != null && !textContent.isEmpty())
						{
							setTiming(textContent);
						}
						break;

					case "SourceQuery":
						// The Type attribute is applied before the text, because the text is kept
						// only when the option turns out to be DEFINED_QUERY.
						String strSrcQryType = element.getAttribute("Type");
						setSourceOption(strSrcQryType);
						if (sourceOption == SourceOption.DEFINED_QUERY)
						{
							if (textContent != null && !textContent.isEmpty())
							{
								setSourceQuery(textContent);
							}
						}
						break;

					case "DisplayFields":
						parseDisplayFields(doc, (Element) nl.item(i));
						break;
					}
				}
			}
		}
		// Every setter above marks the object changed. Resetting the local flag afterwards keeps
		// isModified from reporting a freshly loaded configuration as needing a save.
		clearModified();
	}

	private void parseMatchMappings(Document doc, Element root)
	{
		String textContent;

		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i).getNodeType() == Element.ELEMENT_NODE)
			{
				textContent = nl.item(i).getTextContent();
				// Only non-empty TargetField children are used. An entry that throws is dropped
				// and parsing continues with the next one.
				if (nl.item(i).getNodeName().equals("TargetField") && textContent != null && !textContent.isEmpty())
				{
					try
					{
						addMatchMapping(textContent);
						dataModel.getLogger().logFormat(Logger.Level.DETAIL, "Add Match Mapping [%s]", textContent);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	private void parseDisplayFields(Document doc, Element root)
	{
		String textContent;

		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i).getNodeType() == Element.ELEMENT_NODE)
			{
				textContent = nl.item(i).getTextContent();
				// Names are not de-duplicated, so a field listed twice in the XML is added twice.
				if (nl.item(i).getNodeName().equals("TargetField") && textContent != null && !textContent.isEmpty())
				{
					try
					{
						addDisplayField(textContent);
						dataModel.getLogger().logFormat(Logger.Level.DETAIL, "Add Display Field [%s]", textContent);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	/**
	 * validate configuration
	 * 
	 * @param errorList  list used to hold error messages
	 * @param source  identification to include in messages
	 * @return  true if valid, false if not
	 */
	@Override
	public boolean validate(List<LogEntry> errorList, String source)
	{
		int count = 0;

		// With mode NONE nothing is checked and the configuration is always valid. Each problem
		// adds one entry and increments count, so all errors are reported in one pass.
		if (deleteOption != DeleteMode.NONE)
		{
			// target query might be empty
			if (targetQuery != null && !targetQuery.isEmpty())
			{
				try
				{
					// check the query
					dataModel.getProject().getTargetCache().buildQualification(dataModel.getTargetForm(),
							dataModel.getProject().getDefinition().getVariables().getPropertyMap(), targetQuery);
				}
				catch (Exception ex)
				{
					errorList.add(new LogEntry(source + "Target Scope Query is Invalid\n" + ex.getMessage(), Logger.Level.ERROR));
					count++;
				}
			}
			else if (deleteOption == DeleteMode.DELETE_USING_QUERY)
			{
				errorList.add(new LogEntry(source + "Target Scope Query Cannot be Empty", Logger.Level.ERROR));
				count++;
			}

			// check deletion timing
			if (timing == null)
			{
				errorList.add(new LogEntry(source + "Deletion Timing Option not Set", Logger.Level.ERROR));
				count++;
			}
			
			// check delete exclusion option
			if (exclusionOption == null)
			{
				errorList.add(new LogEntry(source + "Exclusion Option not Set", Logger.Level.ERROR));
				count++;
			}

			if (deleteOption == DeleteMode.DELETE_UNMATCHED)
			{
				// check match mapping
				if (useKeyMapping)
				{
					if (dataModel.getKeyMappingType() != KeyMapping.KeyType.Mappings)
					{
						errorList.add(new LogEntry(source + "Use of Key Mappings specified, but Key Mappings have not been set",
								Logger.Level.ERROR));
						count++;
					}
				}
				else
				{
					// check mapped fields
					if (mappings.size() == 0)
					{
						errorList.add(new LogEntry(source + "No field mappings have been selected for record matching", Logger.Level.ERROR));
						count++;
					}
					// The limit is inclusive: with maxSelectionCount at 5, five mappings pass and
					// six fail. Zero fails above, so the valid range is 1 to 5.
					if (mappings.size() > maxSelectionCount)
					{
						errorList.add(new LogEntry(
								String.format("%sToo many Field mappings selected. Maximum number is %d", source, maxSelectionCount),
								Logger.Level.ERROR));
						count++;
					}
					// check that the selected fields are actually mapped
					for (FieldMapping mapping : mappings)
					{
						// A selected mapping must still exist in the data model's field mappings.
						// One removed there after it was selected is reported here.
						if (!dataModel.getFieldMappings().hasMapping(mapping.getTargetField()))
						{
							errorList.add(new LogEntry(String.format("%sTarget Field %s is not mapped", source, mapping.getTargetField()),
									Logger.Level.ERROR));
							count++;
						}
					}
				}

				// source qualification
				if (sourceOption == SourceOption.DEFINED_QUERY && (sourceQuery == null || sourceQuery.isEmpty()))
				{
					errorList.add(new LogEntry(source + "Source Query is Empty", Logger.Level.ERROR));
					count++;
				}
				else
				{
					try
					{
						// check defined source query
						dataModel.getProject().getSourceCache().buildQualification(dataModel.getSourceForm(),
								dataModel.getProject().getDefinition().getVariables().getPropertyMap(), sourceQuery);
					}
					catch (Exception ex)
					{
						errorList.add(new LogEntry(
								source + "Defined Source Query for Source Record Matching is Invalid\n" + ex.getMessage(), Logger.Level.ERROR));
						count++;
					}
				}
			}
			// check displayFields
			if (displayFields.size() > maxSelectionCount)
			{
				errorList.add(new LogEntry(String.format("%sToo many Display Fields selected. Maximum number is %d", source, maxSelectionCount),
						Logger.Level.ERROR));
				count++;
			}
			for (String field : displayFields)
			{
				try
				{
					// Without a target form object, every display field is reported as not
					// existing.
					if (dataModel.getTargetFormObject() == null || dataModel.getTargetFormObject().getField(field) == null)
					{
						errorList.add(new LogEntry(String.format("%sSelected Display Field '%s' does not exist on the Target Form", source, field),
								Logger.Level.ERROR));
						count++;
					}
				}
				catch (Exception ex)
				{
					errorList.add(new LogEntry(String.format("%sError while checking Field '%s'. %s", source, field, ex.getMessage()),
							Logger.Level.ERROR));
					count++;
				}
			}
		}

		return count == 0;
	}

	/**
	 * clear modified indicator
	 */
	@Override
	public void clearModified()
	{
		changed = false;
	}

	/**
	 * describe
	 * 
	 * @return
	 */
	@Override
	public String describe()
	{
		try
		{
			StringBuilder sb = new StringBuilder(400);

			sb.append("Delete:  ").append(describeDeleteOption(deleteOption)).append("\n");

			if (deleteOption != DeleteMode.NONE)
			{
				// show target scope query
				if (targetQuery != null && !targetQuery.isEmpty())
				{
					sb.append("Target Scope Query:  ").append(targetQuery).append("\n");
				}
				// show delete exclusion option
				sb.append("Exclusions:  ").append(describeExclusionOption(exclusionOption)).append("\n");
			}

			if (deleteOption == DeleteMode.DELETE_UNMATCHED)
			{
				// notice if use key mapping
				sb.append("Match Using:  ").append(useKeyMapping ? "Key Mappings" : "Mappings Set").append("\n");
			}

			if (deleteOption == DeleteMode.DELETE_UNMATCHED && !useKeyMapping)
			{
				// show match mappings
				for (FieldMapping mapping : mappings)
				{
					sb.append(mapping.getDetails(dataModel.getSourceForm(), dataModel.getTargetForm()));
				}

				// notice if use key mapping
				sb.append("Match Using:  ").append(useKeyMapping ? "Key Mappings" : "Mappings Set").append("\n");
			}

			if (deleteOption == DeleteMode.DELETE_UNMATCHED)
			{
				// show source restriction option, if restricting
				if (sourceOption != SourceOption.NONE)
				{
					sb.append("Restrict Source Scope to:  ").append(describeSourceOption(sourceOption)).append("\n");
				}

				if (sourceOption == SourceOption.DEFINED_QUERY)
				{
					sb.append("Source Query:  ").append(sourceQuery).append("\n");
				}
			}

			// drop the trailing newline
			return sb.substring(0, sb.length() - 1);
		}
		catch (Exception ex)
		{
			return String.format("Unable to generate description\n [%s]", ex.getMessage());
		}
	}

	// */  <editor-fold defaultstate="collapsed" desc=" Changeable Interface Implementation ">

	/**
	 * indicates object configuration has changed and requires saving
	 * 
	 * @return
	 */
	@Override
	public boolean isModified()
	{
		return changed;
	}

	/**
	 * logger interface implementation
	 * 
	 * @return
	 */
	@Override
	public Logger getLogger()
	{
		return dataModel.getLogger();
	}

	/**
	 * must use direct setChanged() when changing state
	 */
	@Override
	public void setChanged()
	{
		// Observable.notifyObservers delivers nothing unless the inherited changed state is set,
		// so both flags are set here. notifyObservers clears the inherited state but leaves the
		// local flag, which only clearModified resets.
		super.setChanged();
		changed = true;
	}
	// */  </editor-fold>

	// */ <editor-fold defaultstate="collapsed" desc=" Observer Interface Implementation ">
	/**
	 * update on source or target field changed
	 * 
	 * @param observable  source field
	 * @param arg   change event
	 */
	@Override
	public void update(Observable observable, Object arg)
	{
		// Only ChangeEvents whose source is a FieldMapping are handled; anything else is ignored.
		if (arg != null && arg instanceof ChangeEvent)
		{
			ChangeEvent event = (ChangeEvent) arg;
			if (event.getSource() instanceof FieldMapping && mappings != null)
			{
				FieldMapping fm = (FieldMapping) event.getSource();
				// For REMOVE, ADD and UPDATE alike, matching is by target field name, not
				// identity. Every entry for that field is swapped for the event's instance, and
				// the event is passed on once per matching entry. set does not change the list
				// size, so the index loops stay valid.
				if (event.getType() == ChangeEvent.ChangeType.REMOVE)
				{
					for (int i = 0; i < mappings.size(); ++i)
					{
						if (mappings.get(i).getTargetField().equals(fm.targetField))
						{
							mappings.set(i, fm);
							setChanged();
							notifyObservers(event);
						}
					}
				}
				else if (event.getType() == ChangeEvent.ChangeType.ADD)
				{
					for (int i = 0; i < mappings.size(); ++i)
					{
						if (mappings.get(i).getTargetField().equals(fm.targetField))
						{
							mappings.set(i, fm);
							setChanged();
							notifyObservers(event);
						}
					}
				}
				else if (event.getType() == ChangeEvent.ChangeType.REMOVEALL)
				{
					mappings.clear();
				}
				else if (event.getType() == ChangeEvent.ChangeType.UPDATE)
				{
					for (int i = 0; i < mappings.size(); ++i)
					{
						if (mappings.get(i).getTargetField().equals(fm.targetField))
						{
							mappings.set(i, fm);
							setChanged();
							notifyObservers(event);
						}
					}
				}
			}
		}
	}
	// */ </editor-fold>

	// */  <editor-fold defaultstate="collapsed" desc=" Usage / Rename ">

	/**
	 * rename an identifier in queries
	 * 
	 * @param oldIdentifier
	 * @param newIdentifier
	 * @return
	 */
	public int renameIdentifier(String oldIdentifier, String newIdentifier)
	{
		int totalChangeCount = 0;

		// target query
		if (targetQuery != null)
		{
			try
			{
				// The query is re-serialised only when something was replaced, so an untouched
				// query keeps its original text. A query that fails to parse is left as it is and
				// adds no changes.
				Query qual = new Query(Expression.ExpressionType.TARGET_FILTER, targetQuery);
				int changeCount = qual.replaceIdentifier(oldIdentifier, newIdentifier);
				if (changeCount > 0)
				{
					// The field is written directly rather than through the setter. setChanged is
					// called once below if either query changed.
					targetQuery = qual.toString();
					totalChangeCount += changeCount;
				}
			}
			catch (Exception ex)
			{
			}
		}

		// source query
		if (sourceQuery != null)
		{
			try
			{
				Query qual = new Query(Expression.ExpressionType.SOURCE_FILTER, sourceQuery);
				int changeCount = qual.replaceIdentifier(oldIdentifier, newIdentifier);
				if (changeCount > 0)
				{
					sourceQuery = qual.toString();
					totalChangeCount += changeCount;
				}
			}
			catch (Exception ex)
			{
			}
		}

		if (totalChangeCount > 0)
		{
			setChanged();
		}
		return totalChangeCount;
	}

	/**
	 * find usages for Variable
	 * 
	 * @param variableIdentifier
	 * @return
	 */
	public List<String> findUsages(String variableIdentifier)
	{
		List<String> usages = new ArrayList<String>();

		// check target query for Variable usage
		if (targetQuery != null)
		{
			try
			{
				Query qual = new Query(Expression.ExpressionType.TARGET_FILTER, targetQuery);
				if (qual.hasVariable(variableIdentifier))
				{
					// At most two entries are returned, one for each query that uses the variable.
					usages.add(String.format("[%s] Deletion Target Qualification", dataModel.getDisplayNameWithLabels()));
				}
			}
			catch (Exception ex)
			{
				// queries that fail to parse are skipped
			}
		}

		// check source query for Variable usage
		if (sourceQuery != null)
		{
			try
			{
				Query qual = new Query(Expression.ExpressionType.SOURCE_FILTER, sourceQuery);
				if (qual.hasVariable(variableIdentifier))
				{
					usages.add(String.format("[%s] Deletion Source Qualification", dataModel.getDisplayNameWithLabels()));
				}
			}
			catch (Exception ex)
			{
				// queries that fail to parse are skipped
			}
		}

		return usages;
	}

	/**
	 * find project object references
	 * 
	 * @param object  object being checked for references
	 * @param sourceDescription  description of source using this object
	 * @param references   list of references to be populated
	 * @param deepSearch   indicates to continue searching sub-objects (populating list with all references)
	 * @return  true if references found, false if not
	 */
	@Override
	public boolean findReferences(Migratable object, String sourceDescription, List<ProjectReference> references, boolean deepSearch)
	{
		// Match mappings count as references only when selected mappings are in use and the data
		// model's key type is Mappings. The first hit returns true at once, whatever deepSearch
		// says.
		if (!useKeyMapping && dataModel.getKeyMappingType() == KeyMapping.KeyType.Mappings)
		{
			if (object instanceof FieldMapping)
			{
				FieldMapping fm = (FieldMapping) object;
				if (mappings.contains(fm))
				{
					if (references != null)
					{
						if (sourceDescription == null)
						{
							sourceDescription = "";
						}
						StringBuilder sb = new StringBuilder(100);
						sb.append(sourceDescription).append((sourceDescription.isEmpty() ? "" : ": ")).append("Match Mapping [").append(fm.targetField)
								.append("]\n");
						references.add(new ProjectReference(this, sb.toString()));
					}
					return true;
				}
			}
		}

		if (object instanceof Variable)
		{
			boolean hasReferences = false;

			// !!! code smell - repeated code

			// check target query for Variable usage
			if (targetQuery != null)
			{
				try
				{
					Query qual = new Query(Expression.ExpressionType.TARGET_FILTER, targetQuery);
					if (qual.hasVariable(((Variable) object).getName()))
					{
						if (references != null)
						{
							references.add(new ProjectReference(this, String.format("%s: Deletion Target Scope Query", sourceDescription)));
						}
						hasReferences = true;
					}
				}
				catch (Exception ex)
				{
					// queries that fail to parse are skipped
				}
			}

			// check source query for Variable usage
			if (sourceQuery != null)
			{
				try
				{
					Query qual = new Query(Expression.ExpressionType.SOURCE_FILTER, sourceQuery);
					if (qual.hasVariable(((Variable) object).getName()))
					{
						if (references != null)
						{
							references.add(new ProjectReference(this, String.format("%s: Deletion Source Scope Query", sourceDescription)));
						}
						hasReferences = true;
					}
				}
				catch (Exception ex)
				{
					// queries that fail to parse are skipped
				}
			}
			return hasReferences;
		}

		return false;
	}
	// </editor-fold>

}
