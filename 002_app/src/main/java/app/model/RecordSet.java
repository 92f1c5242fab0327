/*
 * Keeps records in an insertion-ordered map keyed by id and points every entry added through it at
 * this set's field-name list, so name lookups resolve against the same columns. Adding under an id
 * already present replaces the earlier entry; removeInvalid later prunes by each entry's validity.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A set of records, keyed by id, that share the same field names.
 */
public class RecordSet 
{

  public static final String NEW_ENTRY_KEY = "#NEW_ENTRY#";

  private final Map<String, RecordEntry> entries ;
  private final List<String> fieldNames;
  
  public RecordSet(List<String> identifierList, int initialSize )
  {
    fieldNames = identifierList;
    entries = new LinkedHashMap<>(initialSize);
  }

  public Set<String> getIds()
  {
    return entries.keySet();
  }
  
  public RecordEntry createEntry( String ID )
  {
    RecordEntry entry = new RecordEntry( fieldNames );
    // The entry is keyed by ID here but its own entry id is left unset.
    entries.put( ID, entry );
    entry.fieldNames = fieldNames;
    return entry;
  }
    
  public RecordEntry addEntry( RecordEntry sourceEntry )
  {
    // The copy has no values and shares the source's ProcessResult object, so a later mark on
    // either entry is seen by both.
    RecordEntry entry = new RecordEntry( fieldNames, sourceEntry.result ) ;
    entries.put( sourceEntry.getEntryId(), entry );
    entry.fieldNames = fieldNames;
    return entry;
  }

  public void addAll(RecordSet newEntries)
  {
    // The moved entries are the same objects as in newEntries, so the loop below also changes
    // their field list there; their value arrays keep their old length.
    this.entries.putAll(newEntries.entries);
    for (RecordEntry entry: newEntries.getEntries())
    {
      entry.fieldNames = fieldNames;
    }
  }

  public void putEntry( RecordEntry entry  )
  {
    entries.put( entry.getEntryId(), entry );
    entry.fieldNames = fieldNames;
  }  
  
  public RecordEntry getEntry(String ID)
  {
    return entries.get(ID);
  }
  
  public RecordEntry getFirstEntry()
  {
    try
    {
      // LinkedHashMap order makes this the earliest inserted entry; an empty set gives null.
      return entries.values().iterator().next();
    }
    catch (NoSuchElementException e) 
    {
      return null;
    }
  }
  
  public int size()
  {
    return entries.size();
  }

  public int getFieldCount()
  {
    return fieldNames.size();
  }
  
  public FieldValue getValue(String ID, String fieldName )
  {
    // ID must be present: an unknown id gives null from the map and the call throws
    // NullPointerException.
    return entries.get(ID).getValue(fieldName);
  }
  
  public int indexOfField( String fieldName )
  {
    return fieldNames.indexOf( fieldName );
  }
 
  
  public List<String> getFieldNames()
  {
    return fieldNames;
  } 
  
  public boolean removeEntry( String id )
  {
    return entries.remove(id) != null;
  }



  public boolean markError( String id, String msg )
  {
    RecordEntry entry = entries.get(id);
    if (entry != null) entry.markError(msg);
    return entry != null;
  }
  
  public boolean markSkipped( String id, String msg )
  {
    RecordEntry entry = entries.get(id);
    if (entry != null) entry.markSkipped(msg);
    return entry != null;
  }
    
  public Collection<RecordEntry> getEntries()
  {
    return Collections.unmodifiableCollection( entries.values() );
  }
  
  public List<RecordEntry> getEntryList()
  {
    return new ArrayList<>( entries.values() );
  }  

  
  public int removeInvalid()
  {
    int removeCount = 0;
    Iterator<Map.Entry<String, RecordEntry>> it =  entries.entrySet().iterator();
    while ( it.hasNext() )
    {
      Map.Entry<String, RecordEntry> entry = it.next();
      // Only VALID and WARNING count as successful, so ERROR, SKIP and DUPLICATE entries go; e.g.
      // five entries with two ERROR and one WARNING leave three and return 2.
      if( !entry.getValue().isSuccessful())
      {
        it.remove();
        removeCount ++;
      }
    }
    return removeCount;
  }

  /**
   * Iterates over all entries, and fills any fields that are null.
   * @param value
   * @param dataType 
   */
  public void fillEmpty( Object value, int dataType )
  {
    for (RecordEntry entry : entries.values()) 
    {
      entry.fillEmpty(value, dataType);
    }
  }
 
}
