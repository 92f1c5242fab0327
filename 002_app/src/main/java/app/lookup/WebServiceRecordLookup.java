/*
 * Looks up one ServiceNow record by sys_id through the getRecords web service and maps the fields
 * of the first result into a RecordEntry. The constructor compiles one XPath per field and builds
 * the query's field list once. fetch sends a single sys_id qualifier, checks that at least one
 * result came back, and then reads each field's text in field order.
 */
package app.lookup;

import app.convert.ConnectionException;
import app.convert.ServiceNowServer;
import app.field.FormField;
import app.migration.error.AbortException;
import app.model.FieldValue;
import app.model.RecordEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebServiceRecordLookup extends RecordLookup{
	private final String baseQuery;
	private final ServiceNowServer server;
	private final int[] types;
	private final List<String> columnNames;
	private Node[] cachedNodes = null;
	
	private final XPathExpression[] expressions;
	
	protected WebServiceRecordLookup(final ServiceNowServer server, final String form,  final LinkedHashMap<String,FormField> retrieveFields) throws Exception{
		super(server, form, retrieveFields);
		final XPathFactory xPathfactory = XPathFactory.newInstance();
		final XPath xpath = xPathfactory.newXPath();
		this.server=server;
		types = new int[retrieveFields.size()];
		columnNames = new ArrayList<String>(retrieveFields.size());
		expressions = new XPathExpression[retrieveFields.size()];
		
		int i=0;
		for(final FormField fld : retrieveFields.values()) {
			types[i]=fld.getDataType();
			columnNames.add(fld.getName());
			// The [1] step, together with string evaluation, picks the first matching node in
			// document order, so when several results come back only the first one's values are
			// read.
			expressions[i++] = xpath.compile(String.format("//%s[1]/%s/text()", "getRecordsResult", fld.getName()));
		}
		
		baseQuery = server.buildFieldList(form, columnNames);
	}
	
	private String buildSysIdQualifier(final String id) {
		return String.format("%s=%s", "sys_id", id);
	}
	
	@Override
	public RecordEntry fetch(final String id) throws Exception, AbortException {
		final String[] quals = {buildSysIdQualifier(id)};
		try{
			final SOAPMessage response = server.getRecords(form, quals, baseQuery, 2);
			
			final FieldValue[] values = new FieldValue[columnNames.size()];
			
			final NodeList responseSet = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//getRecordsResult", response.getSOAPBody(), XPathConstants.NODESET);
			
			
			// A response with no getRecordsResult element means no record has that sys_id, and
			// this is raised as AbortException.
			if(responseSet.getLength() <= 0)
				throw new AbortException();
			
			for(int i=0; i < columnNames.size(); i++){
				// A field element missing from the result evaluates to an empty string, not null,
				// and that string is stored with the field's type.
				values[i] = new FieldValue(expressions[i].evaluate(response.getSOAPBody(), XPathConstants.STRING), types[i]);
			}
			
			return new RecordEntry(columnNames, values);
		}catch (ConnectionException r){
			throw r;
		}
	}
}
