package app.convert;

import javax.xml.soap.Detail;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * Analyzes and presents known SOAP fault messages and exceptions to the calling program
 */
public class FaultResult {
    /**
     * Shared result for the no-fault case: empty message and sysId, kind NO_ERROR. fromFault and
     * fromResponse return this same instance.
     */
    final static public FaultResult NO_FAULT = new FaultResult();
    final public String message;
    final public ErrorKind errorKind;
    final public String sysId;

    // Message flagging missing entry
    public static final String MSG_MISSING_UPDATE = "Web service update called for a missing record";
    // Messages flagging data /containing gibberish
    public static final String MSG_UNPARSABLE_SOAP = "Unable to parse SOAP document";
    // Messages occuring after time out
    public static final String MSG_TIMEOUT_PREFIX = "request did not finish within";
    /**
     * The suffixes and markers below are matched with contains() anywhere in the exception
     * message, and the match is case-sensitive.
     */
    public static final String MSG_SEND_FAILED_SUFFIX = ": Message send failed";
    public static final String MSG_READ_TIMEOUT_SUFFIX = ": Read timed out";
    public static final String MSG_READ_FAILED_SUFFIX = ": Unable to read response";
    public static final String MSG_UNAUTHORIZED = "401Unauthorized";
    public static final String MSG_INVALID_CONTENT_TYPE = "Invalid Content-Type:text/html";
    // Messages associated with interruption of the connection
    private static final String MSG_NO_CONNECTION_POOL = "No database connection pool available";
    private static final String MSG_CONNECTION_RESET = "Connection reset";


  public enum ErrorKind {
      NO_ERROR,
      RECOVERABLE,
      MISSING_UPDATE_ENTRY,
      OTHER
  }

    /**
     * Creates a Fault Result from the SOAP Fault
     *
     * @param fault
     * @return
     */
    public static FaultResult fromFault(SOAPFault fault) {
        if (fault == null) return NO_FAULT;
        return new FaultResult(fault);
    }

    /**
     * Creates a Fault Result from the contents of a SOAP Response
     *
     * @param response that can potentially contain a Fault
     * @return result
     */
    public static FaultResult fromResponse(SOAPMessage response) {
        try {
            // Any exception here, including a null response or an unreadable body, yields
            // NO_FAULT. hasFault treats an unreadable body as a fault instead.
            SOAPFault fault = response.getSOAPBody().getFault();
            return fromFault(fault);
        } catch (Exception ex) {
            return NO_FAULT;
        }
    }

    /**
     * Creates a Fault Result from an Exception
     *
     * @param ex
     * @return Fault Result
     */
    public static FaultResult fromException(Exception ex) {
        return new FaultResult(ex);
    }

    /**
     * Checks if the response contains a fault the response - checks against the signature of something very wrong occurring
     *
     * @param response SOAP message
     * @return true if the response has a fault
     */
    public static boolean hasFault(SOAPMessage response) {
        SOAPFault fault = null;

        try {
            fault = response.getSOAPBody().getFault();
        } catch (SOAPException e) {
            // A body that cannot be read counts as a fault.
            return true;
        }
        return fault != null;
    }


    /**
     * Constructor for the generic result without errors
     */
    public FaultResult() {
        this.message = "";
        this.errorKind = ErrorKind.NO_ERROR;
        this.sysId = "";
    }

    /**
     * Constructor for analyzing exceptions occurring when talking to the server
     *
     * @param ex
     */
    private FaultResult(Exception ex) {
        // Fall back to the class name so the contains() checks below never see a null message.
        if (ex.getMessage() == null) {
            this.message = ex.getClass().getName();
        } else {
            this.message = ex.getMessage();
        }
        // Only these four markers make an exception RECOVERABLE. Every other message becomes
        // OTHER.
        if (this.message.contains(MSG_SEND_FAILED_SUFFIX) ||
            this.message.contains(MSG_READ_TIMEOUT_SUFFIX) ||
            this.message.contains(MSG_NO_CONNECTION_POOL) ||
            this.message.contains(MSG_CONNECTION_RESET))
        {
            this.errorKind = ErrorKind.RECOVERABLE;
        } else
            this.errorKind = ErrorKind.OTHER;
        this.sysId = "";
    }

    private FaultResult(SOAPFault fault) {
        String faultCode = fault.getFaultCode();
        String faultString = fault.getFaultString();
        Detail detail = fault.getDetail();
        String faultDetail = null;

        if (faultString != null) {
            // Add the detail only if it is not equal to the fault string
            if (detail != null && !faultString.equals(detail.getTextContent())) {
                faultDetail = detail.getTextContent();
            }
        }

        // Layout is "faultString [faultCode]", a platform line separator, then the detail.
        // Example: string "X", code "C" and no distinct detail give "X [C]" followed by an empty
        // second line.
        this.message = String.format("%s [%s]%n%s", faultString == null ? "" : faultString, faultCode == null ? "" : faultCode, faultDetail == null ? "" : faultDetail);

        // Decide on the impact of this fault message
        if (faultString != null) {
            // The unparsable check runs first, so a string that contains both messages is
            // RECOVERABLE and has no sysId.
            if (faultString.contains(MSG_UNPARSABLE_SOAP)) {
                this.errorKind = ErrorKind.RECOVERABLE;
                this.sysId = "";
            } else if (faultString.contains(MSG_MISSING_UPDATE)) {
                this.errorKind = ErrorKind.MISSING_UPDATE_ENTRY;
                // The 32 character record SysId follows the ": " after the missing update message
                int sysIDStart = faultString.indexOf(": ", faultString.indexOf(MSG_MISSING_UPDATE));
                // The length must reach sysIDStart + 34: two characters for ": " plus 32 for the
                // id. Example: ": " at index 60 needs a string of at least 94 characters.
                if (sysIDStart > 0 && faultString.length() > sysIDStart + 33) {
                    this.sysId = faultString.substring(sysIDStart + 2, sysIDStart + 34);
                } else
                    this.sysId = "";
            } else {
                this.errorKind = ErrorKind.OTHER;
                // The 32 character record SysId follows the '^' in the fault string
                int sysIDStart = faultString.indexOf("^");
                // A '^' at index 0 is treated as absent. Example: '^' at index 10 takes characters
                // 11 to 42, so the string needs at least 43 characters.
                if (sysIDStart > 0 && faultString.length() > sysIDStart + 32) {
                    this.sysId = faultString.substring(sysIDStart + 1, sysIDStart + 33);
                } else
                    this.sysId = "";
            }
        } else {
            this.errorKind = ErrorKind.OTHER;
            this.sysId = "";
        }
    }
}
