/*
 * Holds one field value and its java.sql.Types code; a null value always gets Types.NULL
 * regardless of the given type, and prints as empty text.
 */
package app.model;

import java.sql.Types;

public class FieldValue
{
  public final Object value;
  public final int valueType;
  
  public FieldValue(Object value, int dataType)
  {
    this.value = value;
    if (value == null)
    {
      valueType = Types.NULL;
    }
    else
    {
      valueType = dataType;
    }
  }
  
  @Override
  public String toString()
  {
    if (value == null) return "";
    String val = value.toString();
    if (val == null) return "";
    return val;
  }
}
