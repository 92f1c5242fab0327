/*
 * Loads attachment data through the target server's ITSMB:GetAttachment web service, one batch per
 * process call. It takes attachments from the source queue within count and size limits and
 * requests all of them with one sys_id query joined by ^OR. Each attachment node of the SOAP reply
 * is matched back to its attachment by ID. Loaded attachments go to the completed queue, and those
 * with an error or no reply node go to the failed queue. After a connection failure the unresolved
 * batch returns to the source queue and the exception is rethrown.
 */
package app.attachment;

import app.connection.Logger;
import app.convert.ConnectionException;
import app.convert.ScriptedWebServices;
import app.convert.ServiceNowServer;

import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AttachmentSoapBuilder extends AttachmentTask {
    
    /***************************************************************************
     * 
     * Public class constants
     * 
     **************************************************************************/  
    public static final String ATTACHMENT_DOC = "sys_attachment_doc";

    /***************************************************************************
     * 
     * Class constants
     * 
     **************************************************************************/  
    private static final String DATA_TAG = "data"; 
    private static final String ERROR_TAG = "error";

    /**
     * Limits on the reported file size: one attachment above 4,999,999 is failed, and a batch
     * stops before its total would pass 10,000,000.
     */
    private static final int MAX_BATCH_SIZE = 10000000;
    private static final int MAX_ATTACHMENT_SIZE = 4999999;

    private static final String ATTACHMENT_TAG = "sys_attachment";
    private static final String SYS_ID_FIELD = "sys_id";
    
    private static final String ATTACHMENT_XPATH = "//attachment";

    public static final int MAP_CAPACITY = 250;
    public static final int BATCH_LIMIT = 50;
     
    /***************************************************************************
     * 
     * Private instance variables
     * 
     **************************************************************************/
    private final ServiceNowServer targetServer;
    private final XPathExpression [] fieldExpressions;
    private final XPathExpression attachmentExpression;
    private final XPath xpath;

	/***************************************************************************
	 * 
	 * Constructors
	 * 
	 *************************************************************************/
	public AttachmentSoapBuilder(ServiceNowServer server) throws Exception {
		super(server);
		this.targetServer = server;
		XPathFactory xPathfactory = XPathFactory.newInstance();
		xpath = xPathfactory.newXPath();
        attachmentExpression = xpath.compile(ATTACHMENT_XPATH);
		fieldExpressions = new XPathExpression[4];
	    // Relative paths evaluated against each attachment node for its ID, data and error texts.
	    fieldExpressions[0] = xpath.compile(String.format("%s/text()", ATTACHMENT_TAG));
		fieldExpressions[1] = xpath.compile(String.format("%s/text()", DATA_TAG));
		fieldExpressions[2] = xpath.compile(String.format("%s/text()", ERROR_TAG));
	}

    /***************************************************************************
     * 
     * Public methods
     * 
     **************************************************************************/ 
    @Override
    public int process() throws Exception {
        int processedCount = 0;
        
        if(this.sourceQueue == null || this.completedQueue == null || failedQueue == null) {
        	throw new Exception("Attachment Data Builder Queues not initialised");
        }
        
        Map<String, Attachment> inProgressMap = new HashMap<String, Attachment>(MAP_CAPACITY);
        StringBuilder qualBuilder = new StringBuilder(BATCH_LIMIT*50);
        int batchFileSize = 0;
        // For example, sizes of 4,000,000, 4,000,000 and 3,000,000 fill the batch with the first
        // two; the third would bring it to 11,000,000 and stays at the head for the next call.
        for(int i = 0; i < BATCH_LIMIT; i++) {
        	Attachment attachment = sourceQueue.peek();
        	if(attachment == null) {
        		break;
        	}
        	// Skipped entries are removed without going to either output queue.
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
        		batchFileSize += attachment.fileSize;
                inProgressMap.put(attachment.sourceAttachmentId, attachment);
                if(qualBuilder.length() > 0) {
        	        qualBuilder.append("^OR");
                }
                // Builds a query such as "sys_id=12^ORsys_id=15".
                qualBuilder.append(SYS_ID_FIELD).append("=").append(attachment.sourceAttachmentId);
        	}
        }
        
        if(log.isDetailEnabled()) {
            log.logFormat(Logger.Level.DETAIL, "Attachment Data Retrieve-Start");
        }
        
        // Only invoke SOAP service if we have attachments
        if(qualBuilder.length() > 0) {
	        try {
	            SOAPMessage msg = targetServer.invokeWebService(ScriptedWebServices.buildWebServiceName("", "ITSMB:GetAttachment", "3.5"), qualBuilder.toString());
	            NodeList nodes = selectAttachmentNodes(msg.getSOAPBody());
	            // processedCount counts every node in the reply, including nodes with no matching
	            // in-progress attachment.
	            for(int i=0;i<nodes.getLength();i++) {
	                Node n = nodes.item(i);
	                String attachID = (String) fieldExpressions[0].evaluate(n, XPathConstants.STRING);
	                String data = (String) fieldExpressions[1].evaluate(n, XPathConstants.STRING);
	                String error = (String) fieldExpressions[2].evaluate(n, XPathConstants.STRING);
	                
	                Attachment attachment = inProgressMap.get(attachID);
	                if(attachment != null) {
	        	    	// A string-valued XPath on a missing child returns an empty string, so an
	        	    	// absent error element counts as success.
	        	    	if(error == null || error.isEmpty()) {
	        	    		attachment.setData(data);
	        	    		completedQueue.add(inProgressMap.remove(attachment.sourceAttachmentId));
	        		    }
	        		    else {
	        		    	attachment.markError(error);
	        		    	failedQueue.add(inProgressMap.remove(attachment.sourceAttachmentId));
	        		    }
	                }
	                processedCount++;
	            }
	        }
	        catch(ConnectionException connectionException) {
	        	// Only attachments still in the map, those not yet resolved from the reply, go
	        	// back to the end of the source queue.
	        	requeueInProgress(inProgressMap);
	        	throw connectionException;
	        }
	
	        // Any requested ID that the reply did not return is failed with a fixed message.
	        if(inProgressMap.size() > 0) {
	        	log.logWarning(String.format("Data not found for %d Attachment(s)", inProgressMap.size()));
		        for(Attachment attachment : inProgressMap.values()) {
		        	attachment.markError("No data found for this attachment");
		        	failedQueue.add(attachment);
		        }
		        inProgressMap.clear();
	        }
        }
        
        return processedCount;
    }

    /***************************************************************************
     * 
     * Private methods
     * 
     **************************************************************************/  
    private NodeList selectAttachmentNodes(Node body) throws Exception {
    	// Selects every attachment element anywhere in the SOAP body; an evaluation failure is
    	// logged and rethrown.
    	NodeList nodes = null;
    	try {
    		nodes = (NodeList) attachmentExpression.evaluate(body, XPathConstants.NODESET);
    	}
    	catch(XPathExpressionException ex) {
       		log.logError("Failed to retreve response list", ex);
       		throw ex;
    	}
    	return nodes;
    }

}
