/*
 * Base for looking up a single record by ID on one form, plus a factory that picks the subclass
 * from the server type. Each subclass builds its per-field arrays in the retrieve map's iteration
 * order and returns a RecordEntry from fetch.
 */
package app.lookup;

import app.connection.Logger;
import app.convert.BaseServer;
import app.convert.DbServer;
import app.convert.RemedyServer;
import app.convert.ServiceNowServer;
import app.field.FormField;
import app.migration.error.AbortException;
import app.model.RecordEntry;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class RecordLookup {
	protected final String form;
	int lookupCount=0;
	protected final Map<String,FormField> retrieveFields;
	protected final Logger logger;
	
	protected RecordLookup(BaseServer server, String form, LinkedHashMap<String,FormField> retrieveFields) {
		this.form = form;
		this.retrieveFields = retrieveFields;
		this.logger = server.getLogger();
	}
	
	/**
	 * Checks the server against ServiceNowServer, RemedyServer and DbServer in that order and
	 * builds the matching lookup; any other server type gets an exception.
	 */
	public static RecordLookup create(BaseServer server, String form, LinkedHashMap<String,FormField> retrieveFields) throws Exception {
		if(server instanceof ServiceNowServer) {
			return new WebServiceRecordLookup((ServiceNowServer)server, form, retrieveFields);
		}else if(server instanceof RemedyServer) {
			return new ServerRecordLookup((RemedyServer)server, form, retrieveFields);
		}else if(server instanceof DbServer) {
			return new DatabaseRecordLookup((DbServer)server, form, retrieveFields);
		}
		
		throw new Exception("Server type does not support id based lookups");
	}
	
	public abstract RecordEntry fetch(String id) throws AbortException, Exception;
}
