/*
 * Loads attachment data from the Remedy source server one attachment at a time, in batches chosen
 * from the source queue by count and size limits. Each loaded attachment receives its data and
 * goes to the completed queue. Any other failure marks the attachment as an error and moves it to
 * the failed queue. A connection failure instead returns every unfinished attachment to the source
 * queue and is rethrown.
 */
package app.attachment;

import app.connection.Logger;
import app.convert.ConnectionException;
import app.convert.RemedyServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AttachmentValueBuilder extends AttachmentTask {
	
	/***************************************************************************
	 * 
	 * Class constants
	 * 
	 **************************************************************************/
	private static final int MAX_ATTACHMENT_SIZE = 4999999;
	private static final int MAX_BATCH_SIZE = 10000000;
	public static final int MAP_CAPACITY = 250;
	public static final int BATCH_LIMIT = 50;
	
	/***************************************************************************
	 * 
	 * Private instance variables
	 * 
	 *************************************************************************/
	private final RemedyServer server;
	private final String formName;

	/***************************************************************************
	 * 
	 * Constructors
	 * 
	 *************************************************************************/
	public AttachmentValueBuilder(RemedyServer server, String formName) throws Exception {
		super(server);
		this.server = server;
		this.formName = formName;
	}
	
    /***************************************************************************
     * 
     * Public methods
     * 
     **************************************************************************/    
    @Override
    public int process() throws Exception {
        int processedCount = 0;
        
        if(sourceQueue == null || this.completedQueue == null || failedQueue == null) {
        	throw new Exception("Attachment Data Builder Queues not initialised");
        }
        
        Map<String, Attachment> inProgressMap = new HashMap<String, Attachment>(MAP_CAPACITY);
        int batchFileSize = 0;
        // Selection matches the SOAP builder: at most 50 attachments, skipped ones dropped, any
        // above 4,999,999 failed, and the batch ends before the reported sizes would pass
        // 10,000,000 in total.
        for(int i = 0; i < BATCH_LIMIT; i++) {
        	Attachment attachment = sourceQueue.peek();
        	if(attachment == null) {
        		break;
        	}
        	if(attachment.skipped) {
        		sourceQueue.poll();
        	}
        	else if(attachment.fileSize > MAX_ATTACHMENT_SIZE) {
        		attachment.markError("Attachment too large for migration");
        		failedQueue.add(attachment);
        		sourceQueue.poll();
        	}
        	else {
        		if(attachment.fileSize + batchFileSize > MAX_BATCH_SIZE) {
        			break;
        		}
        		sourceQueue.poll();
                inProgressMap.put(attachment.sourceAttachmentId, attachment);
                batchFileSize += attachment.fileSize;
        	}
        }
        
        if(log.isDetailEnabled()) {
            log.logFormat(Logger.Level.DETAIL, "Attachment Data Retrieve-Start");
        }
        
        // Removing entries through the iterator keeps the map holding only unfinished attachments,
        // which requeueInProgress relies on after a connection failure.
        Iterator<Attachment> iterator = inProgressMap.values().iterator();
        while(iterator.hasNext()) {
        	Attachment attachment = iterator.next();
        	try {
        		// Data is fetched by the attachment's entry ID and field ID; the attachment's own
        		// source form is used, and the builder's form only when that is null.
        		attachment.setData(server.getAttachmentBase64(attachment.attachmentEntryId, attachment.fieldId, (attachment.sourceForm == null ? formName : attachment.sourceForm)));
        		completedQueue.add(inProgressMap.get(attachment.sourceAttachmentId));
        		iterator.remove();
        	}
        	catch(ConnectionException connectionException) {
        		// The rethrow follows the requeue at once, so the loop never continues over the
        		// cleared map.
        		requeueInProgress(inProgressMap);
        		throw connectionException;
        	}
        	catch(Exception ex) {
        		attachment.markError(ex.getMessage());
        		failedQueue.add(attachment);
        		iterator.remove();
        	}
        }
        
        return processedCount;
    }
}
