/*
 * Gives one way to look up a single record on a form for whichever server kind the task uses.
 * `create` checks the server's runtime class and builds the matching subclass, which prepares its
 * query once. Callers then call `execute` with values in the same order as the query fields, and
 * get back a match count and the first matching record.
 */
package app.query;

import app.connection.Logger;

import app.convert.BaseServer;
import app.convert.ServiceNowServer;
import app.convert.RemedyServer;

import app.model.FieldValue;

import java.util.List;

public abstract class AdHocQuery {
    
    protected final String form;
    protected final app.connection.Logger log;
    
    protected AdHocQuery(BaseServer server, String form) {
        this.form = form;
        log = server.getLogger();
    }
    
    public abstract BaseServer.MatchResult execute(FieldValue[] values) throws Exception;
    
    /**
     * Any server that is neither of the two handled classes gets an exception.
     */
    public static AdHocQuery create(BaseServer server, String form, List<String> retrieveFields, List<String> queryFields) throws Exception {
          if (server instanceof ServiceNowServer)
            return new SoapQuery((ServiceNowServer)server, form, retrieveFields, queryFields);
        else if (server instanceof RemedyServer)
            return new ApiQuery((RemedyServer)server, form, retrieveFields, queryFields);
        throw new Exception("Server type does not support ad hoc query lookups");
    }
    
}
