package app.attachment;

import app.connection.Logger;
import app.convert.ConnectionException;
import app.convert.ServiceNowServer;
import app.model.RecordEntry;

import java.util.List;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

/**
 * Provides a comms interface to a Web Service script responsible for transferring ServiceNow Attachments from one server to an other. This
 * utility is intended to be used in batches of up to 20 IDs at a time. Each batch is submitted to a web service which
 * writes the attachments to the target tables/forms.
 * This class should only be used to communicate with ServiceNow.
 *
 */
public class AttachmentMigrator {
	/**Enumerates Possible Attachment Migration States*/
	public enum MigrationState {
		PENDING, 
		COMPLETE, 
		ERROR
	}
	private static final String logEntriesXPath = "//log_entries/text()";
	private static final String statusXPath = "//status/text()";
	private static final String errorMsgXPath = "//error_msg/text()";
	private static final String createCountXPath = "//create_count/text()";
	private static final String updateCountXPath = "//update_count/text()";
	private static final String skipCountXPath = "//skip_count/text()";
	private static final String processedListXPath = "//processed_target_list/text()";
	public static final int BATCH_SIZE = 20;
	
	private final ServiceNowServer server;
	private final String sourceTable;
	private final String targetTable;
	private final boolean migrateAttachments;
	private final String sourceImageFields;
	private final String targetImageFields;
	
	private XPathExpression statusExpression;
	private XPathExpression logExpression;
	private XPathExpression errorExpression;
	private XPathExpression createCountExpression;
	private XPathExpression updateCountExpression;
	private XPathExpression skipCountExpression;
	private XPathExpression processedExpression;
	private XPath xpath;
	
	protected List<RecordEntry> entries;
	private int position = 0;
	protected final Logger logger;
	
	private String webServiceName = null;
	
	private int createCount = 0;
	private int updateCount = 0;
	private int skipCount = 0;
	private String errorMessage = "";
	private MigrationState state = MigrationState.PENDING;
	
	/**
	 * Constructs a new Attachment Migrator for a given source/target table
	 * @param server ServiceNow Server to get attachment data from and perform migration
	 * @param sourceTableName Source table/form to fetch attachments for
	 * @param targetTableName Target table/form to migrate attachments to
	 * @param migrateAttachments Indicates if attachments should be migrated in addition to image fields
	 * @param sourceImageFieldList List of fields on sourceTableName which may contain images
	 * @param targetImageFieldList List of fields on targetTableName which may contain images
	 * @throws Exception XPath compilation errors
	 */
	public AttachmentMigrator(ServiceNowServer server, String sourceTableName, String targetTableName, boolean migrateAttachments, String sourceImageFieldList, String targetImageFieldList) throws Exception{
		this.server = server;
		this.sourceTable = sourceTableName;
		this.targetTable = targetTableName;
		this.migrateAttachments = migrateAttachments;
		this.sourceImageFields = sourceImageFieldList;
		this.targetImageFields = targetImageFieldList;
		
		XPathFactory xPathfactory = XPathFactory.newInstance();
		xpath = xPathfactory.newXPath();
		statusExpression = xpath.compile(statusXPath);
		logExpression = xpath.compile(logEntriesXPath);
		errorExpression = xpath.compile(errorMsgXPath);
		createCountExpression = xpath.compile(createCountXPath);
		updateCountExpression = xpath.compile(updateCountXPath);
		skipCountExpression = xpath.compile(skipCountXPath);
		processedExpression = xpath.compile(processedListXPath);
		
		logger = server.getLogger(); 
	}
	
	/**
	 * Sets the target side RecordEntry list to migrate attachments for
	 * @param scriptedWebServiceName Name of web service to call for each batch
	 * @param targetEntries Entries to migrate attachments for
	 */
	public void begin(String scriptedWebServiceName, List<RecordEntry> targetEntries){
		this.entries = targetEntries;
		this.webServiceName = scriptedWebServiceName;
		// Restarts at the first entry. Counters and state from an earlier run remain until the
		// next migrateBatch.
		position = 0;
	}
	
	
	/**
	 * Executes the next batch of attachment migration transactions by submitting a list of IDs to migrate to a ServiceNow web service
	 * @return Index of the next entry in the list to be processed
	 * @throws Exception If the input list is not initialised, or if the web service call or response parsing fails
	 */
	public int migrateBatch() throws Exception{
		if(entries == null) {
			throw new Exception("Atachment Migrator Input List not initialised");
		}
		// Counters, state and error text describe only the latest batch, so they are cleared at
		// the start of every call, even one that later throws.
		createCount = 0;
		updateCount = 0;
		skipCount = 0;
		state = MigrationState.PENDING;
		errorMessage = "";
		
		StringBuilder sourceIDSet = new StringBuilder(55);
		StringBuilder targetIDSet = new StringBuilder(55);
		
		// The batch covers at most BATCH_SIZE entries from position. For example, 45 entries at
		// position 40 give a batch of 5. Once position reaches the end, this is 0 and the call
		// sends empty ID lists.
		int batchSize= Integer.min(BATCH_SIZE, entries.size() - position);
		for(int i=position; i < position + batchSize; i++) {
			RecordEntry e = entries.get(i);
			// Only entries already written to the target are sent, but unwritten ones still count
			// toward batchSize. Both lists grow together, so the nth source label pairs with the
			// nth target entry ID.
			if(e.isWritten()) {
				if(sourceIDSet.length() > 0) {
					sourceIDSet.append(",");
				}
				sourceIDSet.append(e.getLabel());
				
				if(targetIDSet.length() > 0) {
					targetIDSet.append(",");
				}
				targetIDSet.append(e.getEntryId());
			}
		}
		
		if(logger.isDetailEnabled())
			logger.logFormat(Logger.Level.DETAIL, "migrating attachment data batch");
		
		try{
			SOAPMessage msg = server.migrateAttachments(webServiceName, sourceTable, sourceIDSet.toString(), targetTable, targetIDSet.toString(), migrateAttachments, sourceImageFields, targetImageFields);
			
			// A missing or non-numeric count leaves the value at 0 instead of failing the batch.
			// The XPath string result is empty when the element is absent.
			try {
				createCount = Integer.parseInt((String)createCountExpression.evaluate(msg.getSOAPBody(), XPathConstants.STRING));
			}catch(NumberFormatException e) {}
			
			try {
				updateCount = Integer.parseInt((String)updateCountExpression.evaluate(msg.getSOAPBody(), XPathConstants.STRING));
			}catch(NumberFormatException e) {}
			
			try {
				skipCount = Integer.parseInt((String)skipCountExpression.evaluate(msg.getSOAPBody(), XPathConstants.STRING));
			}catch(NumberFormatException e) {}
			
			if(logger.isDetailEnabled()) {
				String logEntries = (String) logExpression.evaluate(msg.getSOAPBody(), XPathConstants.STRING);
				logger.logMessage(logEntries, Logger.Level.DETAIL);
			}
			
			String strStatus = (String) statusExpression.evaluate(msg.getSOAPBody(), XPathConstants.STRING);
			// Any status other than exactly COMPLETE, including an empty one, is treated as an
			// error.
			switch(strStatus) {
			case "COMPLETE":
				state = MigrationState.COMPLETE;
				break;
			default:
				state = MigrationState.ERROR;
			}
			
			errorMessage = (String) errorExpression.evaluate(msg.getSOAPBody(), XPathConstants.STRING);
			
			String processedText = (String) processedExpression.evaluate(msg.getSOAPBody(), XPathConstants.STRING);
			// An empty text gives zero processed IDs rather than the one-element array that split
			// would return.
			String[] processedList = processedText.isEmpty() ? new String[0] : processedText.split(",");
			
			// position moves forward by the number of IDs the service reports as processed, not by
			// batchSize. The next call resumes right after them.
			for(int i=0; i<processedList.length; i++) {
				position++;
			}
			
			//If the query failed, the first untransmited record should have warning added
			if(state == MigrationState.ERROR && processedList.length < batchSize) {
				entries.get(position).addWarning(String.format("Attachment Migration Failed [%s]", errorMessage));
				position++;
			}
			return position;
		}catch (ConnectionException r) {
			throw r;
		}
	}

	/**Returns number of attachments successfully added to the target server during the last call to {@link #migrateBatch()}*/
	public int getCreateCount() {
		return createCount;
	}

	/**Returns number of attachments successfully updated during the last call to {@link #migrateBatch()}*/
	public int getUpdateCount() {
		return updateCount;
	}

	/**Returns number of attachments skipped by the service during the last call to {@link #migrateBatch()}*/
	public int getSkipCount() {
		return skipCount;
	}

	/**Returns the error message reported by the service, blank if no error occurs*/
	public String getErrorMessage() {
		return errorMessage;
	}

	/**Returns MigrationState (PENDING, COMPLETE, ERROR) of the last attachment migration transaction**/
	public MigrationState getState() {
		return state;
	}
	
	/**Returns the offset of the last attachment to be migrated**/
	public int getLastIndex() {
		// Returns -1 before any entry has been processed.
		return position-1;
	}
	
	/**Clears the entry list and web service name and resets the positon to 0*/
	public void reset() {
		entries = null;
		position = 0;
		webServiceName = null;
	}
}
