/*
 * Maps reference ids to the display values of the referenced table, fetching up to 250 ids per
 * getRecords call and caching them in an insertion-ordered map. loadDisplayValues must run first:
 * it collects the distinct non-empty ids of the reference field from the current records as keys
 * with null values. getDisplayValue answers from the map or calls fetchBatch, which queries the
 * requested id plus the next unresolved ids from a shared iterator, so each miss continues where
 * the previous batch stopped. reset discards the map and iterator.
 */
package app.lookup2;

import app.connection.Logger;

import app.convert.ConnectionException;
import app.convert.ServiceNowServer;

import app.field.FormField;

import app.model.FieldValue;
import app.model.RecordEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DisplayValueLookup{
    /**
     * Upper limit on queries sent in one request.
     */
    private static final int maxBatch = 250;
    private final String refQueryTemplate;
    private final ServiceNowServer server;
    private final List<String> fieldList;
    private final XPathExpression recordsExpr, displayExpr, refExpr;
    private final String qualFormat;
    private final String refField;
    private final FormField refFieldDef, displayFieldDef;
    private  LinkedHashMap<String, String> displayMap;
    private Iterator<Map.Entry<String, String>> displayIterator;
    protected final Logger logger;
    public DisplayValueLookup(ServiceNowServer server, String refFormName, String refFieldName) throws Exception {
        this.server = server;
        refFieldDef = server.getSharedCache().getField(refFormName,refFieldName);
        // The field's Reference property names the referenced table, which is used below as the
        // form to query.
        refField = refFieldDef.getProperty("Reference", true);
        // Doubling the percent sign leaves a second format slot, giving "key=%s" where key is the
        // referenced table's key field; fetchBatch fills in the id.
        qualFormat =String.format("%s=%%s",  server.getSharedCache().getKeyFieldName(refField));
        logger = server.getLogger();
        displayFieldDef = server.getDisplayField(refField);
        fieldList = new ArrayList<>(2);
        // BatchReferenceLookup catches this and uses the raw id instead.
        if(displayFieldDef == null)
            throw new Exception("No display field found on form");
        fieldList.add(displayFieldDef.getName());
        fieldList.add(server.getSharedCache().getKeyFieldName(refField));
        refQueryTemplate =server.buildFieldList(refField, fieldList);
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        recordsExpr = xpath.compile("//getRecordsResult");
        displayExpr =  xpath.compile(String.format("%s/text()",displayFieldDef.getName()));
        refExpr =  xpath.compile(String.format("%s/text()",server.getSharedCache().getKeyFieldName(refField)));
    }

    public void loadDisplayValues(RecordEntry[] currentValues){
        displayMap = new LinkedHashMap<>(currentValues.length/2);
        if(currentValues.length > 0) {
            // The field index is taken from the first record and reused for all, so every record
            // must share that field layout.
            int refFieldIndex = currentValues[0].indexOfField(refFieldDef.getName());
            for (int index = 0; index < currentValues.length; index++) {
                FieldValue val = currentValues[index].getValueAt(refFieldIndex);
                if (val != null) {
                    String id = val.toString();
                    // Map keys collapse duplicate ids; a null value marks an id not yet resolved.
                    if (id != null && !id.isEmpty())
                        displayMap.put(id, null);
                }
            }
        }
        // One iterator serves all later fetchBatch calls, so ids are requested in collection
        // order.
        displayIterator = displayMap.entrySet().iterator();
    }

    //returns the number of ids queried
    private int fetchBatch(String includeID) throws Exception {
        String[] idBatch = new String[maxBatch];
        String[] quals = new String[maxBatch];
        String[] errors = new String[maxBatch];
        if(displayMap == null)
            throw new Exception("Display Value Lookup not yet initialised");
        if(logger.isDetailEnabled())
            logger.logFormat(Logger.Level.DETAIL,"Display Value Batch Retrieve-Start");
        int qualCount = 0;
        if(includeID != null) {
            // The requested id goes first so it is queried even if the iterator has already passed
            // it.
            idBatch[qualCount] = includeID;
            quals[qualCount++] = String.format(qualFormat, includeID);
        }
        while(qualCount < maxBatch && displayIterator.hasNext()) {
            Map.Entry<String,String> entry = displayIterator.next();
            // Skips ids already resolved and the requested id, which is already in the batch.
            if(entry.getValue() != null || Objects.equals(entry.getKey(), includeID))
                continue;
            idBatch[qualCount] = entry.getKey();
            quals[qualCount] = String.format(qualFormat, idBatch[qualCount]);
            qualCount++;
        }
        try {
            SOAPMessage msg = server.getRecords(refField, quals, refQueryTemplate, 2);
            parseDisplayResponse(msg.getSOAPBody(),errors);
        }
        catch(ConnectionException connEx){
            // Restarting the iterator lets later batches revisit ids from this failed request.
            displayIterator = displayMap.entrySet().iterator();
            throw connEx;
        }
        catch(Exception ex){
            // Each queued id is then requested on its own; failures are logged and that id stays
            // unresolved.
            logger.logFormat(Logger.Level.WARNING,"SNow Batch Lookup Error. Retrying individually");
            for(int index = 0; index < qualCount; index++) {
                try {
                    if(errors[index] == null)
                        fetchSingle(idBatch[index],quals[index]);
                }
                catch(ConnectionException connEx){
                    throw connEx;
                }
                catch(Exception singleEx){
                    logger.logError(String.format("[qual=%s] SNow Display Value Lookup Error. \n%s",
                            quals[index],singleEx.getMessage()),singleEx);
                }
            }
        }
        if(logger.isDetailEnabled())
            logger.logFormat(Logger.Level.DETAIL,"Lookup Batch Retrieve-End");
        return qualCount;
    }


    /**
     * Null or empty ids are returned unchanged. A miss triggers one batch fetch; the result may
     * still be null if the server returned no record for the id.
     */
    protected  String getDisplayValue(String id) throws Exception{
        if(id != null && !id.isEmpty()) {
            String dv = displayMap.get(id);
            if (dv == null){
                fetchBatch(id);
                dv = displayMap.get(id);
            }
            return dv;
        }
        else
            return id;
    }


    //populates the result map with display and id values
    private void parseDisplayResponse(Node nList,  String[] errors) throws Exception{
        try {
            NodeList recordResponseList = (NodeList) recordsExpr.evaluate(nList, XPathConstants.NODESET);
            for (int index = 0; index < recordResponseList.getLength(); index++) {
                if(errors[index] == null) {
                    Node node = recordResponseList.item(index);
                    displayMap.put((String) refExpr.evaluate(node, XPathConstants.STRING),
                            (String) displayExpr.evaluate(node, XPathConstants.STRING));
                }
            }
        }catch (XPathExpressionException ex) {
            throw new Exception("X Path Expression could not be evaluated", ex);
        }
    }

    /**
     * Requests one id with the same field list and record limit as a batch and stores the result
     * through parseDisplayResponse.
     */
    private void fetchSingle(String id, String qualString) throws Exception{
        String[] quals = new String[]{qualString};
        String[] errors = new String[]{null};
        try {
            SOAPMessage msg = server.getRecords(refField, quals, refQueryTemplate, 2);
            parseDisplayResponse(msg.getSOAPBody(), errors);
        } catch(ConnectionException connEx){
            throw connEx;
        }
    }

    public void reset(){
        // After reset, loadDisplayValues must run again before getDisplayValue or fetchBatch.
        displayMap = null;
        displayIterator = null;
    }

}
