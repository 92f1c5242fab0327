/*
 * Resolves a batch of source records against a ServiceNow table. Each record's values become one
 * query string, all queries go out in one getRecords call, and one result per query is kept for
 * later field reads. The constructor picks the queried server and the display-lookup server from
 * the qualification, compiles XPath expressions for each retrieved field, and builds
 * DisplayValueLookup helpers for qualifiers that compare a reference's display value instead of
 * its id. retrieveBatch must run before readValue or readStringValue for the same rows, and
 * display values load lazily on the first retrieveBatch after entries change. After a batch call
 * fails, the object stays in per-query mode; concatenate switches to bulk mode, where every match
 * is kept for CSV joining.
 */
package app.lookup2;

import app.mapping.LookupQuery;

import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.convert.DataTransformer;
import app.convert.ServerTimeoutException;
import app.convert.ServiceNowServer;
import app.convert.SnowQualBuilder;

import app.connection.Logger;

import app.field.FormField;

import app.model.FieldValue;
import app.model.RecordEntry;

import app.migration.error.AbortException;
import app.migration.error.DuplicateIdException;
import app.migration.error.SetupException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BatchReferenceLookup extends QueryLookup {
    private final String requestTemplate;
    private final ServiceNowServer serverConnection; //Source or Target Server depending on qualifier
    private final BaseServer lookupServer; //Server used for display value lookups
    private final List<Integer> fieldFlags;
    private final List<String> fieldNames;
    /**
     * One LookupResult per query of the latest batch, indexed by position within the batch (row
     * minus start), not by row number.
     */
    private LookupResult[] results = null;
    private final XPathExpression recordsResponseExpr, countExpr, firstEntryExpr;
    private XPathExpression entriesExpr;
    private final XPathExpression[] fieldExprs;
    private final XPathExpression valueExpr;
    private final Map<String, DisplayValueLookup> displayLookups = new HashMap<>();
    private final boolean hasDisplayLookups;
    /**
     * Once batchFailed is set, nothing here clears it, so every later retrieveBatch sends one
     * request per query.
     */
    private boolean batchFailed = false, initialised = false, bulkMode = false;
    /**
     * Passed to getRecords as the per-query record limit; two records are enough to tell a unique
     * match from a duplicate, and concatenate raises it to 100.
     */
    private int batchLimit = 2;  //Normally only interested in if 1 or >1 ref found so don't need to find all matches

    //pass Field List and Qualifier
    protected BatchReferenceLookup(BaseServer sourceServer, BaseServer targetServer, DataTransformer s2tTransformer,
                                   String form, BaseServer.QualificationResult qualTemplate,
                                   LinkedHashMap<String, FormField> retrieveFields, int batchSize) throws Exception {

        super(targetServer, sourceServer, s2tTransformer, form, qualTemplate, retrieveFields, batchSize);
        // The queried server follows the target/source flag of the qualification, while
        // lookupServer below follows its scope flag, so the two can differ.
        serverConnection = qualTemplate.qualification.isTargetLookup() ?
                (ServiceNowServer) targetServer : (ServiceNowServer) sourceServer;
        lookupServer = qualTemplate.qualification.isSourceScope() ? sourceServer : targetServer;
        String idField = serverConnection.getSharedCache().getKeyFieldName(form);
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        recordsResponseExpr = xpath.compile("//getRecordsResponse");
        countExpr = xpath.compile("count(getRecordsResult)");
        firstEntryExpr = xpath.compile("getRecordsResult[1]");
        entriesExpr = xpath.compile("getRecordsResult");
        valueExpr = xpath.compile(String.format("%s/text()", serverConnection.getSharedCache().getKeyFieldName(form)));
        // Capacity leaves room for the key field that may be appended below.
        fieldFlags = new ArrayList<>(retrieveFields.size() + 1);
        fieldNames = new ArrayList<>(retrieveFields.size() + 1);
        // Sized to retrieveFields only, so an appended key field has no entry here; its value is
        // read through valueExpr instead.
        fieldExprs = new XPathExpression[retrieveFields.size()];
        int index = 0;
        for (FormField fld : retrieveFields.values()) {
            fieldFlags.add(fld.getDataType());
            fieldNames.add(fld.getName());
            fieldExprs[index++] = xpath.compile(String.format("%s/text()", fld.getName()));
        }
        // The key field is always requested, with type flag 1, so responses carry the value that
        // valueExpr and readStringValue read.
        if (retrieveFields.get(idField) == null) {
            fieldNames.add(idField);
            fieldFlags.add(1);
        }
        // Built once and reused by every getRecords call, including the single-query fallback.
        requestTemplate = serverConnection.buildFieldList(form, fieldNames);
        // At most one DisplayValueLookup per reference field, shared by all qualifiers naming that
        // field, and only when the lookup server is a ServiceNowServer.
        for (BaseServer.FieldValue qs : qualTemplate.valueMap.keySet()) {
            ServiceNowServer.FieldQualifier svm = (ServiceNowServer.FieldQualifier) qs.value;
            if (lookupServer instanceof ServiceNowServer && svm.isDisplayLookup() && !displayLookups.containsKey(svm.referenceField)) {
                try {
                    DisplayValueLookup dvl = new DisplayValueLookup((ServiceNowServer) lookupServer, svm.referenceForm, svm.referenceField);
                    displayLookups.put(svm.referenceField, dvl);
                } catch (Exception ex) {
                    // Clearing the flag makes buildQuery take the plain readValue path for this
                    // qualifier instead of the display lookup.
                    svm.setDisplayLookup(false);
                    logger.logMessage(String.format("Initialisation of display Lookup failed. Sys ID will be used instead. [%s]\n%s",
                            svm.referenceField, ex.getMessage()), Logger.Level.WARNING);
                }

            }
        }
        // Fixed at construction so buildQuery can skip the map for qualifiers without display
        // lookups.
        hasDisplayLookups = displayLookups.size() > 0;
    }

    @Override
    public int retrieveBatch(int start) throws Exception {
        // Display values for all current entries are fetched before any query needs them.
        if (!initialised)
            initDisplayLookups();
        if (entries == null)
            throw new Exception("Server Lookup not yet initialised");
        if (logger.isDetailEnabled())
            logger.logFormat(Logger.Level.DETAIL, "Lookup Batch Retrieve-Start");
        String[] quals = new String[batchSize];
        String[] errors = new String[batchSize];
        for (int i = start; i < entries.length && i - start < batchSize; i++) {
            try {
                // tempValues is optional; when absent, a null temp record is passed to buildQuery.
                quals[i - start] = buildQuery(entries[i], tempValues == null ? null : tempValues[i]);
                if (logger.isDetailEnabled())
                    logger.logFormat(Logger.Level.DETAIL, "[src=%s] SNow Qual: %s", entries[i].getLabel(), quals[i - start]);
                errors[i - start] = null;
            } catch (Exception ex) {
                // A placeholder query keeps positions aligned with errors; the response for that
                // slot is replaced by the stored error in parseResponse or the fallback loop.
                quals[i - start] = "sys_id=";
                errors[i - start] = String.format("Failed to obtain query [src id=%s]\n%s",
                        entries[i].getLabel(), ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
                logger.logError(errors[i - start], ex);
            }

        }
        if (!batchFailed) {
            try {
                SOAPMessage msg = serverConnection.getRecords(formName, quals, requestTemplate, batchLimit);
                results = parseResponse(msg.getSOAPBody(), errors);
            } catch (ServerTimeoutException timeout) {
                logger.logFormat(Logger.Level.WARNING, "SNow Batch Lookup Timeout. Retrying individually. " +
                        "Subsequent results will also all be retrieved individually\n%s", timeout.getMessage());
                // Results are reset to an empty array so the loop below fills each slot with its
                // own request within this same call.
                results = new LookupResult[batchSize];
                batchFailed = true;
            } catch (ConnectionException connEx) {
                throw connEx;
            } catch (Exception ex) {
                logger.logFormat(Logger.Level.WARNING, "SNow Batch Lookup Error. Retrying individually.\n%s",
                        ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
                results = new LookupResult[batchSize];
                batchFailed = true;
            }
        }
        if (batchFailed) {
            for (int i = start; i < entries.length && i - start < batchSize; i++) {
                try {
                    // Rows whose query could not be built get an error result (matchCount -1)
                    // without a server call.
                    if (errors[i - start] == null)
                        results[i - start] = querySingle(quals[i - start]);
                    else
                        results[i - start] = new LookupResult(errors[i - start]);
                } catch (ConnectionException connEx) {
                    throw connEx;
                } catch (Exception ex) {
                    results[i - start] = new LookupResult(String.format("[srs=%s qual=%s] SNow Lookup Error. \n%s",
                            entries[i].getLabel(), quals[i - start], ex.getMessage()));
                    logger.logError(results[i - start].error, ex);
                }
            }
        }
        if (logger.isDetailEnabled())
            logger.logFormat(Logger.Level.DETAIL, "Lookup Batch Retrieve-End");
        // In batch mode this is the number of getRecordsResponse elements; in fallback mode it is
        // batchSize.
        return results.length;
    }

    @Override
    public void setEntries(RecordEntry[] entries) throws Exception {
        super.setEntries(entries);
        // New entries make cached display values stale, so the next retrieveBatch reloads them.
        initialised = false;
    }

    @Override
    public void setSourceAndTargetEntries(RecordEntry[] currentEntryValues, RecordEntry[] temporaryValues) throws Exception {
        super.setSourceAndTargetEntries(currentEntryValues, temporaryValues);
        initialised = false;
    }

    /**
     * Maps a batch position to its first matching record: a null slot or no match raises
     * AbortException, an error result raises SetupException with its message, and more than one
     * match raises DuplicateIdException unless the multi-match option is accepted. Example:
     * matchCount 2 with a non-accepting option throws DuplicateIdException.
     */
    private Node getResultNode(int rIndex, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException {
        if (results[rIndex] == null)
            throw new AbortException();
        if (rIndex > results.length)
            throw new AbortException();
        switch (results[rIndex].matchCount) {
            case -1:
                throw new SetupException(results[rIndex].error);
            case 0:
                throw new AbortException();
            default:
                if (results[rIndex].matchCount > 1 && !this.acceptsMultiMatch(multiMatchOption))
                    throw new DuplicateIdException();
        }
        return results[rIndex].entry;
    }

    /**
     * Same checks as getResultNode without the duplicate rule, returning the whole match list,
     * which is only set for results parsed in bulk mode.
     */
    private NodeList getResultNodes(int rIndex) throws AbortException, SetupException {
        if (results[rIndex] == null)
            throw new AbortException();
        if (rIndex > results.length)
            throw new AbortException();
        switch (results[rIndex].matchCount) {
            case -1:
                throw new SetupException(results[rIndex].error);
            case 0:
                throw new AbortException();
            default:
                return results[rIndex].entries;
        }
    }

    @Override
    public FieldValue readValue(int rIndex, String fieldName, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException {
        // CSV joining needs every match, which is only kept in bulk mode; otherwise a single match
        // is read.
        if (bulkMode && multiMatchOption == LookupQuery.MultiMatchAction.Concatenate_CSV)
            return readMultiFieldValue(rIndex, fieldName);
        else
            return readFieldValue(rIndex, fieldName, multiMatchOption);
    }

    /**
     * A null fieldName reads the key field through valueExpr with type flag 1. Otherwise
     * fieldNames and fieldExprs share indexes because both are filled in the same loop over
     * retrieveFields. XPath failures yield the server's null value with type 0.
     */
    private FieldValue readFieldValue(int rIndex, String fieldName, LookupQuery.MultiMatchAction multiMatchOption) throws AbortException, DuplicateIdException, SetupException {
        Node node = getResultNode(rIndex, multiMatchOption);
        try {
            if (fieldName != null) {
                int fieldIndex = fieldNames.indexOf(fieldName);
                Object val = fieldExprs[fieldIndex].evaluate(node, XPathConstants.STRING);
                // Values the server treats as null are replaced by its own null representation.
                if (serverConnection.isNullValue(val))
                    val = serverConnection.createNullValue();
                return new FieldValue(val, fieldFlags.get(fieldIndex));
            } else
                return new FieldValue((String) valueExpr.evaluate(node, XPathConstants.STRING), 1);
        } catch (XPathExpressionException ex) {
            return new FieldValue(serverConnection.createNullValue(), 0);
        }
    }

    /**
     * Wraps each match's field text in double quotes, doubles any embedded quotes and joins them
     * with commas. Example: matches a and b"c give "a","b""c".
     */
    private FieldValue readMultiFieldValue(int rIndex, String fieldName) throws AbortException, SetupException {
        NodeList nl = getResultNodes(rIndex);
        try {
            if (fieldName != null) {
                int fieldIndex = fieldNames.indexOf(fieldName);
                StringBuilder joined = new StringBuilder(1000);
                for (int i = 0; i < results[rIndex].entries.getLength(); i++) {
                    Object val = fieldExprs[fieldIndex].evaluate(nl.item(i), XPathConstants.STRING);
                    joined.append("\"");
                    if (((String) val).contains("\""))
                        joined.append(((String) val).replace("\"", "\"\""));
                    else
                        joined.append(val);
                    joined.append("\",");
                }
                // Removes the trailing comma left by the last element.
                if (joined.length() > 0)
                    joined.delete(joined.length() - 1, joined.length());
                return new FieldValue(joined.toString(), 1);
            } else
                return new FieldValue("", 1);
        } catch (XPathExpressionException ex) {
            return new FieldValue(serverConnection.createNullValue(), 0);
        }
    }

    /**
     * Returns the key field text of the first match, or null if the XPath cannot be evaluated.
     */
    @Override
    protected String readStringValue(int rIndex, LookupQuery.MultiMatchAction multiMatchOption)
            throws AbortException, DuplicateIdException, SetupException {
        Node node = getResultNode(rIndex, multiMatchOption);
        try {
            return (String) valueExpr.evaluate(node, XPathConstants.STRING);
        } catch (XPathExpressionException ex) {
            return null;
        }
    }

    /**
     * Starts from the server qualifier template and, for each variable, reads its value,
     * transforms it, converts it to a display value or the server's representation, then splices
     * it in with SnowQualBuilder.
     */
    private String buildQuery(RecordEntry currentEntryValues, RecordEntry tempVarValues) throws Exception {
        try {
            StringBuilder qualBuilder = new StringBuilder((String) qualTemplate.serverQualifier);
            for (BaseServer.FieldValue qualComponent : qualTemplate.valueMap.keySet()) {
                String id = qualTemplate.valueMap.get(qualComponent);
                ServiceNowServer.FieldQualifier marker = (ServiceNowServer.FieldQualifier) qualComponent.value;
                String strValue = null;
                // Temp variables come from the temporary record through targetTransform; all
                // others come from the current record through sourceTransform.
                if (qualComponent.tempVar) {
                    FieldValue val = tempVarValues.getValue(id);
                    strValue = (String) transformValue(val, marker.dataType, targetTransform);
                } else {
                    FieldValue val = currentEntryValues.getValue(id);
                    strValue = (String) transformValue(val, marker.dataType, sourceTransform);
                }
                // Display lookups replace the id with the referenced record's display value;
                // otherwise only variables outside temp scope are converted by the server's
                // readValue.
                if (hasDisplayLookups && marker.isDisplayLookup()) {
                    DisplayValueLookup dvl = displayLookups.get(marker.referenceField);
                    strValue = dvl.getDisplayValue(strValue);
                }
                else if (!marker.variable.isTempScope()) {
                    strValue = serverConnection.readValue(strValue, marker.dataType);
                }
                SnowQualBuilder.substituteVariable(marker, serverConnection.getSharedCache(), strValue, qualBuilder);
            }
            return qualBuilder.toString();
        } catch (Exception ex) {
            //add query information to exception for logging
            throw new Exception(String.format("[qry template=%s] %s", qualTemplate.serverQualifier,
                    ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), ex);
        }
    }

    //returns one result per query in the response
    private LookupResult[] parseResponse(Node nList, String[] errors) throws Exception {
        NodeList recordResponseList = null;
        try {
            // One getRecordsResponse element per query, matched to queries and to errors by
            // position.
            recordResponseList = (NodeList) recordsResponseExpr.evaluate(nList, XPathConstants.NODESET);
            LookupResult[] results = new LookupResult[recordResponseList.getLength()];
            for (int i = 0; i < recordResponseList.getLength(); i++) {
                if (errors[i] != null)
                    results[i] = new LookupResult(errors[i]);
                else {
                    Node node = recordResponseList.item(i);
                    // Number of records returned for this query, used as matchCount outside bulk
                    // mode.
                    Double entryCount = (Double) countExpr.evaluate(node, XPathConstants.NUMBER);
                    if (bulkMode)
                        results[i] = new LookupResult((NodeList) entriesExpr.evaluate(node, XPathConstants.NODESET));
                    else {
                        // First record, or null when none matched, which pairs with a count of 0.
                        Node firstEntry = (Node) firstEntryExpr.evaluate(node, XPathConstants.NODE);
                        results[i] = new LookupResult(entryCount.intValue(), firstEntry);
                    }
                }
            }
            return results;
        } catch (XPathExpressionException ex) {
            throw new Exception("X Path Expression could not be evaluated", ex);
        }
    }

    /**
     * Sends one query through the same request and parsing path as a batch and returns its only
     * result; other exceptions reach the per-row handler in retrieveBatch.
     */
    private LookupResult querySingle(String qualString) throws Exception {
        String[] quals = new String[]{qualString};
        String[] errors = new String[]{null};
        try {
            SOAPMessage msg = serverConnection.getRecords(formName, quals, requestTemplate, batchLimit);
            LookupResult[] singleEntryResult = parseResponse(msg.getSOAPBody(), errors);
            return singleEntryResult[0];
        } catch (ConnectionException connEx) {
            throw connEx;
        }
    }

    @Override
    public void concatenate() {
        // Keeps all matches per query as node lists and allows up to 100 records each, so
        // readValue can join them.
        bulkMode = true;
        batchLimit = 100;
    }

    @Override
    public boolean isPrefetched() {
        return bulkMode;
    }

    @Override
    public void reset() {
        // Drops the last batch's results and the display-value caches.
        super.reset();
        results = null;
        for (DisplayValueLookup dvl : displayLookups.values())
            dvl.reset();
        displayLookups.clear();
    }

    @Override
    public int getBatchSize() {
        // Tells callers to request one row at a time once batch requests have failed.
        return batchFailed ? 1 : batchSize;
    }

    /**
     * Loads each helper's ids from the current entries and marks them loaded until entries are
     * replaced.
     */
    private void initDisplayLookups() {
        for (DisplayValueLookup lookup : displayLookups.values())
            lookup.loadDisplayValues(entries);
        initialised = true;
    }


    /**
     * Holds one query's outcome in one of three forms: first match with count, the full match list
     * in bulk mode, or an error marked by matchCount -1, which getResultNode turns into
     * SetupException.
     */
    public static class LookupResult {
        public final int matchCount;
        public final Node entry;
        public final NodeList entries;
        public final String error;

        public LookupResult(int matchCount, Node snowEntry) {
            this.matchCount = matchCount;
            entry = snowEntry;
            error = null;
            entries = null;
        }

        public LookupResult(NodeList snowEntryList) {
            matchCount = snowEntryList.getLength();
            entries = snowEntryList;
            error = null;
            // The first match is also kept so single-value reads work in bulk mode.
            entry = snowEntryList.getLength() > 0 ? snowEntryList.item(0) : null;
        }

        public LookupResult(String error) {
            matchCount = -1;
            entry = null;
            this.error = error;
            entries = null;
        }
    }

}
