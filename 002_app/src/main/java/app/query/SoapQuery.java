/*
 * Runs a repeated lookup against a `ServiceNowServer` over SOAP. The constructor compiles one
 * relative XPath per retrieve field, plus paths for the record count, the first record and the
 * sys_id. It also asks the server for the request field list and builds a query text with one
 * marker per query field. `execute` swaps the markers for the caller's values and calls
 * `getRecords`. It then reads the count and the first `getRecordsResult` element from the SOAP
 * body's first child.
 */
package app.query;

import app.convert.BaseServer;
import app.convert.ServiceNowServer;

import app.field.FormField;

import app.model.FieldValue;
import app.model.RecordEntry;

import java.util.List;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class SoapQuery extends AdHocQuery {
    
    /**
     * Holds each retrieve field's data type, used as the second argument of each `FieldValue`.
     */
    private final int[] fieldIds;
    private final List<String> retrieveFields;
    /**
     * Each path is "name/text()", relative to a single record node.
     */
    private final XPathExpression[] fieldPaths;
    private final XPathExpression sysIdPath;
    private final XPathExpression countPath;
    private final XPathExpression recordPath;
    
    private final String requestTemplate;
    private String queryTemplate;
    /**
     * `markers[i]` is the placeholder for query field i.
     */
    private String[] markers;
    
    private final ServiceNowServer server;
    
    SoapQuery(ServiceNowServer server, String form, List<String> retrieveFields, List<String> queryFields) throws Exception {
        super(server, form);
        this.server = server;
        // Stays -1 when sys_id is not among the retrieve fields.
        int sysIDColIndex = -1;
        XPathFactory  xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        this.fieldIds = new int[retrieveFields.size()];
        this.retrieveFields = retrieveFields;
        this.fieldPaths = new XPathExpression[retrieveFields.size()];
        int i=0;
        for( i=0; i<retrieveFields.size(); i++ ) {
            FormField fld = server.getSharedCache().getField(form, retrieveFields.get(i));
            fieldIds[i] = fld.getDataType();
            fieldPaths[i] = xpath.compile(String.format("%s/text()", fld.getName()));
            if( fld.getName().equals("sys_id") ) {
                sysIDColIndex = i;
            }
        }
        this.countPath = xpath.compile("count(getRecordsResult)");
        // XPath counts from 1, so this selects the first result element.
        this.recordPath = xpath.compile("getRecordsResult[1]");
        
        // Reuses the sys_id field's own path when present; otherwise a separate one is compiled so
        // the record ID can still be read.
        if( sysIDColIndex >= 0 ) {
            this.sysIdPath = fieldPaths[sysIDColIndex];
        } else { // Add a new path to get the sys ID
            this.sysIdPath = xpath.compile(String.format("sys_id/text()"));
        }
        
        requestTemplate = server.buildFieldList(form, retrieveFields);
        buildQueryTemplate(queryFields);
    }

    @Override
    public BaseServer.MatchResult execute(FieldValue[] queryValues) throws Exception {
        try {
            // The query is rebuilt from the template on every call, so the template itself is
            // never changed.
            String[] query = { buildQuery(queryValues) };
            SOAPMessage result = server.getRecords(form, query, requestTemplate, 2);
            // Takes the SOAP body's first child as the element holding the results.
            Node response = result.getSOAPBody().getChildNodes().item(0);

            // An XPath NUMBER result comes back as a `Double`.
            Double entryCount = (Double)countPath.evaluate(response, XPathConstants.NUMBER);
            Node firstEntry = (Node)recordPath.evaluate(response, XPathConstants.NODE);

            // Only the first record is read, although the full count goes into the result.
            if( entryCount > 0d ) {
                FieldValue[] resultValues = new FieldValue[retrieveFields.size()];
                String id = (String)sysIdPath.evaluate(firstEntry, XPathConstants.STRING);
                
                for( int i=0; i<retrieveFields.size(); i++ ) {
                    // A STRING evaluation gives an empty string when the element is missing.
                    resultValues[i] = new FieldValue((String)fieldPaths[i].evaluate(firstEntry, XPathConstants.STRING), fieldIds[i]);
                }
                return server.new MatchResult(entryCount.intValue(), new RecordEntry(retrieveFields, resultValues, id));
            } else {
                return server.new MatchResult(0, null);
            }
        } catch (XPathExpressionException ex) {
            // Wraps XPath failures in a plain exception that keeps the cause.
            throw new Exception("X Path Expression could not be evaluated", ex);
        }
    }
    

    // Builds "field#!ValN!#^..." with one placeholder marker per query field
    private void buildQueryTemplate(List<String> queryFields) {
        // Field names [number, state] give "number#!Val0!#^state#!Val1!#".
        StringBuilder str = new StringBuilder(queryFields.size()*100);
        markers = new String[queryFields.size()];
        for( int i=0; i<queryFields.size(); i++ ) {
            String marker = String.format("#!Val%d!#", i);
            str.append(queryFields.get(i)).append(marker).append("^");
            markers[i] = marker;
        }
        // Removes the trailing '^'. There must be at least one query field, since an empty builder
        // makes `delete(-1, 0)` throw `StringIndexOutOfBoundsException`.
        str.delete(str.length()-1, str.length());
        queryTemplate = str.toString();
    }
    
    /**
     * A null or empty value becomes "ISEMPTY" and any other becomes "=" plus its text. For
     * example, ["INC1", null] gives "number=INC1^stateISEMPTY".
     */
    private String buildQuery(FieldValue[] values) {
        String query = queryTemplate;
        for( int i=0; i<values.length; i++ ) {
            if( values[i] != null && !values[i].toString().isEmpty() ) {
                query = query.replace(markers[i], "="+values[i].toString());
            } else {
                query = query.replace(markers[i], "ISEMPTY");
            }
        }
        return query;
    }
    
}
