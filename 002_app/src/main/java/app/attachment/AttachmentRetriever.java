package app.attachment;

import app.connection.Logger;
import app.convert.ConnectionException;
import app.convert.ServiceNowServer;
import app.field.FormCache;
import app.field.FormField;
import app.model.RecordEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An implementation of {@link AttachmentReader} that runs web service calls to fetch attachment information from ServiceNow. Designed to process lists
 * of source entry IDs using the 'OR' web service query feature in batches of 50.
 * @see AttachmentReader
 */
public class AttachmentRetriever extends AttachmentReader {
	private static final String tableSysIdKey = "table_sys_id";
	private static final String fileNameKey = "file_name";
	private static final String contentTypeKey = "content_type";
	private static final String tableNameKey = "table_name";
	private static final String sysIdKey = "sys_id";
	
	/**The maximum number of entries to retrieve in one ServiceNow query*/
	public static final int maxResults = 1000;
	/**The maximum size of IDs batch to use in each ServiceNow query*/
	public static final int batchSize = 50;
	
	private final ServiceNowServer server;
	private final String baseQuery;
	private final List<String> fieldNames;
	private final LinkedHashMap<String,FormField> fields;
	private final XPathExpression[] valueExpressions;
	private final XPathExpression resultsExpression;
	private Map<String, String> imageFieldMappings;
	private boolean includeAttachments = false;
	
	/**
	 * Constructs a new retriever for a given server and form
	 * @param server Server to use for queries
	 * @param form Form to return attachments for
	 * @param isTarget Boolean indicating if this retriever is retrieving attachments from the target server. Used for
	 * progress reporting
	 * @throws Exception Field lookup or XPath compilation errors
	 */
	public AttachmentRetriever(ServiceNowServer server, String form, boolean isTarget) throws Exception{
		super(server, form, isTarget);
		
		this.server = server;
		
		//Setup XPath information
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		
		//Setup attachment field information
		fieldNames = new ArrayList<String>(6);
		fields = new LinkedHashMap<String,FormField>(6);
		// defineFields must run before valueExpressions is sized and compiled. Its insertion order
		// fixes the indexes used in parseAttachments.
		defineFields(server.getSharedCache());
		
		valueExpressions = new XPathExpression[fields.size()];
		resultsExpression = xpath.compile("//" + "getRecordsResult");
		
		int i=0;
		for(FormField fld : fields.values()) {
			// Relative paths, evaluated against each result node rather than the whole body.
			valueExpressions[i++] = xpath.compile(String.format("%s/text()", fld.getName()));
		}
		
		baseQuery = server.buildFieldList(form, fieldNames);
		imageFieldMappings = null;
		// Default is all attachments and no image mappings. The five-argument constructor
		// overwrites both.
		includeAttachments = true;
	}
	
	
	/**
	 * Constructs a new retriever for a given server and form
	 * @param server Server to use for queries
	 * @param form Form to return attachments for
	 * @param imageFieldMappings A map of source to target form field IDs for all image fields on the form
	 * @param includeAttachments Indicates if this retriever is fetching all attachments, or just attachments for image fields
	 * @param isTarget Boolean indicating if this retriever is retrieving attachments from the target server. Used for
	 * progress reporting
	 * @throws Exception Field lookup or XPath compilation errors
	 */
	public AttachmentRetriever(ServiceNowServer server, String form, Map<String, String> imageFieldMappings, boolean includeAttachments, boolean isTarget) throws Exception{
		this(server, form, isTarget);
		this.imageFieldMappings = imageFieldMappings;
		this.includeAttachments = includeAttachments;
	}
	
	/**
	 * Sets the source ID list to retrieve attachment information for. Must be called before {@link #fetchNextBatch()}
	 * @param sourceEntries Source records whos attachment information should be fetched in subsequent calls. 
	 * @see AttachmentReader#setSourceEntries(Collection)
	 */
	@Override
	public void setSourceEntries(Collection<RecordEntry> sourceEntries) {
		List<String> parentIDList = new ArrayList<String>(sourceEntries.size());
		
		for(RecordEntry id : sourceEntries) {
			parentIDList.add(id.getEntryId());
		}
		
		// Only entry IDs are kept, in a new list, and progress counters restart for the new set.
		iterator = parentIDList.iterator();
		processedCount = 0;
		totalCount = parentIDList.size();
	}
	
	/**
	 * Executes a single web service query to fetch attachments for the current set of entries. Called internally by {@link #fetchNextBatch()}
	 * @see AttachmentReader#fetch()
	 */
	@Override
	protected int fetch() throws Exception{
		int startSize = pending.size();
		if(iterator == null)
			throw new Exception("Attachment Lookup not yet initialised");
		if(!iterator.hasNext())
			return 0;
		
		if(log.isDetailEnabled())
			log.logFormat(Logger.Level.DETAIL, "Attachment Retrieve-Start");
		
		
		StringBuilder qualBuilder = new StringBuilder(2500);
		String parentID;
		// Holds at most 50 IDs, the same limit as the loop below. Unused slots stay null, and
		// addMissingImageEntries treats the first null as the end.
		String[] parentsProcessedInBatch = new String[50];
		
		int totalResultsRetrieved = 0;
		
		int count=0;
		
		while(iterator.hasNext() && count < 50){
			if(count > 0){
				// Joins IDs into one OR qualifier, e.g. table_sys_id=a^ORtable_sys_id=b.
				qualBuilder.append("^OR");
			}
			
			parentID = iterator.next();
			
			parentsProcessedInBatch[count] = parentID;
			qualBuilder.append(tableSysIdKey).append("=").append(parentID);
			processedCount++;
			
			count++;
		}
		
		try{
			Set<String> imageKeys = new HashSet<String>();
			int pageCount;
			// Pages through results maxResults at a time, offset by the count already retrieved. A
			// page of exactly maxResults triggers one more request, which may come back empty.
			// imageKeys lives across pages so an image found on any page counts as present.
			do {
				SOAPMessage msg = server.getRecords("sys_attachment", qualBuilder.toString(), baseQuery, totalResultsRetrieved, maxResults, tableSysIdKey, null);
				NodeList nodes = getResultNodes(msg.getSOAPBody());
				pageCount = nodes.getLength();
				totalResultsRetrieved += pageCount;
				
				// Parent IDs are passed only with the final short page. Missing-image placeholders
				// are therefore added once, after every page's image keys are collected.
				matchedCount += parseAttachments(pageCount < maxResults ? parentsProcessedInBatch : new String[0], nodes, imageKeys, imageFieldMappings, includeAttachments);
			} while(pageCount >= maxResults);

			if(log.isDetailEnabled()) {
				log.logFormat(Logger.Level.DETAIL, "%s Attachment Info Retrieve [%d attachments of estimated %d retrieved]", 
						this.target ? "Target" : "Source",
						matchedCount,
						getEstimatedTotal());
			}
			// Counts everything added to pending by this call, including placeholders for missing
			// images.
			return (pending.size()-startSize);
		}catch (ConnectionException r) {
			throw r;
		}catch (Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Extracts Attachment information from a given NodeList
	 * @param parentIDs Array of entry Ids to process
	 * @param nList List of Nodes representing source Attachment
	 * @param imageKeys Image lookup keys of the batch, kept across its pages
	 * @param imageFieldMappings Map of image fields on the processed form, keys are field IDs from the sources schemas, values are 
	 * relative IDs 
	 * @param includeAttachments True if all attachments should be indexed for retrieval, False if only images
	 * @return Total new Attachment Model entries created and added to the pending queue
	 */
	private int parseAttachments(String[] parentIDs, NodeList nList, Set<String> imageKeys, Map<String,String> imageFieldMappings, boolean includeAttachments){
		int queueSize = pending.size();
		for(int i=0; i<nList.getLength(); i++){
			try{
				Node n = nList.item(i);
				// Indexes follow the insertion order in defineFields: 0 table_sys_id, 1
				// size_bytes, 2 content_type, 3 file_name, 4 sys_id, 5 table_name.
				String attachID = (String) valueExpressions[4].evaluate(n, XPathConstants.STRING);
				String fileName = (String) valueExpressions[3].evaluate(n, XPathConstants.STRING);
				String fileType = (String) valueExpressions[2].evaluate(n, XPathConstants.STRING);
				String parentID = (String) valueExpressions[0].evaluate(n, XPathConstants.STRING);
				Double size = (Double)valueExpressions[1].evaluate(n, XPathConstants.NUMBER);
				// An attachment counts as an image when its table_name starts with the fixed
				// prefix. For images, file_name is the key looked up in imageFieldMappings.
				boolean isImage = ((String) valueExpressions[5].evaluate(n, XPathConstants.STRING)).startsWith("ZZ_YY");
				
				
				
				// An image whose file_name has no mapping is dropped. With no mappings at all,
				// images fall to the general branch and are kept only if includeAttachments is
				// set.
				if(isImage && imageFieldMappings != null){
					if(imageFieldMappings.containsKey(fileName)){
						
						// The key is the parent ID concatenated with the field ID, the same form
						// checked in addMissingImageEntries.
						imageKeys.add(parentID + fileName);
						
						Attachment am = new Attachment(null, parentID, parentID, attachID, 0, imageFieldMappings.get(fileName), fileType, null, size, true);
					
						pending.add(am);
					}
				}else if(includeAttachments) {
					Attachment am = new Attachment(null, parentID, parentID, attachID, 0, fileName, fileType, null, size, false);
					
					pending.add(am);
				}
			}catch (XPathExpressionException ex){
				log.logError(ex);
			}
		}
		
		int addedCount = (pending.size() - queueSize);

		//Any image fields in the parent records that do not have an entry in the pending list should be
		//flagged as not migrated to prevent future attempts to move the attachments
		if(imageFieldMappings != null && imageFieldMappings.size() > 0){
			addMissingImageEntries(imageKeys, parentIDs, imageFieldMappings);
		}

		return addedCount;
	}
	
	/**
	 * Checks that a given entry has an entry in the attachment data model for each of it's image fields. If one is missing, adds an 
	 * entry with ID set to 0
	 * @param sourceImageKeys Prebuilt Set of lookup keys for previously added image entries. Should contain the parent ID and field ID
	 * for all image fields with an entry in the parents NodeList
	 * @param parentIDs Array of entry Ids processed in the batch, terminated by the first null
	 * @param imageFieldMappings Map of all image fields on the processed form, keys are field IDs from the source schema, values are
	 * relative IDs 
	 */
	public void addMissingImageEntries(Set<String> sourceImageKeys, String[] parentIDs, Map<String,String> imageFieldMappings) {
		for(String parentID : parentIDs) {
			// Stops at the first unused slot of the fixed-size batch array.
			if(parentID == null)
				break;
			
			for(Map.Entry<String,String> e : imageFieldMappings.entrySet()) {
				// Every mapped field with no image found for this parent gets a placeholder
				// carrying the mapped value.
				if(!sourceImageKeys.contains(parentID + e.getKey())) {
					pending.add(Attachment.forMissingAttachment(form, parentID, 0, e.getValue()));
				}
			}
		}
	}
	
	/**
	 * Builds a qualifier string to retrieve all attachments for a given form
	 * @param form Form to filter results to
	 * @return Qualifier string to filter query to attachments for the given form
	 */
	public static String buildTableFilter(String form) {
		// For example, buildTableFilter("x") returns table_name=x.
		return String.format("%s=%s", tableNameKey, form);
	}
	
	private void defineFields(FormCache cache) throws Exception{
		fields.put(tableSysIdKey, cache.getField("sys_attachment",tableSysIdKey));
		fields.put("size_bytes", cache.getField("sys_attachment",  "size_bytes"));
		fields.put(contentTypeKey, cache.getField("sys_attachment",  contentTypeKey));
		fields.put(fileNameKey, cache.getField("sys_attachment",  fileNameKey));
		fields.put(sysIdKey, cache.getField("sys_attachment",  sysIdKey));
		fields.put(tableNameKey, cache.getField("sys_attachment",  tableNameKey));
		fieldNames.addAll(fields.keySet());
	}
	
	/**
	 * Extracts query result nodes from the SOAP response using previously defined XPaths
	 * @param body SOAP body contained in server response 
	 * @return NodeList representing query results
	 * @throws Exception Any error that occurs while evaluating the query on body
	 */
	private NodeList getResultNodes(Node body) throws Exception{
		try{
			return (NodeList) resultsExpression.evaluate(body, XPathConstants.NODESET);
		}catch(XPathExpressionException ex){
			log.logError("Failed to retreve response list", ex);
			throw ex;
		}
	}
}
