/*
 * Fetches one record's field values by entry ID from a RemedyServer, using field IDs and types
 * gathered in field order at construction.
 */
package app.lookup;

import app.convert.RemedyServer;
import app.field.FormField;
import app.migration.error.AbortException;
import app.model.FieldValue;
import app.model.RecordEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ServerRecordLookup extends RecordLookup {
	private final int[] ids;
	private final int[] types;
	private final RemedyServer server;
	private final List<String> columnNames;
	
	protected ServerRecordLookup(final RemedyServer server, final String form, final LinkedHashMap<String,FormField> retrieveFields) {
		super(server, form, retrieveFields);
		this.server = server;
		ids = new int[retrieveFields.size()];
		types = new int[retrieveFields.size()];
		columnNames = new ArrayList<String>(retrieveFields.size());
		
		int i=0, id;
		for(final FormField fld : retrieveFields.values()) {
			// Field IDs must be numeric, because a non-numeric ID makes Integer.parseInt throw and
			// the constructor fail.
			id = Integer.parseInt(fld.getId());
			ids[i]=id;
			types[i]=fld.getDataType();
			columnNames.add(fld.getName());
			
			i++;
		}
	}
	
	@Override
	public RecordEntry fetch(final String id) throws AbortException, Exception {
		try{
			final FieldValue[] values = server.getEntryValues(form, id, ids, types);
			
			// A null result from getEntryValues means no entry has that ID, and this is raised as
			// AbortException.
			if(values == null)
				throw new AbortException();
			
			return new RecordEntry(columnNames, values, id);
		}catch(Exception ex){
			throw ex;
		}
	}
}
