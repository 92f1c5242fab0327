package app.idmapping;

import app.model.RecordEntry;
import app.util.AppConstants;

/**
 * A mapping between the Data ID of a source system and the targer system within a common model. Each entry may also contain
 * a secondary source ID.
 * 
 * 
 */
public abstract class AbstractIdMapping {
    protected final String source;
    protected final String target;
    protected final String identifier;   
    
    /**
     * Has the implementation completely loaded into internal storage
     * @return True if the Id Mapping object is containing it complete data set.
     */
    public abstract boolean isLoaded();

    
    /**
     * Add or update an entry in the ID Map.
     *
     * @param srcID  The identifier in the source system.
     * @param recordData
     * @return True if a change occurred, False otherwise.
     * @throws java.lang.Exception
     */
    public abstract boolean putEntry(String srcID, RecordEntry recordData) throws Exception;

    /**
     * Produces an appropriate prediction of the size of index content. 
     * 
     * @return An estimate of the size of the index content.
     * @throws java.lang.Exception
     */
    public abstract int estimateSize() throws Exception;
    
    public abstract void close() throws Exception;
    
    /**
     * Creates an Unique identifier for each ID mapping.
     * 
     * @param srcFrm   The PropertySection of the source system
     * @param tgtFrm   The PropertySection of the target system.
     */
    AbstractIdMapping(final String srcFrm, final String tgtFrm, final String identifier) {
        // The values are stored as given, with no checks.
        this.source = srcFrm;
        this.target = tgtFrm;
        this.identifier = identifier;
    }
    
    /**
     * An identifier to allow the management of related ID mapping resources.
     * @return A string to uniquely identify the ID map. 
     */
    public String getIdentifier(){
        return this.identifier;
    }   
    
    /**
     * A file name to be used for the ID Mapping file.
     * 
     * @param  src The PropertySection of the source system
     * @param tgt The PropertySection of the target system
     * @return A file name that can be used to uniquely identify the ID Mapping file.
     */
    public static String buildFileName(final String src, final String tgt) {
        // Both names are truncated before being joined with "##", and the replacements below keep
        // the length. The result is therefore at most 202 characters.
        final String fileName = String.format("%s##%s", truncateName(src), truncateName(tgt));
          
        final char[] chars = fileName.toCharArray();
        
        for (int i = 0; i < chars.length; i++) {
            // Characters listed in AppConstants.ILLEGAL_FILENAME_CHARS become '#'. So do control
            // characters below 32 and the range 127 to 159, because && binds tighter than || in
            // this condition.
            if (AppConstants.ILLEGAL_FILENAME_CHARS.indexOf(chars[i]) >= 0
                    || (chars[i] < 32 || chars[i] > 126 && chars[i] < 160)){
                
                chars[i] = '#';
            }
        }
        // Spaces pass the loop unchanged and are turned into underscores only here.
        return String.copyValueOf(chars).replace(" ", "_");
    }
    
    private static String truncateName(final String unTrimmedName){
        // Names over 100 characters keep their first 49 and last 50 characters, joined by '~'. A
        // 150-character name therefore becomes exactly 100 characters. Names of 100 characters or
        // fewer pass through unchanged.
        if (unTrimmedName.length() > 100){
            return String.format("%s~%s", unTrimmedName.substring(0,49), unTrimmedName.substring(unTrimmedName.length()-50));
        }
        return unTrimmedName;
    }
 
    /**
     * @return The context of the source system
     */
    public String getSource() {
        return source;
    }

    /**
     * @return The context of the target system.
     */
    public String getTarget() {
        return target;
    }
}
