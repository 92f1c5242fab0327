package app.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.idmapping.FileIdMapping;
import app.connection.Logger.Level;
import app.connection.LogEntry;

/**
 * KeyMapping is used to determine uniqueness of records.
 *
 * Keys mappings are used to map application, or system, unique identifiers, or to combine field
 * values to create unique values used to map records when migrating data.
 * 
 */
public class KeyMapping extends Observable implements RecordFilter, XmlSerializable, Observer {


	public static int maxMappings =5; 
	public enum KeyType {None, RecordID, Mappings};
	public enum MultiMatchAction {
		Use_First,
		Skip_Record,
		Log_Error
	}
	
	/**
	 * Non-null only after setKeyType has switched to Mappings. removeMapping, clearMappings,
	 * getMappingCount, collectWarnings and hasTemporaryReferences use it without a null check.
	 */
	private ObservableList<FieldMapping> mappings = null;
	private boolean alternateSourceIdEnabled = false;
	private boolean useAlternateSourceIdAsPrimary = false;
	private boolean mappingsObserved = false;
	
	private final SimpleObjectProperty<KeyType> keyType = new SimpleObjectProperty<>(KeyType.None);
	private final DataMappingDefinition dataModel;
	private boolean changed;
	private MultiMatchAction multiMatchAction = MultiMatchAction.Use_First;
	private String cacheName = null;
	private boolean loadCache = false;
	private boolean allowNullKeyValues = false;
	
	/**
	 * Key Mapping Observe DataModel Identifier property so cache Name can be obtained
	 */
	public ChangeListener<String> cacheNameListener = new  ChangeListener<String>(){

	
		/**
		 * Update keyMapping Name 
		 * @param observable
		 * @param oldValue
		 * @param newValue
		 */
     void updateCacheName(ObservableValue<? extends String> observable, String oldValue, String newValue) {
       
        //if the new Name has a cache, we need to remove the current cache Name
         if(dataModel !=null){
                 // A new identifier that already has its own cache file supersedes the remembered
                 // cache name.
                 if(newValue!=null && dataModel.getProject().hasCacheFile(newValue)) {
                     cacheName = null;
                }

        //If no cache name is set and param oldValue has a cache, let's save the cache name
            if(cacheName == null && oldValue!=null){
                // Otherwise the old identifier's cache file is remembered. For example, renaming
                // from A to B where only A has a cache file keeps A as the cache name.
                if(dataModel.getProject().hasCacheFile(oldValue))
                    cacheName = oldValue;
            }
            
        }
                }

         @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            updateCacheName(observable, oldValue, newValue);
             }   
        };
        
	public KeyMapping(DataMappingDefinition dataModel){
		this.dataModel = dataModel;
		this.dataModel.identifierProperty().addListener(cacheNameListener);
		
	}

        /**
         * Translate the Multimatch Action enumerations to string names.
         * @return A list of multimatch actions identifiers.
         */
	public static List<String> getMultiMatchActionNames(){
		
		List<String> names= new ArrayList<>();
    for(MultiMatchAction value : MultiMatchAction.values()){
    	// Underscores become spaces, e.g. Use_First is shown as "Use First".
    	// setMultiMatchActionName reverses this.
    	names.add(value.name().replace("_",  " "));
    }
		return names;
	}
	
	/**
	 * Gets the current key type
	 * 
	 * @return
	 */
	public KeyType getKeyType() {
		return keyType.getValue();
	}

	/**
	 * Get property for the key mapping type. This can be used to specify or observe the property. 
	 * @return key mapping type.
	 */
	public ObjectProperty<KeyType> keyTypeProperty() {
		return keyType;
	}

  /**
   * Get the current Cache name (If any)
   * @return Current Cache Name 
   */
  public String getCacheName(){
    return cacheName;
  }

  public DataMappingDefinition getDataModel() {
    return dataModel;
  }
        
        /**
         * Determine if cache is preloaded. 
         * @return If cache is preloaded, returns true, otherwise false.
         */
        public boolean getLoadCache(){
          return loadCache;
        }
        
        /**
         * Sets the Key's cache load Flag
         * @param isLoaded  'true' if the cache is loaded, otherwise 'false'
       */
        public void setLoadCache(boolean isLoaded){
          // Ignored unless the key type is Mappings.
          if(keyType.getValue() == KeyType.Mappings){
            loadCache = isLoaded;
            setChanged();
          }
        }

       /**
        * Get value indicating null values are allowed during key key population
        * @return Returns true if nulls are allowed, otherwise false
        */
        public boolean getAllowNullKeyValues(){
          return allowNullKeyValues;
        }
        
        /**
         * Sets a flag indicating nulls are allowed when generating keys
         * @param allowNull if true nulls are allowed otherwise nulls are not allowed.
         */
        public void setAllowNullKeyValues(boolean allowNull){
          if(keyType.getValue() == KeyType.Mappings){
             allowNullKeyValues = allowNull;
             setChanged();
          }
        }
        
        /**
         * Sets the Key mapping type by name.
         * @param name the name of the key Type
         *@exception IllegalArgumentException Thrown if name is not a valid key type.
         *
         */
	public void setKeyTypeName(String name){
	if(name !=null && !name.isEmpty()){
		// valueOf is case sensitive and throws IllegalArgumentException for any name that is not a
		// KeyType constant.
		KeyType type = KeyType.valueOf(name);
		setKeyType(type);
	}else
		setKeyType(KeyType.None);
	}

	/**
	 * Sets the key mapping type. If the KeyTypeMapping.None type is specified (null values treated as none), 
	 * mappings will be cleared.
	 * 
	 * @param type  specific key type to set. If null specified, key type will be set to KeyType.None, and mappings will be cleared.
	 * 
	 */
	public void setKeyType(KeyType type) {
		if(type == null)
			type = KeyType.None;
		// Nothing happens when the type is unchanged, so re-selecting Mappings keeps the existing
		// list and its entries.
		if(type != keyType.getValue()){
			keyType.set(type);
	// Cleanup any current key mappings. If a new mapping type is specified or none is specified clear any
		// exiting mappings. If the type is mappings, build an observable list, and add this as an observer.
			switch(type){
				case Mappings:
					mappings = FXCollections.observableArrayList();
					dataModel.getFieldMappings().addObserver(this);
					mappingsObserved = true;
					useAlternateSourceIdAsPrimary = false;
					break;
					
				case None:
				case RecordID:
				default:
					if(mappings != null){
					mappings.clear();
					mappings = null;
					dataModel.getFieldMappings().deleteObserver(this);
					mappingsObserved = false;
					}
	
			}
			// Runs after mappingsObserved is updated, because refreshReferences reads that flag to
			// decide whether referencing mappings lose their reference field.
			refreshReferences();
			dataModel.getLogger().logFormat(Level.DETAIL, "Key Mapping Type = %s", type.name());
	
			setChanged();
			// Observers of this key receive the data model as the argument here, not a
			// ChangeEvent.
			notifyObservers(dataModel);
		}
	}


	/**
	 * 
	 * Adds the field mapping with the specified targetField string to the key mapping
	 * 
	 * @param targetField Target field name to map to a record key.
	 * @throws Exception Thrown if maximum number of mappings is exceeded.
	 * 
	 */
	public void addMapping(String targetField) throws Exception {
		// Reuses the data model's field mapping for the target when one exists, otherwise creates
		// a simple FIELD mapping. Nothing is added when the key type is not Mappings.
		FieldMapping mapping = dataModel.getFieldMappings().getMapping(targetField);
		if(mapping == null)
			mapping = FieldMapping.createSimple(dataModel.getFieldMappings(), targetField, FieldMapping.TargetType.FIELD); 
		if(mapping != null && mappings != null){
			
			// With maxMappings at 5, a sixth field throws. The size check runs before the
			// duplicate lookup, so re-adding a field to a full key also throws.
			if(mappings.size()>=maxMappings){
				throw new Exception(String.format("A Maximum of %d mappings can be included in the key.", maxMappings));

			}
			int i=mappings.indexOf(mapping);
			if(i<0)
				mappings.add(mapping);
			else
				mappings.set(i, mapping);
			// Observable ignores an observer that is already registered, so replacing an existing
			// entry does not register this key twice.
			mapping.addObserver(this);
			setChanged();
		}
	}

	/**
	 * 
	 * Sets a value indicating if the source identity value in use has a secondary application specified key
	 * 
	 * @param val If true, the primary key value is set to true, and a flag is set to indicate that a 
	 * secondary id is available should it need to be used. 
	 */
	public void setAlternateSourceId(boolean val) {
		if(alternateSourceIdEnabled != val){
			alternateSourceIdEnabled = val;
			setChanged();
		}
	}
	
	/**
	 * Sets source Id value for the key to be the secondary application source id.
	 * 
	 * @param val  If true, the identity value stored in the map will be the secondary source value, otherwise
	 * the applications primary source value.
	 */
	public void setUseAlternateSourceIdAsPrimary(boolean val) {
		if(useAlternateSourceIdAsPrimary != val){
			useAlternateSourceIdAsPrimary = val;
			setChanged();
		}
	}
	
	/**
	 * Determines if the key type is mappings.
	 * 
	 * @return Returns true if the key type is mappings.
	 */
	public boolean isMappings(){
		
		switch(keyType.getValue()){
			case Mappings:
				return true;
				
			case None:
			case RecordID:
			default:
				return false;
			
		}
	}
	
	/**
	 * Removes the mapping having the specific target field from the key mappings
	 * 
	 * @param targetField Target field name to remove from the list
	 * 
	 */
	public void removeMapping(String targetField) {
		// Only the first match is removed. The loop breaks right after removal, before the
		// iterator would step over the modified list.
		for(FieldMapping mapping: mappings){
			if(mapping.getTargetField().equals(targetField)){
				mappings.remove(mapping);
				setChanged();
				break;
			}
		}
	}
	
	public void updateMapping(String targetField){
		for(FieldMapping mapping:mappings){
			if(mapping.getTargetField().equals(targetField)){
				mapping.markBroken();
				break;
			}
		}
	}
	/**
	 * Clears all mappings that have been set.
	 */
	public void clearMappings() {

		mappings.clear();
		setChanged();
	}
	
	/**
	 * Gets the ObservableList of field mappings that are components of the key.
	 * 
	 * @return A list of FieldMapping objects reflecting the fields used to create the key 
	 */
	public ObservableList<FieldMapping> getMappings() {
		if(mappings == null)
			return null;
		
		return mappings;
	}
	
	/**
	 * Get a list of target field names that are mapped to key value.
	 * 
	 * @return Returns a list of target field names that are mapped values in the key.
	 */
	public List<String> getFieldNames(){
		if(mappings == null)
			return null;
		List<String> fieldList = new ArrayList<>();
		for(FieldMapping mapping:mappings)
			fieldList.add(mapping.getTargetField());
		return fieldList;
	}
	/**
	 * Gets the property indicating if an alternateSourceId field is available. (This may not be required
	 * if the use alternate source id is used. 
	 * 
	 * @return Gets a value indicating if an alternate source identity is enabled and available for the from 
	 * field the key mapping is assigned to. 
	 */
	
	public boolean isAlternateSourceId(){
		return alternateSourceIdEnabled;
	}
	
	/**
	 * Indicates if the mappings type key can be observed. If the project contains only identifier based
	 * key mappings this value will be false indicating the mappings list can be garbage collected to avoid 
	 * extra (not referenced) objects from being created. 
	 * @return 
	 */
	public boolean isMappingsObserved(){
		return  mappingsObserved;
	}
	
	/**
	 * Determines if the secondary alternate key is to be used as the source ID
	 * 
	 * @return Returns true if the alternate source ID is used, otherwise false. 
	 */
	public boolean isUseAlternateSourceIdAsPrimary(){
		
		return useAlternateSourceIdAsPrimary;
	}

	/**
	 * Gets the type of action to perform if more than one matching key value is identified.
	 * 
	 * @return Returns the current multi match action type associated with the key mapping. 
	 */
	public MultiMatchAction getMultiMatchAction() {
		return multiMatchAction;
	}
	
	/**
	 * Gets the Multi Match ActionName.
	 * 
	 * @return Returns current multi match action name (string identifier associated with the action to take 
	 * in records with duplicate key values detected)
	 */
	public String getMultiMatchActionName(){
		
		return multiMatchAction.toString().replace("_", " ");
	}
	
	/**
	 * Sets the action to take if multiple target  records are found to match a 
	 * transform key value.
	 * 
	 * @param action  The multi match action to perform
	 */
	public void setMultiMatchAction(MultiMatchAction action) {
		
		// Marks the key changed only when the action differs. The comparison tolerates a null
		// current action.
		if(multiMatchAction == null ? action != null : !multiMatchAction.equals(action))
			setChanged();
		multiMatchAction = action;
	}
	
	/**
	 * Sets the multi-match action by name. A null or empty name selects Use_First.
	 * 
	 * @param name	Name of the multimatch action name to 
	 * 
	 * @throws IllegalArgumentException Thrown if the parameter is non-null and non-empty and cannot be transformed 
	 * to an existing action name.
	 */
	public final void setMultiMatchActionName(String name) throws IllegalArgumentException {
		if(name == null || name.isEmpty())
			setMultiMatchAction(MultiMatchAction.Use_First);
		else
			setMultiMatchAction(MultiMatchAction.valueOf(name.replace(" ", "_")));
		
	}

	/**
	 * Used to manage changes in field mappings associated with key mappings if set to KeyType.Mappings 
	 */
	@Override
	public void update(Observable observable, Object arg) {
	
		// Only ChangeEvents whose source is a FieldMapping are handled, and only while a mappings
		// list exists. Entries are matched by target field name, not by identity.
		if(arg == null || !(arg instanceof ChangeEvent))
			return;
		ChangeEvent event = (ChangeEvent) arg;
		
		// Only events raised by field mappings are handled
		if(!(event.getSource() instanceof FieldMapping) || mappings == null)
			return;
		FieldMapping fm= (FieldMapping)event.getSource();
		// Only REMOVE is passed on to this key's observers. ADD and UPDATE just swap in the new
		// instance, and REMOVEALL empties the key without notifying.
		if(event.getType() == ChangeEvent.ChangeType.REMOVE)
		{
			for(int i=0;i<mappings.size();i++){
				if(mappings.get(i).getTargetField().equals(fm.targetField)){
				mappings.set(i, fm);
				this.setChanged();
				this.notifyObservers(event);
				}
			}
		}
		else if(event.getType()== ChangeEvent.ChangeType.ADD){
			for(int i=0;i<mappings.size();i++){
				if(mappings.get(i).getTargetField().equals(fm.targetField)){
				mappings.set(i, fm);
			}
		}
	}
	else if(event.getType() == ChangeEvent.ChangeType.REMOVEALL ){
    		  mappings.clear();
    	  
    }
		else if(event.getType() == ChangeEvent.ChangeType.UPDATE){
			for(int i=0;i<mappings.size();i++){
				if(mappings.get(i).getTargetField().equals(fm.targetField)){
				mappings.set(i, fm);
			}
		}
	}
	}
	
	

	/**
	 * 
	 * Creates XML elements for the current key mapping
	 * 
	 * @param doc The document object used to create the xml elements to create XML root node 
	 * @param parent The root element used to append a child XML nodes.
	 * @return returns the KeyMapping XML element appended to the parent.
	 *  
	 */
	@Override
	public Element toXml(Document doc, Element parent) {

		Element km = doc.createElement("KeyMapping");
		km.setAttribute("Type", getKeyType().name());
		parent.appendChild(km);
	
		switch(getKeyType()){
		case Mappings:
			for(FieldMapping mapping:mappings){
				Element KeyMapping = doc.createElement("TargetField");
				KeyMapping.appendChild(doc.createTextNode(mapping.targetField));
				km.appendChild(KeyMapping);
				// These attributes are written once per mapping with the same value. An empty list
				// writes neither, and reading that back into a new key leaves both false.
				if(loadCache)
					km.setAttribute("LoadCache", "Yes");
                                else
                                  km.setAttribute("LoadCache", "No");
                                if(allowNullKeyValues)
                                  km.setAttribute("AllowNullKeyValues", "Yes");
                                else
                                  km.setAttribute("AllowNullKeyValues", "No");
			}
			km.setAttribute("multi_match_action", this.getMultiMatchActionName());
			break;

		case RecordID:
			if(alternateSourceIdEnabled)
				km.setAttribute("record_alternate_source_id", "YES");
			if(useAlternateSourceIdAsPrimary)
				km.setAttribute("use_alternate_source_id_as_primary", "YES");
				break;

			case None:
		default:
			break;		
		}

		
		return km;
	}

	/**
	 * 
	 * Populates the key mapping from an XML tree. 
	 * 
	 * @param doc The document object the key mapping is read from.
	 * @param root The root element from which the mapping can be constructed.
	 * 
	 */
	@Override
	public void fromXml(Document doc, Element root) {
		
		// Change flags raised while loading are cleared at the end, so a freshly read key reports
		// isModified as false.
		String strType =root.getAttribute("Type");
		// Setting the type first creates the mappings list that addMapping needs. setLoadCache and
		// setAllowNullKeyValues only act for a Mappings key, so the type must be set before they
		// run.
		setKeyTypeName(strType);
		switch(getKeyType()){
		case Mappings:
			NodeList nl = root.getChildNodes();
			for(int i=0;i<nl.getLength();i++){
									
				String textContent = nl.item(i).getTextContent();
				if(nl.item(i).getNodeName().equals("TargetField") && textContent != null && !textContent.isEmpty())
					try{
						
						// Any exception, such as exceeding maxMappings, drops that target field
						// and loading continues.
						addMapping(textContent);
						dataModel.getLogger().logFormat(Level.DETAIL, "Add Key Mapping [%s]",textContent);
					}catch(Exception e){
						// target fields that cannot be added are skipped
					}
                                   // These attribute reads sit inside the child loop, so they run
                                   // once per child node, text nodes included. With no child nodes
                                   // at all, loadCache and allowNullKeyValues keep their prior
                                   // values.
                                   String strPreLoadCache = root.getAttribute("LoadCache");
                                   if(strPreLoadCache.equalsIgnoreCase("Yes"))
                                     setLoadCache(true);
                                   else
                                     setLoadCache(false);
                                   String allowNulls =root.getAttribute("AllowNullKeyValues");
                                   if(allowNulls.equalsIgnoreCase("Yes"))
                                     setAllowNullKeyValues(true);
                                   else
                                     setAllowNullKeyValues(false);
			}
				
			
		String multiMatchAction =root.getAttribute("multi_match_action");
		setMultiMatchActionName(multiMatchAction);
		
			
		break;

		case RecordID:
                  
                        setLoadCache(true);
			String recAlternateID =root.getAttribute("record_alternate_source_id");
			String useScndID = root.getAttribute("use_alternate_source_id_as_primary");
			// getAttribute returns an empty string for an absent attribute. When
			// record_alternate_source_id is absent or empty, both flags are read from the single
			// record_second_source_id attribute.
			if(recAlternateID== null||recAlternateID.isEmpty()){

				recAlternateID = root.getAttribute("record_second_source_id");
				useScndID = root.getAttribute("record_second_source_id");
		}
			if(recAlternateID != null && recAlternateID.equalsIgnoreCase("YES"))
				alternateSourceIdEnabled=true;
			else
				alternateSourceIdEnabled = false;
			if(useScndID != null && useScndID.equalsIgnoreCase("YES"))
				useAlternateSourceIdAsPrimary=true;
		else
			useAlternateSourceIdAsPrimary = false;
		break;
	default:
		
		}
		// Only a RecordID key with no identifier yet gets a cache name here. The name is built
		// from the source and target forms and kept only when the project already holds that cache
		// file.
		if(dataModel.getIdentifier() == null && getKeyType() == KeyType.RecordID){
			//No Identifier or cacheName yet.
			String tmpCacheName = FileIdMapping.buildFileName(dataModel.getSourceForm(), dataModel.getTargetForm());
			if(dataModel.getProject().hasCacheFile(tmpCacheName))
				this.cacheName = tmpCacheName;
		}
		//clear modified flags
		clearModified();
	}

	/**
	 * Validates a key mapping. This checks for missing mapping lists, empty mappings, a missing multi match action, or
	 * an alternate source ID used as primary without being collected.
	 * @param errorList A list to be added to 
	 * @param source Name of the source that can be prepended to error messages.
	 */
	@Override
	public boolean validate(List<LogEntry> errorList, String source) {
		
		// Counts only entries added by this call, so errors already in the list do not make it
		// return false. For example, 3 entries before and 3 after returns true.
		int eCount = errorList.size();
		
		if(getKeyType() == KeyType.Mappings)
		{
			if(mappings == null){
				errorList.add(new LogEntry(source + ": Invalid Key Mapping [Null List]", Level.ERROR));
			}
			else if(mappings.size()==0){
				errorList.add(new LogEntry(source + ":Invalid Key Mapping [No Mappings Selected for the Key]", Level.ERROR));
			}
			if(multiMatchAction == null){
				errorList.add(new LogEntry(source + "Multiple Match Action cannot be NULL", Level.ERROR));
			}
		}
		else if(useAlternateSourceIdAsPrimary && !alternateSourceIdEnabled)
			errorList.add(new LogEntry(source + ":Invalid Server ID Mapping [Alternate Source ID Not Collected or Supported]", Level.ERROR));
					
		return eCount == errorList.size();
	}

	@Override
	public void clearModified() {
		clearChanged();
		changed = false;
	}

  /**
   * Clears the Cache Name associated with the current Record KeyMapping. 
   */
  protected void clearCacheName() {
    cacheName = null;
  }

        
	/**
	 * Provides a simple descriptor of the key mapping type.
	 * 
	 * @return returns a String identifying the type of key mapping (e.g. None, RecordID, Mappings). 
	 */
	@Override
	public String describe() {
		
		return getKeyType().name();

	}
	
	/**
	 * Gets a list of all fields that comprise the key, including the alternate source ID field (if enabled)
	 * 
	 * @return a list of String values identifying the from and to fields contributing to a key mapping 
	 */
	public Set<String> getFields(){
		Set<String> fields = new HashSet<>();
		if(mappings != null)
		{
			for(FieldMapping mapping:mappings)
				fields.addAll(mapping.getFieldNames());
		}
		if(alternateSourceIdEnabled)
			try {
				// A failure to resolve the display field is logged, and the set is returned
				// without it.
				fields.add(dataModel.getProject().getSourceCache().getDisplayFieldName(dataModel.getSourceForm()));
			} catch (Exception ex) {
						dataModel.getLogger().logError(ex);
			}
		return fields;
	}

	/**
	 * Collects warnings regarding the key mapping. Specifically key mapping details that reference 
	 * temporary variables. 
	 * 
	 * @param source project or project component responsible for the warnings.
	 * @param warnings a global list of warnings detected
	 * @return true if warnings were detected otherwise false.
	 */
	boolean collectWarnings(String source, List<LogEntry> warnings) {
		
		boolean hasWarnings =false;
		
		if(keyType.getValue() == KeyType.Mappings){
			for(FieldMapping mapping:mappings){
				switch(mapping.getType()){
					case Assignment:
					if(mapping.isVariableTarget()){
						warnings.add(new LogEntry(String.format("%s : Assignment Mapping [%s]: Key mapping references temporary values", source, mapping.getTargetField()), Level.WARNING));
						hasWarnings=true;
					}
					break;
				case Reference:
					if(mapping.isVariableTarget())
					{
						warnings.add(new LogEntry(String.format("%s : Reference Mapping [%s]: Key mapping references temporary values", source, mapping.getTargetField()), Level.WARNING));
						hasWarnings=true;
					}
					break;
				
				// Lookup mappings always warn, whether or not they target a variable.
				case Lookup:
					warnings.add(new LogEntry(String.format("%s : Assignment Mapping [%s]: Use of a Lookup mapping to obtain key mapping information is not supported.", source, mapping.getTargetField()), Level.WARNING));
					hasWarnings=true;
					break;
				default:
					//No warnings for other mapping types
					break;					
				}
			}
		}			

			
		return  hasWarnings;
	}
	
	/**
	 * Determines if the key mapping contains field mappings that reference temporary values.
	 * 
	 * @return true if the keyMapping is a mappings type key, and any of the mappings contain references to
	 * temporary values. Otherwise, false is returned.
	 */
	public boolean hasTemporaryReferences(){
		if(keyType.getValue() == KeyType.Mappings){
			// An empty mappings list yields false.
			return mappings.stream().anyMatch((mapping) -> (mapping.isVariableTarget()));
		}
		
		return false;
	}

	/**
	 * Overrides the default setChanged to also mark the key mapping as modified.
	 */
	@Override
	public void setChanged() {
		// Keeps a separate flag because notifyObservers clears Observable's changed state.
		// isModified stays true until clearModified runs.
		super.setChanged();
		changed = true;
	}

	/**
	 * Indicates that the KeyMapping or it's substructures has been modified without being saved.
	 */
	@Override
	public boolean isModified() {
		
		return changed;
	}

	/**
	 * Gets the total number of field mappings included in the key. 
	 * @return the number of field mappings in the key.
	 */
	public int getMappingCount() {
		return mappings.size();
	}
	
	@Override
	public boolean findReferences(Migratable object, String sourceDescription, List<ProjectReference> references, boolean deepSearch) {
		
		if(getKeyType() == KeyType.Mappings){
			
			if(object instanceof FieldMapping){
				FieldMapping fm = (FieldMapping)object;
				// Membership uses the list's equals. A match returns true even when no references
				// list is given.
				if(mappings != null && mappings.contains(fm)){
					//Only add a reference if a list to add to is available.
					if(references != null){
						if(sourceDescription == null)
							sourceDescription ="";
						StringBuilder str = new StringBuilder(100);
						str.append(sourceDescription).append((sourceDescription.isEmpty()?"":": ")).append(" [").append(fm.targetField).append("]\n");
						references.add(new ProjectReference(this, str.toString()));
						
					}
					return true;
				}

			}
			
			
			// Deep search follows each Reference mapping's key data model and searches both the
			// mapping and that model.
			if(object instanceof DataMappingDefinition && deepSearch){
				boolean added= false;
				for(FieldMapping km:mappings){
					if(km.type == FieldMapping.MappingType.Reference){
						DataMappingDefinition dmd = ((ReferenceMapping)km).getKeyMapping();
						if(dmd != null){
							
						added |=km.findReferences(object, String.format("%s%s Reference Mapping Source [%s]", sourceDescription, (sourceDescription.isEmpty()?"":": "), dmd.getIdentifier()), references, deepSearch);
						added |=dmd.findReferences(object, String.format("%s%s Reference Mapping Source [%s]", sourceDescription, (sourceDescription.isEmpty()?"":": "), dmd.getIdentifier()), references, deepSearch);
						}
						
					}
				}
					return added;
			}
		}
		return false;
	}
	
	/**
	 * Adjusts reference mappings that point at this data model. Without a Mappings key their
	 * reference field is cleared; otherwise they stop using the secondary source ID when this key
	 * does not collect the alternate source ID.
	 */
	private List<ProjectReference> refreshReferences(){
		List<ProjectReference> refList =new ArrayList<>();
		if(dataModel.getProject().getDefinition().findReferences(dataModel, "", refList, false)){
			for(ProjectReference er:refList){
				if(er.project instanceof ReferenceMapping){
					ReferenceMapping fm = ((ReferenceMapping)er.project);
					if(fm.getReferenceField() != null && !this.mappingsObserved){
						try{
							// A failure to clear the reference field leaves that mapping as it is,
							// and the remaining references are still processed.
							fm.setReferenceField(null);
						}catch(Exception e){
							// ignored
						}
					}
					else if(fm.isUseSecondarySourceId()){
						if(!isAlternateSourceId())
							fm.setUseSecondarySourceId(false);
					}
				}
			}
		}	
		return refList;
	}
}
