/*
 * Moves attachments whose data has been loaded into the target's ecc_queue table, one batch per
 * call to migrate. Each attachment becomes a five-field record (agent, topic, name, source,
 * payload) that is keyed by its sourceAttachmentId through the record label. The records are sent
 * by bulk insert, and any record the bulk call did not create is retried on its own. The three
 * queues must be set before migrate and are shared with the caller: attachments leave pending and
 * end in completed or failed, or go back to pending after a connection failure. clear detaches the
 * queues, so they must be set again before the next migrate.
 */
package app.attachment;

import app.connection.Logger;
import app.convert.ConnectionException;
import app.convert.ServiceNowServer;
import app.convert.TargetDescriptor;
import app.field.FormField;
import app.model.RecordEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AttachmentCreator {

    /***************************************************************************
     * 
     * Class constants
     * 
     **************************************************************************/    
    private static final String TABLE_NAME = "ecc_queue";

    /**
     * The order of these names fixes the indexes 0 to 4 that migrate and insertRecord use with
     * setValue and getValueAt.
     */
    private static final String AGENT_FIELD = "agent";
    private static final String TOPIC_FIELD = "topic";
    private static final String NAME_FIELD = "name";
    private static final String SOURCE_FIELD = "source";
    private static final String PAYLOAD_FIELD = "payload";
    
    private static final String SOURCE_TAG = "AttachmentCreator";
    private static final String TARGET_TAG = "AttachmentCreator";
    
    public static final int BATCH_SIZE = 100;
    /**
     * Upper bound, in characters of attachment data, both for a single attachment and for the sum
     * over one batch.
     */
    private static final int MAX_PAYLOAD = 5000000;

    private static final String[] FIELD_NAMES = {
    	AGENT_FIELD, TOPIC_FIELD, NAME_FIELD, SOURCE_FIELD, PAYLOAD_FIELD
    };
    
    /***************************************************************************
     * 
     * Private variables
     * 
     **************************************************************************/  
    private final String parentForm;
    private final ServiceNowServer targetServer;
    private final List<FormField> attachmentFields;
    private static final List<String> fieldNameList = Arrays.asList(FIELD_NAMES);
    private final Logger log;
    private LinkedList<Attachment> pending = null;
    private Queue<Attachment> completed = null;
    private Queue<Attachment> failed = null;
    private final TargetDescriptor bulkWriter;

    /***************************************************************************
     * 
     * Constructor
     * 
     **************************************************************************/  
    public AttachmentCreator(ServiceNowServer targetServer, String parentForm) throws Exception {
        // Loads the ecc_queue field definitions for the five names from the target's shared cache;
        // the same list drives the bulk writer and single inserts.
        this.attachmentFields = targetServer.getSharedCache().getFieldsByList(TABLE_NAME, fieldNameList);
        this.parentForm = parentForm;
        this.targetServer = targetServer;
        this.log = targetServer.getLogger();
        bulkWriter = new TargetDescriptor(TABLE_NAME, TargetDescriptor.TargetType.FORM, attachmentFields);
    }
    
    /***************************************************************************
     * 
     * Mutators
     * 
     **************************************************************************/  
    public void setPendingQueue(LinkedList<Attachment> attachmentQueue) {
    	this.pending = attachmentQueue;
    }
    
    public void setCompletedQueue(Queue<Attachment> attachmentQueue) {
    	this.completed = attachmentQueue;
    }

    public void setFailedQueue(Queue<Attachment> attachmentQueue) {
    	this.failed = attachmentQueue;
    }

    /***************************************************************************
     * 
     * Public methods
     * 
     **************************************************************************/  
    public void migrate() throws Exception {
    	// Each queue comes from a setter and is nulled by clear, so a call after clear without new
    	// setters fails here.
    	if(pending == null || completed == null || failed == null) {
    		throw new Exception("Attachment Creator Queues not initialised");
    	}
        List<RecordEntry> createData = new ArrayList<RecordEntry>(BATCH_SIZE);
        Map<String, Attachment> inProgressMap = new HashMap<String, Attachment>(BATCH_SIZE);
        int totalPayload = 0;
        // The loop ends at 100 attachments, at the payload cap, or when pending is empty. An
        // attachment whose data exceeds the cap on its own is failed and removed. One that only
        // lacks room stays at the head for the next call: with 3,000,000 characters already in the
        // batch, a 2,500,000 character attachment would make 5,500,000 and so ends the batch.
        for(int i=0;i<BATCH_SIZE && totalPayload < MAX_PAYLOAD;i++) {
            Attachment attachment = pending.peek();
            if(attachment != null) {
            	// data must already be set; a null payload here throws NullPointerException.
            	if(attachment.data.length() > MAX_PAYLOAD) {
            		attachment.markError("Attachment too large");
            		failed.add(attachment);
            		pending.poll();
            	}
            	else {
            		if(totalPayload + attachment.data.length() > MAX_PAYLOAD) {
                		break;
            		}
            		inProgressMap.put(attachment.sourceAttachmentId, attachment);
	                RecordEntry e = new RecordEntry(fieldNameList);
	                // Agent and topic both carry the fixed tag; name holds "fileName:fileType",
	                // such as "logo.png:image/png", and source holds "parentForm:targetFieldName".
	                e.setValue(0, SOURCE_TAG, 1);
	                e.setValue(1, TARGET_TAG, 1);
	               	e.setValue(2, String.format("%s:%s", attachment.fileName, attachment.fileType), 1);
	               	e.setValue(3, String.format("%s:%s", parentForm, attachment.targetFieldName), 1);
	               	e.setValue(4, attachment.data, 1);
	                // The label carries the sourceAttachmentId so that each result row can be
	                // matched back to its attachment through inProgressMap.
	                e.setLabel(attachment.sourceAttachmentId);
	                createData.add(e);
	                pending.poll();
	                totalPayload += attachment.data.length();
            	}
            }
            else if(pending.size() > 0) {
            	pending.poll();
            }
            else {
                break;
            }
        }

        log.logFormat(Logger.Level.DETAIL, "Attachment Data Migration - Start [%d records, payload=%d]", createData.size(), totalPayload);
        
        try {
	        targetServer.batchInsert(createData, bulkWriter);
        }
        catch(ConnectionException connectionException) {
        	requeueInProgress(inProgressMap);
        	return;
        }
        catch(Exception ex) {
        	for(Attachment attachment : inProgressMap.values()) {
        		log.logMessage(String.format("Bulk Create Failure on table %s. Attachments were not migrated", TABLE_NAME), Logger.Level.WARNING);
        		attachment.markError(ex.getMessage());
        		failed.add(attachment);
        	}
        	return;
        }

        // Collect entries that were not created by the bulk insert
        LinkedList<RecordEntry> failures = new LinkedList<RecordEntry>();
        for(RecordEntry e : createData) {
        	Attachment attachment = inProgressMap.get(e.getLabel());
            // Only CREATED counts as success; every other state is collected and retried singly
            // below.
            switch(e.getResult().getState()) {
                case CREATED:
                	completed.add(attachment);
	                attachment.markMigrated(e.getEntryId());
	        	    // Removing created entries leaves only the unconfirmed ones in the map for the
	        	    // retry loop.
	        	    inProgressMap.remove(attachment.sourceAttachmentId);
	        	    if(log.isDetailEnabled()) {
	        	    	log.logMessage(String.format("Attachment %s added to entry %s", attachment.fileName, attachment.targetAttachmentId), Logger.Level.DETAIL);
	        	    }
	        	    break;
            	default:
            		failures.add(e);
            		break;
        	}
        }
        if(failures.size() > 0) {
	        for(RecordEntry e : failures) {
	            Attachment attachment = inProgressMap.remove(e.getLabel());
	            try {
	            	insertRecord(e);
	            	attachment.markMigrated(e.getEntryId());
	            	completed.add(attachment);
	            } catch(ConnectionException connectionException) {
	            	// A connection failure on a single insert puts the attachment at the front of
	            	// pending, so it is taken first by the next call.
	            	pending.addFirst(attachment);
	            }
	            catch(Exception ex) {
	            	// Any other insert failure moves the attachment to failed.
	            	failed.add(attachment);
	            }
	        }
        }
    }
    
    /***************************************************************************
     * 
     * Private methods
     * 
     **************************************************************************/  
    private void insertRecord(RecordEntry e) throws Exception {
    	// Writes one record with the same field list as the bulk writer; migrate then reads the
    	// record's entry ID as the new sys ID.
    	targetServer.insertRecord(TABLE_NAME, e, attachmentFields);
    	if(log.isDetailEnabled()) {
    	    log.logFormat(Logger.Level.DETAIL, "Attachment %s added to entry %s", e.getValueAt(2), e.getValueAt(3));
    	}
    }

    /**
     * Appends to the end of pending, unlike the single-insert path which puts attachments at the
     * front, and then empties the map.
     */
    private void requeueInProgress(Map<String, Attachment> inProgressMap) {
    	for(Attachment attachment : inProgressMap.values()) {
    		if(!attachment.isError()) {
    			pending.addLast(attachment);
    		}
    	};
    	inProgressMap.clear();
    }

	public void clear() {
		pending = null;
		completed = null;
		failed = null;
	}
}
