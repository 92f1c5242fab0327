/*
 * Holds one attachment as it moves through the migration. Its source identifiers and file metadata
 * are fixed at construction, while the status, payload and target identifier are updated by the
 * reader, builder and creator stages. Status starts as PENDING and each mark method simply
 * overwrites it, with no check of the previous state, so the last call wins.
 */
package app.attachment;

public class Attachment {

	/***************************************************************************
	 * 
	 * Enumerations
	 * 
	 **************************************************************************/
	public enum Status {PENDING, READY, IGNORE, LOAD_COMPLETE, MIGRATED, ERROR};

	/***************************************************************************
	 * 
	 * Private instance variables
	 * 
	 **************************************************************************/
	private Status status = Status.PENDING;
	/**
	 * Set only by markError; getErrorMessage returns it only while the status is still ERROR, so
	 * any later mark call hides it.
	 */
	private String errorMessage = null;
	
	/***************************************************************************
	 * 
	 * Public instance variables
	 * 
	 **************************************************************************/
	public final String sourceEntryId;
     public String sourceForm = null;
     public String targetFieldName = null;
     public String targetAttachmentId = null;
     public String auxiliaryValue = null;
     public final String fileName;
     public final String fileType;
     public final double fileSize;
     /**
      * Payload text stays null until setData, and the creator reads its length, so it must be
      * filled before an attachment reaches that stage.
      */
     public String data = null;
     /**
      * Key used to match an attachment with batch replies and insert results in every stage; the
      * lookup fills it from generateId.
      */
     public final String sourceAttachmentId;
     public final int fieldId;
     public final String attachmentEntryId;
     public boolean image;
     /**
      * True for entries built by forMissingAttachment; the builders drop such entries from their
      * source queue without loading any data.
      */
     public boolean skipped;

     /***************************************************************************
      * 
      * Private class variables
      * 
      **************************************************************************/
     private static long idCounter = 0;

     /***************************************************************************
      * 
      * Constructors
      * 
      **************************************************************************/
	public Attachment(
	        String attachmentSourceForm, String sourceEntryID, String attachmentEntryID, String sourceAttachmentID, int fieldID,
			String fileName, String fileType, String targetAttachmentID, Double fileSize, boolean isImage) {
	    this.sourceEntryId = sourceEntryID;
		this.fileName = fileName;
		this.fileType = fileType;
		this.sourceAttachmentId = sourceAttachmentID;
		// fileSize arrives as a Double and is unboxed here, so passing null throws
		// NullPointerException.
		this.fileSize = fileSize;
		this.targetAttachmentId = targetAttachmentID;
		this.image = isImage;
		this.sourceForm = attachmentSourceForm;
		this.attachmentEntryId = attachmentEntryID;
		this.fieldId = fieldID;
		skipped = false;
	}

	/**
	 * Represents an image field that has no value: the field name is used as the file name, the
	 * size is zero, no IDs or type are set, and skipped is true.
	 */
	public static Attachment forMissingAttachment(String attachmentSourceForm, String sourceEntryID, int fieldID, String fieldName) {
        Attachment attachment = new Attachment(attachmentSourceForm, sourceEntryID, null, null, fieldID, fieldName, null, null, 0D, true);
        attachment.skipped = true;
        return attachment;
	}
	
	/**
	 * Storing data always sets LOAD_COMPLETE, even if the attachment was marked as an error
	 * before.
	 */
	public void setData(String data) {
		this.data = data;
		this.status = Status.LOAD_COMPLETE;
	}
	
	public void markError(String msg) {
		this.errorMessage = msg;
		this.status = Status.ERROR;
	}

	public String getErrorMessage() {
		if(status == Status.ERROR) {
			return errorMessage;
		}
		else {
			return null;
		}
	}

	/**
	 * The sys ID returned by the target replaces any earlier targetAttachmentId.
	 */
	public void markMigrated(String sysID) {
		status = Status.MIGRATED;
		this.targetAttachmentId = sysID;
	}

	public void markReady() {
		status = Status.READY;
	}

	public boolean isIgnored(){
		return status == Status.IGNORE;
	}
	
	public boolean isError() {
		return status == Status.ERROR;
	}

	public void markIgnored() {
		status = Status.IGNORE;
	}
	
	/**
	 * Returns "0", "1", "2" and so on from a counter shared by every instance, starting again at
	 * zero each time the class is loaded.
	 */
	public static String generateId() {
		return Long.toString(idCounter++);
	}

}
