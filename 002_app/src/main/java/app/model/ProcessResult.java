/*
 * Carries a record's outcome on two separate axes, whether it passed validation and what happened
 * when writing it, plus a message; the fields are set directly by same-package code.
 */
package app.model;

public class ProcessResult
{
  public enum Validity
  {
    VALID, WARNING, ERROR, SKIP, DUPLICATE
  }
  
  public enum WriteState
  {
    INCOMPLETE, CREATED, UPDATED, DELETED, FAIL_RETRY
  }
  

  protected Validity validity;
  protected WriteState state;
  protected String  message;
  
  
  public ProcessResult()
  {
    validity     = Validity.VALID;
    state = WriteState.INCOMPLETE;
    message      = "";
  }
  
  public WriteState getState()
  {
    return state;
  }
  
  public Validity getValidity()
  {
    return validity;
  }
  
  
  public String getMessage()
  {
    return message;
  }
  
}
