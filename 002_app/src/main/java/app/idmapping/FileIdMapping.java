package app.idmapping;

import app.convert.BaseServer;
import app.field.FormField;
import app.mapping.DataMappingDefinition;
import app.mapping.KeyMapping;
import app.mapping.Project2;
import app.migration.error.AbortException;
import app.model.FieldValue;
import app.model.RecordEntry;
import app.model.RecordSet;
import app.util.AppConstants;
import app.util.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * An implementation of Abstract ID Mapping that uses a flat file to store all
 * information.
 *
 *
 */
public class FileIdMapping extends AbstractIdMapping {
    public static final String DELIMITER = "!->!";
    
    /**
     * An enumerator to identify the context of the registered map keys
     */
    public enum SourceIdMode {
        PRIMARY_SRC_ID,   //The "main" index into the map is the direct key of the source system.
        SECONDARY_SRC_ID  //The "main" index into the map is a foreign key or others pointer to the source system. The Source ID still needs to be kept.
    }
        
    private File mappingFile = null;
    private Map<String, MappingEntry> entries = null;
    private boolean activated;
    private boolean secondaryIdEnabled;
    private SourceIdMode idMode = SourceIdMode.PRIMARY_SRC_ID;
    
    private Writer writer = null;
    /**
     * Values used are 0 for idle, 1 while reading, 2 while rewriting and -1 after a failure. Most
     * finally blocks put it back to 0.
     */
    private int fileState;
    
    protected final Project2 project;
    
    /**
     * Creates an abstract ID mapping using the specified source and target systems.
     *
     * @param project   Reference to the current Project object.
     * @param src       The PropertySection of the source system
     * @param tgt       The PropertySection of the target system.
     * @param requireSecondarySourceID  If True, the implementation checks for a secondary source id, and defaults back to using Primary
     * @param usesAlternateSourceIDAsPrimary    If True, the implementation will use the source's secondary ID, if one exists, as primary and keep the Source ID as secondary value
     * @throws java.lang.Exception
     */
    public FileIdMapping(final Project2 project, final String src, final String tgt, final String identifier, final boolean requireSecondarySourceID,
            final boolean usesAlternateSourceIDAsPrimary) throws Exception {
        super(src, tgt, identifier);
        
        this.project = project;
        final File dir = new File(this.project.getIdHistoryFolder());
        if (!dir.isDirectory()) {
            dir.mkdir();
        }
        // The file is the sanitized identifier plus ".dat" inside the ID history folder, and it is
        // created empty if missing.
        final File file = new File(String.format("%s%c%s.dat", dir.getAbsolutePath(), File.separatorChar, mappingFileName()));
        if (!file.isFile()) {
            file.createNewFile();
        }
        if (!file.canRead() || !file.canWrite()) {
            throw new Exception(String.format("The ID Mapping file %s is not read/write enabled", mappingFileName()));
        } else {
            this.mappingFile = file;
            // Secondary ids are enabled only when requested and the file's first line has three
            // fields or the file is empty.
            if (requireSecondarySourceID) {
                this.secondaryIdEnabled = hasSecondarySourceIds();
            } else {
                this.secondaryIdEnabled = false;
            }

            this.idMode = (usesAlternateSourceIDAsPrimary)?
                    SourceIdMode.SECONDARY_SRC_ID :
                    SourceIdMode.PRIMARY_SRC_ID;
        }
    }
    
    private String mappingFileName(){
        return FileUtils.sanitizeFileName(this.identifier);
    }
    
    /**
     * Returns the current number of index entries in this Id Map.
     * @return The number of entries in the ID map. If entries aren't loaded, return -1
     */
    public int size(){
        // -1 distinguishes "not loaded" from an empty map.
        if (isLoaded())
            return entries.size();
        else
            return -1;
    }
    
    /**
     * Checks to see if this implementation of IdMapping is configured to include and use secondary source ID values
     * @return True if secondary source IDs are in use, otherwise False
     */
    public boolean isSecondaryIdEnabled(){
        return this.secondaryIdEnabled;
    }
    
    /**
     * Read through the entries in the ID Mapping file and determine if Secondary IDs were included.
     * 
     * @return True if the secondary ID value exists, otherwise false
     * @throws Exception 
     */
    public boolean hasSecondarySourceIds() throws Exception {
        
        // Only the first line is inspected. An empty file or empty first line counts as having
        // secondary ids. Two fields means no, three means yes, and anything else throws.
        if (fileState != 1 && fileState != 2){
            BufferedReader reader = null;
        
            try {
                this.fileState = 1;

                reader = new BufferedReader(new FileReader(this.mappingFile));
                
                String entry = reader.readLine();
                String[] elements;

                if (entry == null)
                    return true;

                elements = entry.split(DELIMITER);

                if (entry.isEmpty()) 
                    return true;
                
                //Quick parameter / format check
                switch (elements.length){
                    case 2:
                        return false;
                    case 3:
                        return true;
                    default:
                        this.fileState = -1;
                        throw new Exception(String.format("Failed to read File Mapping History%n"
                                + "Incorrect formatting found in file %s", this.mappingFile.getName()));
                }
            } finally {
                // The state returns to 0 here, including after the -1 set for a bad format.
                this.fileState = 0;

                if (reader != null) {
                    reader.close();
                }
            }        
        } else { 
            throw new Exception(String.format("ID mapping file %s is in use and cannot be read from.", this.mappingFile.getName()));
        }       
    }
    
    /**
     * Activate enables the ID Mapping to retain and record all changes to both the in-memory map and the source cache file. 
     * @throws Exception 
     */
    public void activate() throws Exception {
        // Entries are loaded only on the first activation; later calls keep the in-memory map.
        if (!this.activated) {
            loadEntries();
        }
        this.activated = true;
    }
    
    /**
     * Sometimes an ID Map is needed to build another map and we don't always need to replicate all the data into the second. 
     * This method reverts back to non-active mode and prevents accidental or harmful changes to the original file's content.
     * @throws Exception 
     */
    public void deactivate() throws Exception {
        if (this.activated) {
            // Closing releases the append writer; the loaded entries stay in memory.
            close();
        }
        this.activated = false;
    }
    
    /**
     * Is the ID Mapping capturing changes in memory and writing to the underlying source cache file.
     * @return True if the ID Map is currently copying changes, otherwise False 
     */
    public boolean isActive(){
        return this.activated;
    }
    
    /**
     * Has the Id Map's entries loaded into in-memory data storage.
     * @return Whether the id entries exist externally or internally
     */
    @Override
    public boolean isLoaded(){
        return entries != null;
    }
    
    /**
     * Reads all the entries from the Source ID cache file into an in-memory map.
     * @throws java.lang.Exception
     */
    public void loadEntries() throws Exception {
        // Loading is refused while a read (1) or rewrite (2) is under way. The state returns to 0
        // when loading ends, even after an error.
        if (fileState == 1 || fileState == 2){
            throw new Exception(String.format("ID mapping file %s is in use and cannot be read from.", this.mappingFile.getName()));
        } else {
            BufferedReader reader = null;
            try {
                fileState = 1;
                reader = new BufferedReader(new FileReader(mappingFile));
                entries = new HashMap<>();

                String entry = reader.readLine();

                String[] elements;
                int elementCount = 0;

                // Lines are replayed in file order, so when a key appears more than once the last
                // line wins. Empty lines are ignored.
                while (entry != null) {
                    if (entry.isEmpty()){
                    //TODO provide mechanism to report on or audit the file's content 
                    } else {
                        // split takes a regular expression, but "!->!" holds no special
                        // characters, so it matches literally. Trailing empty fields are dropped,
                        // so a line ending in the delimiter yields two elements, not three.
                        elements = entry.split(DELIMITER);

                        // The first stored entry fixes the field count, 2 or 3, that every later
                        // line must match. A two-field file is rejected when secondary ids are
                        // required.
                        if (entries.size() == 0){
                            switch (elements.length){
                                case 2:
                                    if (secondaryIdEnabled){
                                        throw new Exception("No support for Secondary Source ID. Cache file entries do not include this information");
                                    } else {
                                        elementCount = 2;
                                    }
                                    break;
                                case 3:
                                    elementCount = 3;
                                    break;
                                default:
                                    this.fileState = -1;
                                    throw new Exception(String.format("Failed to read File Mapping History%n"
                                            + "Incorrect formatting found in file %s at line %d", this.mappingFile.getName(), entries.size()+1));
                            }
                        }

                        if (elements.length != elementCount){
                            this.fileState = -1;
                            throw new Exception(String.format("Failed to read File Mapping History%n"
                                            + "Incorrect formatting found in file %s at line %d. Incorrect Parameter Count.", this.mappingFile.getName(), entries.size()+1));
                        } else {
                            // In secondary mode the third field is the key, and lines with an
                            // empty third field are skipped. Otherwise the source id is the key.
                            if (elementCount == 3 && idMode == SourceIdMode.SECONDARY_SRC_ID){
                                if (elements[2] != null && !elements[2].isEmpty()){
                                    entries.put(elements[2], new MappingEntry(elements[0], elements[1], elements[2]));
                                }
                            } else {
                                // A null secondary id is written as the text "null"; here it is
                                // turned back into null.
                                entries.put(elements[0], new MappingEntry(elements[0], elements[1], elementCount == 3 && !"null".equals(elements[2]) ? elements[2] : null));
                            }
                        }
                    }
                    entry = reader.readLine();
                }                   
            } finally {
                this.fileState = 0;
                if (reader != null) {
                    reader.close();
                } 
            }
        }
    }
    
    private List<String> listIds() throws Exception {
        if (!isLoaded())
            loadEntries();
        
        final List<String> list = new ArrayList<>(entries.size());
        
        //Note that the entry list will contain non-unique values when using secondary keys
        //while the primary key field will be guaranteed to be unique
        if (idMode == SourceIdMode.PRIMARY_SRC_ID){
            list.addAll(entries.keySet());
        } else {
            for (MappingEntry entry : entries.values()){
                list.add(entry.sourceId);
            }
        }
    
        return list;
    }

    /**
     * Add or update an entry in the ID Map.
     *
     * @param srcID  The identifier in the source system.
     * @param recordData
     * @return True if a change occurred, False otherwise.
     * @throws java.lang.Exception
     */
    @Override
    public boolean putEntry(final String srcID, final RecordEntry recordData) throws Exception {
        return put(srcID, recordData.getEntryId(), recordData.getNote());
    }
            
    /**
     * Add or update an entry in the ID Map.
     *
     * @param srcID  The identifier in the source system.
     * @param targetID The identifier in the target system.
     * @param secondarySourceID
     * @return True if a change occurred, False otherwise.
     * @throws java.lang.Exception
     */
    private boolean put(final String srcID, final String targetID, final String secondarySourceID) throws Exception {
        
        // Entries must already be loaded, for example by activate or loadEntries; this method does
        // not load them.
        final MappingEntry entry = new MappingEntry(srcID, targetID, secondarySourceID);
        
        MappingEntry oldVal;
        
        if (idMode == SourceIdMode.PRIMARY_SRC_ID){
            oldVal = entries.put(srcID, entry);
        } else {
            // In secondary mode the secondary id is the map key, so it must be present.
            if (secondarySourceID == null || secondarySourceID.isEmpty())
                throw new Exception("Secondary Source ID cannot be NULL");
            
            oldVal = entries.put(secondarySourceID, entry);
        }
                
        // Only changed entries are appended, and only while active. Reloading replays these lines,
        // so the newest line for a key wins.
        if (activated) {
            if (oldVal == null || !oldVal.equals(entry)) {
                appendEntry(entry);
            }
        }
        // Returns true for a new key or a differing entry even when not active.
        return oldVal == null || !oldVal.equals(entry);
    }
    
    private void appendEntry(final MappingEntry keyData) throws Exception {
        if (this.fileState == 1){
            this.fileState = -1;        
            throw new Exception(String.format("ID mapping file %s is being read and cannot be written to.", this.mappingFile.getName()));
        } else {
            // The writer is opened once in append mode and kept until close().
            if (writer == null){
                try {
                    writer = new PrintWriter(new BufferedWriter(new FileWriter(this.mappingFile, true)));              
                } catch (Exception ex) {
                    this.fileState = -1;
                    throw new Exception(String.format("Failed to open ID mapping file %s for write operations", this.mappingFile.getName()));                                
                }                        
            }
            writeEntry(writer, keyData, secondaryIdEnabled);  
        }
    }
    
    private void writeEntry(Writer out, MappingEntry keyData, boolean includeSecondarySourceID) throws Exception {
        try {
            if (includeSecondarySourceID){
                out.write(String.format("%s%s%s%s%s%n", keyData.sourceId, DELIMITER, keyData.targetId, DELIMITER, keyData.secondaryId));
            } else {
                out.write(String.format("%s%s%s%n", keyData.sourceId, DELIMITER, keyData.targetId));
            }
            // Flushing after every line keeps the file current if the process stops before
            // close().
            out.flush();
        } catch (Exception ex) {
            this.fileState = -1;  
            throw new Exception(String.format("Failed to write id mapping for %s->%s to file %s", keyData.sourceId, keyData.targetId, this.mappingFile.getName()));
        }
    }
    
    /**
     * Lookup the Target ID associated with a given source ID.
     *
     * <br><i>Note</i>: As much as possible, the implementation will prevent two
     * of the same IDs from appearing for a given PropertySection to PropertySection mapping,
     * unless it's intended to be the secondary key for ID resolution.
     *
     * @param sourceOrSecondaryID
     * @return The TargetID or null if no Id mapping is found. Entries are loaded first if needed.
     * @throws java.lang.Exception
     */
    private String lookupTargetId(final String sourceOrSecondaryID) throws Exception {
        if (!isLoaded())
            loadEntries();
         
        final MappingEntry entry = entries.get(sourceOrSecondaryID);
        if (entry != null){
            return entry.targetId;
        } else {
            return null;
        }
    }
    
    private void rewriteFile(boolean includeSecondarySourceID) throws Exception {
        if (this.fileState == 1 || this.fileState == 2){
            throw new Exception(String.format("ID mapping file %s is still in use and cannot be written to.", this.mappingFile.getName()));
        } else {
            // The temporary file is named tmp_ plus the file name and sits next to the original.
            File tmp = new File(String.format("%s%ctmp_%s", 
                    this.mappingFile.getParent(),
                    File.separatorChar, 
                    this.mappingFile.getName()));       

            try (Writer output = new BufferedWriter(new FileWriter(tmp))) {
                this.fileState = 2;

                //order the mapping entries
                Set<String> ids = new TreeSet<>(entries.keySet());

                //Build a new file as a temporary cache and then copy it over the original.
                for (String id : ids) {
                    writeEntry(output, entries.get(id), includeSecondarySourceID);
                }    
        
            } catch (Exception ex) {
                this.fileState = -1; 
                throw new Exception(String.format("Failed to write the new ID mapping file %s.%n%s", this.mappingFile.toPath(), ex.getMessage()));
            } finally {
                this.fileState = 0;
            }
            
            try {  
                this.fileState = 2;
                
                // The original is overwritten only after the temporary file is complete; if the
                // copy fails, its content is left as it was.
                Files.copy(tmp.toPath(), this.mappingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                this.fileState = -1; 
                throw new Exception(String.format("Failed to copy the temporary ID Mapping %s to its correct location.%n%n"
                        + " File content has not been changed.%n%s", tmp.getName(), ex.getMessage()));
                
            } finally {
                this.fileState = 0;
            }
            
            try {
                Files.delete(tmp.toPath());
            } catch (Exception ex){
                throw new Exception(String.format("Failed to delete temporary file %s%n%s", tmp.getName(), ex.getMessage()));
            }
        }    
    }
    
    @Override
    public void close() throws Exception {
        try {
            if (writer != null)
                writer.close();
        } catch (Exception ex){
            throw new Exception(String.format("Failed to close the ID mapping file %s%n%s", this.mappingFile.getName(), ex.getMessage()));
        } finally {
            // Even when closing fails, the writer is dropped and the state reset, so a later
            // append opens a new writer.
            writer = null;
            this.fileState = 0;
        } 
    }
    
    /**
     * Copies the ID mapping file into the backup folder, appending the given suffix to its name.
     * @param suffix
     * @throws Exception 
     */
    public void backup(String suffix) throws Exception{ 
        
        // A backup is refused unless the state is 0. The copy goes to the backups folder as the
        // file name plus "_" and the suffix, replacing any backup with the same name.
        if (this.fileState != 0){
            throw new Exception(String.format("ID mapping file %s is either in use or corrupted. Backup of the file has not been made", this.mappingFile.getName()));
        } else {        
            try {
                this.fileState = 1;

                File dir = new File(this.project.getIdHistoryBackupsFolder());

                if (!dir.isDirectory()) {
                    dir.mkdir();
                }

                File backup = new File(String.format("%s%c%s_%s", 
                    dir.getAbsolutePath(), 
                    File.separatorChar, 
                    this.mappingFile.getName(),
                    suffix));

                Files.copy(
                    this.mappingFile.toPath(), 
                    backup.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                );               
            } catch (Exception ex) {
                throw new Exception(String.format("Failure to make a backup copy of ID mapping file %s.%n%s", this.mappingFile.getName(), ex.getMessage()));
            } finally {
                this.fileState = 0;
            }
        }
    }
 
    @Override
    public int estimateSize() throws Exception {
        if (isLoaded()){
            return 0;   //Document loaded, don't try to estimate
        } else {
            // One unit per 10000 bytes, so a 250,000-byte file estimates 25. Returns 0 once
            // entries are loaded.
            return (int)(this.mappingFile.length()/10000);
        }
    }
    
    @Override
    public String toString(){
        return String.format("ID History [%s]", mappingFileName());
    }
    
    public String resolveTargetId(RecordEntry targetDataEntry, String sourceID) throws AbortException, Exception {
        String id;
        if (idMode == SourceIdMode.PRIMARY_SRC_ID){
            id = lookupTargetId(sourceID);
        } else {
            // In secondary mode the lookup key is the record's note, not sourceID.
            id = lookupTargetId(targetDataEntry.getNote());
        }

        // A missing mapping throws AbortException instead of returning null.
        if (id == null) {
            throw new AbortException();
        } else {
            return id;
        }
    }
    
    /**
     * Returns the target ID value known for the given source ID. When secondary IDs are used as keys,
     * the first entry with a matching source ID is used.
     * @param sourceID
     * @return The target data ID known for the given source ID, or null if none is found
     * @throws Exception 
     */
    public String getTargetId(String sourceID) throws Exception {
        if (!isLoaded())
            loadEntries();
        if (idMode == SourceIdMode.PRIMARY_SRC_ID){
            return lookupTargetId(sourceID);
        } else {
            // Linear scan over a HashMap, whose order is unspecified. When several entries share a
            // source id, which one is returned is not fixed.
            for (MappingEntry entry : entries.values()) {
                if (entry.sourceId.equals(sourceID)){
                    return entry.targetId;
                }
            }
            return null;
        }
    }
    
    /**
     * Returns the target id for a secondary value, regardless of how the id mapping is configured for primary and secondary entries.
     * @param secondaryID
     * @return The target id mapped from a secondary source id
     * @throws Exception 
     */
    public String getTargetIdBySecondary(String secondaryID) throws Exception{
        if (!isLoaded())
            loadEntries();
        if (idMode == SourceIdMode.PRIMARY_SRC_ID){
            // Linear scan, since keys in primary mode are source ids, not secondary ids.
            for (MappingEntry entry : entries.values()) {
                if (secondaryID.equals(entry.secondaryId)){
                    return entry.targetId;
                }
            }
            return null;
        } else {
            return lookupTargetId(secondaryID);
        }
    }
    
    private class MappingEntry {
        final String sourceId;
        final String targetId;
        final String secondaryId;

        MappingEntry(String sourceID, String targetID, String sourceSecondaryID){
            this.sourceId = sourceID;
            this.secondaryId = sourceSecondaryID;
            this.targetId = targetID;
        }  
        
        @Override
        public boolean equals(Object obj){
            if (obj instanceof MappingEntry){
                MappingEntry other = (MappingEntry)obj;
                // secondaryId may be null on either side; two nulls count as equal.
                return other.sourceId.equals(sourceId) 
                        && other.targetId.equals(targetId)
                        && (other.secondaryId == null ?  secondaryId == null : other.secondaryId.equals(secondaryId));
            }
            return false;
        }
       
        @Override
        public int hashCode() {
            // targetId is left out of the hash, but equal entries still hash alike.
            int hash = 7;
            hash = 83 * hash + Objects.hashCode(this.sourceId);
            hash = 83 * hash + Objects.hashCode(this.secondaryId);
            return hash;
        }   
    }

    public void syncFromServer(BaseServer sourceServer, KeyMapping keyMapping) throws Exception{
        final DataMappingDefinition dmd = keyMapping.getDataModel();
        
        // Nothing changes when secondary ids are already in use, or when the file has no entries.
        if (this.isSecondaryIdEnabled())
            return;
        
        final Map<String, MappingEntry> newTargetMappingList = new HashMap<>();
        
        if (!isLoaded()){
            loadEntries();
        }
        
        if (this.entries.isEmpty()) {
            return;
        } 
        
        //Back up the existing id cache before it is rewritten
        this.backup(AppConstants.TIMESTAMP_FORMAT.format(new Date()));

        final List<String> retrieveList = this.listIds();
        int startIndex = 0;
        
        // Batches are capped at 100 ids. With 250 ids and a server batch size of 500, queries
        // start at 0, 100 and 200, and the loop ends when startIndex reaches 300.
        int batchSize = Integer.min(sourceServer.getReadBatchSize(), 100);
        
        LinkedHashMap<String, FormField> fieldList = new LinkedHashMap<>();
        
        final FormField secondarySourceField = sourceServer.getSecondaryIdField(dmd.getSourceFormObject());
        
        String secondarySourceFieldName = null;
        
        if (secondarySourceField == null){
            throw new Exception(String.format("Form %s has no secondary entry identifier field defined", dmd.getSourceForm()));
        } else {
            secondarySourceFieldName = secondarySourceField.getName();
            fieldList.put(secondarySourceField.getName(), secondarySourceField);
        }

        // The body runs at least once; the empty check above ensures retrieveList holds at least
        // one id. Only ids the server returns are carried into the new map.
        do {
            RecordSet dataEntries = sourceServer.queryEntriesByIds(dmd.getSourceForm(),  retrieveList, startIndex, batchSize, fieldList);
            startIndex += batchSize;

            for (final String id : dataEntries.getIds()){    
                final FieldValue secondaryIDValue = dataEntries.getValue(id, secondarySourceFieldName);
               
                //Can't work around a missing key
                if (secondaryIDValue == null || secondaryIDValue.toString().isEmpty())
                    throw new Exception(String.format("The %s for source entry %s is NULL. Key Mapping is unable to map using %s", secondarySourceField, 
                            id, secondarySourceField));
                
                // In primary mode the new map stays keyed by source id. Otherwise it is keyed by
                // the fetched secondary value, so two records sharing a value keep only the later
                // one.
                if (this.idMode == SourceIdMode.PRIMARY_SRC_ID){
                    newTargetMappingList.put(id, new MappingEntry(id, this.getTargetId(id), secondaryIDValue.toString()));
                } else {
                    newTargetMappingList.put(secondaryIDValue.toString(), 
                            new MappingEntry(id, this.getTargetId(id), secondaryIDValue.toString()));
                }
            }
        } while (startIndex<retrieveList.size());
        
        // The live map is swapped only after the loop, because getTargetId inside the loop must
        // still read the old entries to find each id's target.
        this.entries = newTargetMappingList;
       
        try {
            // The file is rewritten with three fields per line, and the writer is closed even if
            // the rewrite fails. The flag below is set only after a successful rewrite.
            rewriteFile(true);
        } finally {
            close();
        }
        this.secondaryIdEnabled = true;
    }
    
    public void dropSecondaryIds(BaseServer sourceServer, KeyMapping keyMapping) throws Exception{
        keyMapping.getDataModel();
        
        // Returns early when the file's first line has only two fields.
        if (!this.hasSecondarySourceIds())
            return;
        
        final Map<String, MappingEntry> newTargetMappingList = new HashMap<>();
        
        if (!isLoaded()){
            loadEntries();
        }
        
        if (this.entries.isEmpty()) {
            return;
        } 
        
        //Back up the existing id cache before it is rewritten
        this.backup(AppConstants.TIMESTAMP_FORMAT.format(new Date()));
        
        MappingEntry newData;
       
        // In secondary mode, entries sharing a source id collapse into one; the last one iterated
        // is kept.
        for (MappingEntry entry : this.entries.values()){
            newData = new MappingEntry(entry.sourceId, entry.targetId, null);
            newTargetMappingList.put(newData.sourceId, newData);
        } 
        
        this.entries = newTargetMappingList;
       
        try {
            rewriteFile(false);
        } finally {
            close();
        }
        this.secondaryIdEnabled = false;
        // Switching to primary mode after the rewrite makes later puts key by source id.
        this.idMode = SourceIdMode.PRIMARY_SRC_ID;
    }
}
