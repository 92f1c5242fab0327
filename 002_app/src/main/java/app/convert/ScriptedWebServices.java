package app.convert;

import app.connection.Logger;
import app.model.RecordEntry;
import app.model.RecordSet;
import app.field.FormField;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Static class - performs management operations on and generation of Service Now Scripted Web Services e.g.
 *   - create/delete or activate scripted Web Services
 *   Handles both the target and the source server
 */
public class ScriptedWebServices {

    /**
     * Status codes returned by findWebServiceStatus.
     */
    public static final int RESULT_ACTIVE = 1;
    public static final int RESULT_INACTIVE = 0;
    public static final int RESULT_NOT_FOUND = -1;

    public static final String TABLE_WEB_SERVICE = "sys_web_service";
    public static final String TABLE_WEB_SERVICE_INPUT = "sys_web_service_input";
    public static final String TABLE_WEB_SERVICE_OUTPUT = "sys_web_service_output";

    public static final String FIELD_SYS_ID = "sys_id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_FUNCTION_NAME = "function_name";
    public static final String FIELD_SHORT_DESCRIPTION = "short_description";
    public static final String FIELD_SCRIPT = "script";
    public static final String FIELD_PARAM_NAME = "name";
    public static final String FIELD_ORDER = "order";
    public static final String FIELD_WEB_SERVICE = "web_service";

    /**
     * The array order defines the columns of each RecordEntry built for sys_web_service.
     */
    public static final String[] WS_FIELDS = { FIELD_NAME, FIELD_ACTIVE, FIELD_FUNCTION_NAME, FIELD_SHORT_DESCRIPTION, FIELD_SCRIPT};
    public static final String[] WS_INPUT_FIELDS = { FIELD_NAME, FIELD_ORDER, FIELD_WEB_SERVICE};
    public static final String[] WS_ACTIVE_FIELDS = { FIELD_ACTIVE };
    /**
     * Every input and output parameter is inserted with this same order value.
     */
    public static final String DEFAULT_ORDER = "100";

    /**
     * The version is appended to the name by buildWebServiceName. Lookups match on the full name,
     * so raising the version makes the older service invisible and a new one is created.
     */
    public static final String GET_ATTACHMENT_WS_NAME  = "ITSMB:GetAttachment";
    public static final String GET_ATTACHMENT_VERSION = "3.5";
    public static final String GET_ATTACHMENT_DESCRIPTION = "Used by ITSM Bridge to retrieve attachment data for migration";
    public static final String GET_ATTACHMENT_FUNCTION = "execute";
    public static final String[] GET_ATTACHMENT_INPUTS = { "start_index", "max_count", "query" };
    public static final String[] NO_OUTPUTS = { };

    public static final String SYNC_IMPORT_SET_WS_NAME  = "ITSMB:sync_import_set_ws";
    public static final String SYNC_IMPORT_SET_VERSION = "3.6";
    public static final String SYNC_IMPORT_SET_DESCRIPTION = "Used by ITSM Bridge to create or synchronise an import set web service and transform map for a given target form";
    public static final String SYNC_IMPORT_SET_FUNCTION = "execute";
    public static final String[] SYNC_IMPORT_SET_INPUTS = { "table_name", "import_ws_name", "scope", "run_business_rules" };
    public static final String[] SYNC_IMPORT_SET_OUTPUTS = { "status", "status_msg", "log_messages", "import_ws_id" };

    public static final String SYNC_IMPORT_SET_SCRIPT = "CreateImportWebServiceScript.js";

    public static final String MIGRATE_ATTACHMENTS_WS_NAME  = "migrate_attachments";
    public static final String MIGRATE_ATTACHMENTS_VERSION = "3.5";
    public static final String MIGRATE_ATTACHMENTS_SCRIPT = "MigrateAttachmentsScript.js";
    public static final String MIGRATE_ATTACHMENTS_DESCRIPTION = "Used by ITSM Bridge to migrate attachments and images between records on the same Service Now instance";
    public static final String MIGRATE_ATTACHMENTS_FUNCTION = "execute";
    public static final String[] MIGRATE_ATTACHMENTS_INPUTS = { "target_table", "target_id", "source_table", "source_id", "image_list", "migrate_attachments"};
    public static final String[] MIGRATE_ATTACHMENTS_OUTPUTS = { "status", "error_msg", "update_count","create_count", "skip_count", "log_messages" };

    public static final String GET_ATTACHMENT_SCRIPT = "GetAttachmentData.js";

    /**
     * Finds the web service name and return it's current state which is
     *     RESULT_NOT_FOUND(-1)
     *     RESULT_INACTIVE (0) or
     *     RESULT_ACTIVE (1)
     *
     * @param server
     * @param name
     * @param sysID. When not null, will return the record:sys_id of the entry
     * @return result of validation
     * @throws Exception
     */
    public static int findWebServiceStatus(ServiceNowServer server, String name, String[] sysID) throws Exception {
        // Only the first matching record is fetched (start 0, count 1); any further records with
        // the same name are ignored.
        String qual = String.format("name=%s", name);
        String[] retrieveFields = new String[]{FIELD_ACTIVE, FIELD_SYS_ID};
        RecordSet entries = server.queryEntries(TABLE_WEB_SERVICE, qual, 0, 1, server.getSharedCache().getFieldMap(TABLE_WEB_SERVICE, retrieveFields));

        if (entries.size() == 0) {
            return RESULT_NOT_FOUND;
        } else if (sysID != null && sysID.length > 0) {
            sysID[0] = entries.getFirstEntry().getValue(FIELD_SYS_ID).toString();
        }

        // Only the exact string "1" counts as active; any other value is reported as inactive.
        if (entries.getFirstEntry().getValue(FIELD_ACTIVE).toString().equals("1")) {
            return RESULT_ACTIVE;
        } else {
            return RESULT_INACTIVE;
        }
    }

    /**
     * Creates a new scripted web service on the target (remember - the server passed in here can be a source or a target)
     * @param server to create the script on
     * @param name of the script
     * @param description as displayed in the script table
     * @param functionName of the script
     * @param script to be stored in the web service
     * @param inputValues names to be added to the inputs of this script
     * @param outputValues names to be added to the outputs of this script
     * @param isTargetServer (when false, it is a source server)
     * @return sys_id of the newly created web service
     */
    public static String createScriptedWebService(ServiceNowServer server, String name, String description, String functionName, String script,
                                                  String[] inputValues, String[] outputValues, boolean isTargetServer) throws Exception {

        List<FormField> fields = server.getSharedCache().getFieldsByNames(TABLE_WEB_SERVICE, WS_FIELDS);
        RecordEntry entry = new RecordEntry(Arrays.asList(WS_FIELDS));
        entry.putValue(FIELD_NAME, name, 1);
        // Created inactive; the ensure methods activate it in a separate update once the
        // parameters exist.
        entry.putValue(FIELD_ACTIVE, "0", 3);
        entry.putValue(FIELD_FUNCTION_NAME, functionName, 1);
        entry.putValue(FIELD_SHORT_DESCRIPTION, description, 1);
        entry.putValue(FIELD_SCRIPT, script, 1);
        String webServiceSysID = server.insertRecord(TABLE_WEB_SERVICE, entry, fields);
        server.getLogger().logMessage(String.format("[%s Server] Scripted Web Service %s added", (isTargetServer ? "Target" : "Source"), name), Logger.Level.INFO);

        // Adds the Web service inputs and outputs
        List<FormField> paramFields = server.getSharedCache().getFieldsByNames(TABLE_WEB_SERVICE_INPUT, WS_INPUT_FIELDS);
        // Each parameter is stored as its own record linked through the new web service sys_id. An
        // empty array adds nothing, as with NO_OUTPUTS.
        for (String iv : inputValues) {
            entry = new RecordEntry(Arrays.asList(WS_INPUT_FIELDS));
            entry.putValue(FIELD_NAME, iv, 1);
            entry.putValue(FIELD_ORDER, DEFAULT_ORDER, 2);
            entry.putValue(FIELD_WEB_SERVICE, webServiceSysID, 9);
            server.insertRecord(TABLE_WEB_SERVICE_INPUT, entry, paramFields);
            if (server.getLogger().isDetailEnabled()) {
                server.getLogger().logMessage(String.format("[%s Server] Scripted Web Service Input Parameter %s added to %s", (isTargetServer ? "Target" : "Source"), iv, name), Logger.Level.DETAIL);
            }
        }
        for (String iv : outputValues) {
            entry = new RecordEntry(Arrays.asList(WS_INPUT_FIELDS));
            entry.putValue(FIELD_NAME, iv, 1);
            entry.putValue(FIELD_ORDER, DEFAULT_ORDER, 2);
            entry.putValue(FIELD_WEB_SERVICE, webServiceSysID, 2);
            server.insertRecord(TABLE_WEB_SERVICE_OUTPUT, entry, paramFields);
            if (server.getLogger().isDetailEnabled()) {
                server.getLogger().logMessage(String.format("[%s Server] Scripted Web Service Output Parameter %s added to %s", (isTargetServer ? "Target" : "Source"), iv, name), Logger.Level.DETAIL);
            }
        }
        return webServiceSysID;
    }

    /**
     * Ensures that the scripted web service exists and it is active
     * When the service exists but is not active, it is deleted first.
     * The scripted web service is created if it does not exist.
     * @param server to create the script on
     * @param name of the scripted web service
     * @param description of thescripted web service
     * @param functionName of the script
     * @param script to be stored in the web service
     * @param inputValues names to be added to the inputs of this script
     * @param outputValues names to be added to the outputs of this script
     * @param isTargetServer server (only used for logging)
     * @throws Exception
     */
    public static String ensureScriptedWebService(ServiceNowServer server, String name, String description, String functionName, String script,
                                          String[] inputValues, String[] outputValues, boolean isTargetServer) throws Exception {
        String[] sysIDArray = new String[1];
        int wsStatus = findWebServiceStatus(server, name, sysIDArray);
        // An active service is reused as is, and its script is not compared or updated. Changed
        // script content therefore needs a new version in the name.
        if (wsStatus == RESULT_ACTIVE && sysIDArray[0] != null && ! sysIDArray[0].isEmpty()) {
            return sysIDArray[0];   // All is dandy! Run with it.
        }

        // Inactive services are removed before re-creation. A missing service goes straight to
        // creation.
        if (wsStatus == RESULT_INACTIVE) {
            // Delete the WS.
            removeWebService(server, name, sysIDArray[0], isTargetServer);
        }
        // Re-create the WS and activate it to be on the safe side
        String sysID = createScriptedWebService(server, name, description, functionName, script, inputValues, outputValues, isTargetServer);
        // The activation result is not checked; the sys_id is returned either way.
        activateWebService(server, sysID, isTargetServer);
        return sysID;
    }

    /**
     * Ensures that the scripted web service exists and it is active. The web service is created in the
     * supplied application scope; the server scope is switched back afterwards.
     * @param server to create the script on
     * @param name of the scripted web service
     * @param description of thescripted web service
     * @param functionName of the script
     * @param script to be stored in the web service
     * @param inputValues names to be added to the inputs of this script
     * @param outputValues names to be added to the outputs of this script
     * @param isTargetServer server (only used for logging)
     * @param sourceAppScope original source server application scope (switches back to this scope upon exit)
     * @param wsAppScope destination application scope the web service should live in
     * @param allowWsSync if true, then updates of the web service are allowed (many assumptions about the web service fall if
     *                    this is allowed)
     * @throws Exception
     */
    public static String ensureScriptedWebServiceInScope(ServiceNowServer server, String name, String description, String functionName, String script,
                                          String[] inputValues, String[] outputValues, boolean isTargetServer,
                                          String sourceAppScope, String wsAppScope, boolean allowWsSync) throws Exception {
        String[] sysIDArray = new String[1];
        int wsStatus = findWebServiceStatus(server, name, sysIDArray);
        if (wsStatus == RESULT_ACTIVE && sysIDArray[0] != null && ! sysIDArray[0].isEmpty()) {
            return sysIDArray[0];   // All is dandy! Run with it.
        }

        // The finally block runs even when the exception below is thrown, so the scope is always
        // switched back to sourceAppScope.
        try {
            // Web Service Script either does not exist in the Source Scope or it is inactive
            if (!allowWsSync) {
                throw new Exception(String.format("The Scripted Web Service %s does not exist or is inactive. [%s]", name,  (isTargetServer ? "Target Server" : "Source Server")));
            }

            // Ok - we are allowed to update the Web Service then.
            // Switch Application Scope to the Target Application Scope
            if (server.switchScope(wsAppScope)) {
                server.getLogger().logMessage(String.format("Source Server Application Scope set to '%s'", wsAppScope), Logger.Level.INFO);
                // Give the scope change time to apply
                Thread.sleep(2000);
            }

            if (wsStatus == RESULT_INACTIVE) {
                // Delete the WS.
                removeWebService(server, name, sysIDArray[0], isTargetServer);
            }
            // Re-create the WS and activate it to be on the safe side
            String sysID = createScriptedWebService(server, name, description, functionName, script, inputValues, outputValues, isTargetServer);
            activateWebService(server, sysID, isTargetServer);
            return sysID;
        } finally {
            // Switch the server scope back to the source scope
            if (server.switchScope(sourceAppScope)) {
                server.getLogger().logFormat(Logger.Level.INFO, "Source Server Application Scope  reverted to to '%s'", sourceAppScope);
                // Give the scope change time to apply
                Thread.sleep(2000);
            }
        }
    }

    /**
     * Activate the web service with the supplied sysID
     * @param server
     * @param sysid
     * @param isTargetServer
     * @return true if the update succeeded
     * @throws Exception
     */
    public static boolean activateWebService(ServiceNowServer server, String sysid, boolean isTargetServer) throws Exception {
        List<FormField> fields = server.getSharedCache().getFieldsByNames(TABLE_WEB_SERVICE, WS_ACTIVE_FIELDS);
        RecordEntry entry = new RecordEntry(Arrays.asList(WS_ACTIVE_FIELDS));
        entry.setEntryId(sysid);
        entry.putValue(FIELD_ACTIVE, "1", 3);
        if (server.updateRecord(TABLE_WEB_SERVICE, entry, fields) != null) {
            if (server.getLogger().isDetailEnabled()) {
                server.getLogger().logMessage(String.format("[%s Server] Scripted Web Service %s activated", (isTargetServer ? "Target" : "Source"), sysid), Logger.Level.DETAIL);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes a web service from the platform
     * @param name of the web service
     * @param id sys_id of the web service
     * @param isTargetServer target or source
     * @return true if success
     * @throws Exception
     */
    public static  boolean removeWebService(ServiceNowServer server, String name, String id, boolean isTargetServer) throws Exception {
        if (server.deleteRecord(TABLE_WEB_SERVICE, id)) {
            if (server.getLogger().isDetailEnabled()) {
                server.getLogger().logMessage(String.format("[%s Server] Scripted Web Service %s removed", (isTargetServer ? "Target" : "Source") ,name), Logger.Level.DETAIL);
            }
            return true;
        }
        return false;
    }

    /**
     * Ensures that the get-attachment web service exists on the target and it is active.
     * When the service exists but is not active, it is deleted first.
     * The scripted web service is created if it does not exist.
     * @param targetServer to create the script on
     * @param targetScope current application scope name for the target server
     * @param syncUpdates when true, installed web services may be replaced by newer versions
     * @return sys_id of the web service
     * @throws Exception
     */
    public static String ensureGetAttachmentWebService(ServiceNowServer targetServer, String targetScope, boolean syncUpdates) throws Exception {
        String script = loadScript(GET_ATTACHMENT_SCRIPT);
        // Currently no native web service. We need to make our own
        String name = buildWebServiceName(null, GET_ATTACHMENT_WS_NAME, GET_ATTACHMENT_VERSION);
        // Created in the "global" scope with no prefix, so the name is "ITSMB:GetAttachment_3.5".
        String sysID = ensureScriptedWebServiceInScope(targetServer, name, GET_ATTACHMENT_DESCRIPTION, GET_ATTACHMENT_FUNCTION, script, GET_ATTACHMENT_INPUTS, NO_OUTPUTS, false, targetScope, "global", syncUpdates);
        return sysID;
    }

    /**
     * Ensures that the synchronize import set web service exists on the target and it is active.
     * When the service exists but is not active, it is deleted first.
     * The scripted web service is created if it does not exist.
     * @param targetServer to create the script on
     * @param targetScope current application scope name for the target server
     * @param syncUpdates when true, installed web services may be replaced by newer versions
     * @return name of the web service
     * @throws Exception
     */
    public static String ensureSyncImportSetWebService(ServiceNowServer targetServer, String targetScope, boolean syncUpdates) throws Exception {
        String script = loadScript(SYNC_IMPORT_SET_SCRIPT);
        // Currently no native web service. We need to make our own
        String name = buildWebServiceName(null, SYNC_IMPORT_SET_WS_NAME, SYNC_IMPORT_SET_VERSION);
        // Returns the name, not the sys_id; callers address this service by name.
        ensureScriptedWebServiceInScope(targetServer, name, SYNC_IMPORT_SET_DESCRIPTION, SYNC_IMPORT_SET_FUNCTION, script, SYNC_IMPORT_SET_INPUTS, SYNC_IMPORT_SET_OUTPUTS, false, targetScope, "global", syncUpdates);
        return name;
    }

    /**
     * Ensures that the migrate attachments web service exists on the target and it is active.
     * When the service exists but is not active, it is deleted first.
     * The scripted web service is created if it does not exist.
     * @param targetServer to create the script on
     * @param targetScope current application scope name for the target server
     * @param targetApp name of the application scope the web service should live in
     * @param syncUpdates when true, installed web services may be replaced by newer versions
     * @return name of the web service
     * @throws Exception
     */
    public static String ensureMigrateAttachmentsWebService(ServiceNowServer targetServer, String targetScope, String targetApp, boolean syncUpdates) throws Exception {
        String script = loadScript(MIGRATE_ATTACHMENTS_SCRIPT);
        // Currently no native web service. We need to make our own

        String targetPrefix = resolveScope(targetServer, targetApp);
        // The prefix comes from targetApp's scope and the service is created in that scope.
        // Example: prefix "x_abc" gives "x_abc_migrate_attachments_3.5".
        String name = buildWebServiceName(targetPrefix, MIGRATE_ATTACHMENTS_WS_NAME, MIGRATE_ATTACHMENTS_VERSION);
        ensureScriptedWebServiceInScope(targetServer, name, MIGRATE_ATTACHMENTS_DESCRIPTION, MIGRATE_ATTACHMENTS_FUNCTION, script, MIGRATE_ATTACHMENTS_INPUTS, MIGRATE_ATTACHMENTS_OUTPUTS, false, targetScope, targetApp, syncUpdates);
        return name;
    }

    /**
     * Builds the name of the web service from the name and version numbers provided
     * @param prefix to use (ignored when not provided)
     * @param name of the web service
     * @param version of the web service
     * @return fully qualified web service name
     */
    public static String buildWebServiceName(String prefix, String name, String version) {
        // A null or empty prefix is omitted: "ITSMB:GetAttachment" with version "3.5" gives
        // "ITSMB:GetAttachment_3.5".
        if (prefix != null && ! prefix.isEmpty()) {
            return String.format("%s_%s_%s", prefix, name, version);
        }
        return String.format("%s_%s", name, version);
    }

    /**
     * Loads the script from a Java resource
     * @param fileName of the script in the resources/scripts folder
     * @return script to load
     * @throws Exception
     */
    private static String loadScript(String fileName) throws Exception {
        Scanner scn = null;

        try {
            // An absolute classpath path; if the resource is missing, getResource returns null and
            // openStream throws.
            URL resourceURL = ScriptedWebServices.class.getResource(String.format("/resources/scripts/%s", fileName));
            scn = new Scanner(resourceURL.openStream(), "UTF-8");
            // The "\\A" delimiter reads the whole stream as one token; an empty file makes next()
            // throw NoSuchElementException.
            String inputLine = scn.useDelimiter("\\A").next();
            return inputLine;
        } finally {
            if (scn != null) {
                // Closing the Scanner also closes the resource stream.
                scn.close();
            }
        }
    }

    /**
     * Given an application name, the method returns the scope
     * @param server
     * @param appName
     * @return scope prefix of the application
     * @throws Exception
     */
    public static String resolveScope(ServiceNowServer server, String appName) throws Exception {
        // Delegates to lookupScopePrefix, the same as ImportSetWebServices.resolveScope.
        return server.lookupScopePrefix(appName);
    }
}
