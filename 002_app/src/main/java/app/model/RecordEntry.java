package app.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents a record (ie. row) that is read from any datasource. 
 *
 * <p>
 * Read in this record by creating a new RecordEntry and setting values to 
 * it. Then after the record is processed and validated, later mark the error 
 * and result.
 */
public class RecordEntry
{

  // the fields (real data) of this entry
  private final FieldValue[] values;
  // the names of all fields (used as object keys)
  protected List<String> fieldNames;
  // the id of the entry, otherwise null.
  private String entryId;
  // a label for the entry
  private String label;
  // a key for this entry
  private String key;
  private String note;
  
  public final ProcessResult result;

  /**
   * Used to create an entry with no values, intended to be set later with {@link #setValue(int, java.lang.Object, int)}. 
   * @param fields
   */
  public RecordEntry( List<String> fields )
  {
    // The array size is fixed by the field list given here, and field names index into it by
    // position.
    this.values = new FieldValue[ fields.size() ];
    this.fieldNames = fields;
    result        = new ProcessResult();
    result.validity  = ProcessResult.Validity.VALID;
  }
  
  /**
   * The given result is shared, not copied, so status marks on either holder show on both.
   */
  public RecordEntry( List<String> fields, ProcessResult result)
  {
    this.values = new FieldValue[ fields.size() ]; 
    this.fieldNames = fields;
    this.result = result;
  }

  /**
   * The values array is kept as given; its length is not checked against the field list.
   */
  public RecordEntry( List<String> fields, FieldValue[] values )
  {
    this.values = values;
    this.fieldNames = fields;
    result      = new ProcessResult();
    result.validity = ProcessResult.Validity.VALID;
  }  
  
  
  public RecordEntry( List<String> fields, FieldValue[] values, String entryID )
  {
    this.values = values;
    this.fieldNames = fields;
    this.entryId = entryID;
    result      = new ProcessResult();
    result.validity = ProcessResult.Validity.VALID;
  }

  public void setValue( int index, Object value, int dataType )
  {
    values[ index ] = new FieldValue( value, dataType );
  }

  public FieldValue putValue( String fieldName, Object value, int dataType )
  {
    FieldValue val = new FieldValue( value, dataType );
    // An unknown field name gives index -1, so the store throws ArrayIndexOutOfBoundsException.
    values[ fieldNames.indexOf( fieldName )] = val;
    return val;
  }
  
  public void clearValue(int index)
  {
    values[index] = null;
  }

  public FieldValue getValueAt( int index )
  {
    return values[ index ];
  }  
  
  public FieldValue getValue( String fieldName )
  {
    try
    {
      // An unknown name (index -1) returns null instead of throwing.
      return values[ fieldNames.indexOf( fieldName ) ];
    }
    catch (Exception ex)
    {
      return null;
    }
  }  
  
  public String getValueText( String fieldName )
  {
    try
    {
      // Returns null for an unknown name, an unset slot or a null value, since each throws inside
      // the try.
      return values[ fieldNames.indexOf( fieldName ) ].value.toString();
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  public int getValueCount()
  {
    return values.length;
  }
  
  public void setEntryId(String id)
  {
    entryId = id;
  }
  
  public void setKey(String id)
  {
    key = id;
  }
  
  public ProcessResult  getResult()
  {
    return result;
  }

  /**
   * @return true if the entry is not yet written, valid and has an id
   */
  public boolean isIncompleteKeyed()
  {
    // Whether entryId is null decides if an incomplete valid entry is keyed or unkeyed.
    return getResult().state == ProcessResult.WriteState.INCOMPLETE 
            && getResult().validity == ProcessResult.Validity.VALID 
            && entryId != null;
  }
  
  public boolean isIncompleteUnkeyed()
  {
    return getResult().state == ProcessResult.WriteState.INCOMPLETE 
            && getResult().validity == ProcessResult.Validity.VALID 
            && entryId == null;
  }
  
  public boolean isFailRetry()
  {
    return getResult().state == ProcessResult.WriteState.FAIL_RETRY
            && getResult().validity == ProcessResult.Validity.VALID;
  }
  
  public boolean isIncomplete()
  {
    return getResult().state == ProcessResult.WriteState.INCOMPLETE
            && getResult().validity == ProcessResult.Validity.VALID;
  }

  public void setWriteState(ProcessResult.WriteState state)
  {
    this.result.state = state;
  }
  
  public String getEntryId()
  {
    return entryId;
  }

  public String getKey()
  {
    return key;
  }
  
  public void setNote(String id)
  {
    note = id;
  }
  
  public String getNote()
  {
    return note;
  }
  
  public void setLabel(String id)
  {
    label = id;
  }
  
  public String getLabel()
  {
    return label;
  }
  
  /**
   * Mark this entry as failure. 
   */
  public void markError( String msg )
  {
    result.validity = ProcessResult.Validity.ERROR;
    result.message = msg;
  }

  public void markFailRetry()
  {
    // Validity is reset to VALID, even after markError, so isFailRetry selects the entry again.
    result.state = ProcessResult.WriteState.FAIL_RETRY;
    result.validity = ProcessResult.Validity.VALID;
  }

  public void addWarning( String msg )
  {
    // Consecutive warnings are joined by newlines, so "a" then "b" gives "a\nb"; after any other
    // validity the old message is replaced.
    if (result.validity == ProcessResult.Validity.WARNING)
    {
      result.message = String.format( "%s\n%s", result.message, msg );
    }
    else
    {
      result.message = msg;
      
    }
    result.validity = ProcessResult.Validity.WARNING;
  }
  
  public void setMessage(String msg)
  {
    result.message = msg;
  }
  
  /**
   * Mark this entry as skipped. 
   */
  public void markSkipped( String msg )
  {
    result.validity = ProcessResult.Validity.SKIP;
    result.message = msg;
  }   
   
  public void markDuplicate()
  {
    result.validity = ProcessResult.Validity.DUPLICATE;
    result.message = "Another source record is being migrated for this key";
  } 
  
  public boolean inheritStatusFrom( RecordEntry  existingVal)
  {
    if (existingVal == null) return false;
    
    // Any non-VALID status, WARNING included, is copied with its state and message; a VALID source
    // changes nothing and returns false.
    if (existingVal.result.validity != ProcessResult.Validity.VALID)
    {
      this.result.validity = existingVal.result.validity;
      this.result.state = existingVal.result.state;
      this.result.message = existingVal.result.message;
      return true;
    }
    return false;
  }

  public void markWarning( String msg )
  {
    result.validity = ProcessResult.Validity.WARNING;
    result.message = msg;
  }

  
  /**
   * 
   * @return true if entry is either valid or contains data that isn't fatal. 
   */
  public boolean isSuccessful()
  {
    return result.validity == ProcessResult.Validity.VALID || result.validity == ProcessResult.Validity.WARNING;
  }
  
  public boolean isWritten()
  {
    return result.state == ProcessResult.WriteState.CREATED || result.state == ProcessResult.WriteState.UPDATED;
  }
  
  public boolean isDuplicate()
  {
    return result.validity == ProcessResult.Validity.DUPLICATE;
  }
  
  public ProcessResult.Validity getValidity()
  {
    return result.validity;
  }
  
  public String getMessage()
  {
    return result.message;
  }
  
  public int getSize()
  {
    return values.length;
  }

  public List<FieldValue> getValues()
  {
    // A read-only view backed by the array, so later setValue calls show through it.
    return Collections.unmodifiableList( Arrays.asList( values ) );
  }
  
  public FieldValue[] getValueArray()
  {
    // Returns the internal array itself, so writes to it change this entry.
    return values;
  }

 
  /**
   * Final and identity-based: an entry equals only itself, and subclasses cannot change this.
   */
  @Override
  public final boolean equals( Object obj )
  {
    return super.equals( obj );
  }  

  public int indexOfField( String fieldName )
  {
    return fieldNames.indexOf( fieldName );
  }
  

  /**
   * Iterates over all fields, and fills any that are null.
   * @param value
   * @param dataType 
   */
  public void fillEmpty( Object value, int dataType )
  {
    for( int i = 0; i < values.length; i ++ )
    {
      // Only null slots are filled; a FieldValue holding a null value is kept as it is.
      if ( values[i] == null )
      {
        values[i] = new FieldValue( value, dataType );
      }
    }
  }

}
