/*
 * Fetches one row of a table by ROWID and wraps its columns as a RecordEntry. The constructor
 * fixes the column names, types and parameterized query once, and fetch reuses them for each id.
 */
package app.lookup;

import app.convert.ConnectionException;
import app.convert.DbServer;
import app.field.FormField;
import app.migration.error.AbortException;
import app.model.FieldValue;
import app.model.RecordEntry;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DatabaseRecordLookup extends RecordLookup {
	private final DbServer server;
	private final int[] columnTypes;
	private final List<String> columnNames;
	private final String query;

	protected DatabaseRecordLookup(final DbServer server, final String form, final LinkedHashMap<String,FormField> retrieveFields) throws Exception {
		super(server, form, retrieveFields);
		
		this.server = server;
		columnTypes = new int[retrieveFields.size()];
		columnNames = new ArrayList<String>(retrieveFields.size());
		
		// Index i of columnTypes and columnNames follows retrieveFields' insertion order, so fetch
		// can pair JDBC column i+1 with its type.
		int i=0;
		for(final FormField fld : retrieveFields.values()) {
			columnTypes[i]=fld.getDataType();
			columnNames.add(fld.getName());
			i++;
		}
		
		query = String.format("SELECT %s FROM %s WHERE %s ORDER BY %s",
				DbServer.buildSelectFieldList(columnNames, false),
				form,
				"ROWID=?",
				"NULL");
	}
	
	@Override
	public RecordEntry fetch(final String id) throws Exception, AbortException {
		ResultSet rs = null;
		try{
			rs = server.executeQuery(query, id);
			
			final FieldValue[] values = new FieldValue[columnNames.size()];
			
			// A missing row aborts with AbortException instead of returning null.
			if(!rs.next())
				throw new AbortException();
			
			for(int i=0; i<columnNames.size(); i++) {
				values[i] = new FieldValue(rs.getObject(i+1), columnTypes[i]);
			}
			
			return new RecordEntry(columnNames, values);
		}catch(ConnectionException r){
			throw r;
		}finally {
			// rs stays null when executeQuery throws, so there is nothing to close then.
			if(rs!=null) {
				DbServer.closeQuery(rs);
			}
		}
	}
}
