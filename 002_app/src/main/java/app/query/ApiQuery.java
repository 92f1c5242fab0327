/*
 * Runs a repeated lookup against a `RemedyServer` through the `com.bmc.arsys.api` qualifier types.
 * The constructor resolves each retrieve field to its numeric ID and data type from the shared
 * cache. It also builds, once, a qualifier tree with one relational operation per query field,
 * each comparing that field's ID to a placeholder `Value`. `execute` writes the caller's values
 * into those placeholders in place, runs `queryEntries`, and wraps the returned entry as a
 * `RecordEntry`. Every call overwrites the operands left by the previous one.
 */
package app.query;

import com.bmc.arsys.api.ArithmeticOrRelationalOperand;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.RelationalOperationInfo;
import com.bmc.arsys.api.Value;

import app.convert.BaseServer;
import app.convert.RemedyServer;

import app.field.FormField;

import app.model.FieldValue;
import app.model.RecordEntry;

import java.util.List;

public class ApiQuery extends AdHocQuery {
    
    /**
     * Parallels `retrieveFields`; a field the cache does not know keeps ID 0 and data type 0.
     */
    private final int[] fieldIds;
    private final int[] dataTypes;
    private final List<String> retrieveFields;
    private final RemedyServer server;
    private final OutputInteger countOutput;
    
    private QualifierInfo qualifier;
    /**
     * Holds the operations that sit inside `qualifier`, so setting an operand here changes the
     * query it runs.
     */
    private RelationalOperationInfo[] operations;
    
    ApiQuery(RemedyServer server, String form, List<String> retrieveFields, List<String> queryFields) throws Exception {
        super(server, form);
        this.server = server;
        this.fieldIds = new int[retrieveFields.size()];
        this.dataTypes = new int[retrieveFields.size()];
        this.retrieveFields = retrieveFields;
        this.countOutput = new OutputInteger();
        for( int i=0; i<retrieveFields.size(); i++ ) {
            FormField fld = server.getSharedCache().getField(form, retrieveFields.get(i));
            if( fld != null ) {
                fieldIds[i] = Integer.parseInt(fld.getId());
                dataTypes[i] = fld.getDataType();
            }
        }
        // Must be sized before `buildQualifier` fills it.
        this.operations = new RelationalOperationInfo[queryFields.size()];
        buildQualifier(queryFields);
    }
    
    
    /**
     * Each new node wraps the tree built so far. For fields A, B and C, the result is C combined
     * with (B combined with A).
     */
    private void buildQualifier(List<String> queryFields) throws Exception {
        for( int i=0; i<queryFields.size(); i++ ) {
            // Each query field is looked up in the shared cache and its ID parsed as an int.
            FormField fld = server.getSharedCache().getField(form, queryFields.get(i));
            QualifierInfo newQI = new QualifierInfo(new RelationalOperationInfo(1,
                    new ArithmeticOrRelationalOperand(Integer.parseInt(fld.getId())),
                    new ArithmeticOrRelationalOperand(new Value()))
            );
            operations[i] = newQI.getRelationalOperationInfo();
            if( qualifier == null ) {
                qualifier = newQI;
            } else {
                qualifier = new QualifierInfo(1, newQI, qualifier);
            }
        }
    }
    
    
    @Override
    public BaseServer.MatchResult execute(FieldValue[] values) throws Exception {
        // `values` must follow `queryFields` order and be no longer than it, and each value must
        // already be an AR `Value`.
        for( int i=0; i<values.length; i++ ) {
            operations[i].getRightOperand().setValue((Value)values[i].value);
        }
        
        RemedyServer.MatchResult rst = server.queryEntries(form, qualifier, fieldIds, 1);
        
        // With no match, the result has count 0 and no record.
        if( rst.matchEntry != null ) {
            FieldValue[] rstValues = new FieldValue[fieldIds.length];
            for( int i=0; i<fieldIds.length; i++ ) {
                // Each value is read from the entry by field ID and paired with the cached data
                // type.
                rstValues[i] = new FieldValue(rst.matchEntry.get(fieldIds[i]), dataTypes[i]);
            }
            return server.new MatchResult(rst.matchCount, new RecordEntry(retrieveFields, rstValues, rst.matchEntry.getEntryId()));
        } else {
            return server.new MatchResult(0, null);
        }
    }
    
}
