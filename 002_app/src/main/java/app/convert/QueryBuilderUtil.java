package app.convert;

import app.connection.Logger;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.DataMappingDefinition;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import expression.AssignmentExpression.DataType2;
import expression.Expression.ExpressionScope;
import expression.Expression.ExpressionType;
import expression.Query;
import expression.VariableException;

import java.util.Map;

public class QueryBuilderUtil {

	/**
	 * replace variable marker with properly formated value
	 */
	
	public static void replaceVariable(DbServer.VariableMarker varMarker, String val, StringBuilder queryBuilder) {
		// Only the first occurrence of the marker is replaced. If the marker is absent, the query
		// is left unchanged.
		int varPos = queryBuilder.indexOf(varMarker.variableMarker);
		if (varPos >= 0) {
			// Null, empty, "{NULL}" and "NULL" all count as no value. nullOperator takes
			// precedence; otherwise the result is defaultOperator plus NULL, or NULL alone.
			if (val == null || val.isEmpty() || val.equals("{NULL}") || val.equals("NULL")) {
				if (varMarker.nullOperator != null) {
					queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), varMarker.nullOperator);
				}
				else if (varMarker.defaultOperator == null) {
					queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), DbServer.NULL_LITERAL);
				}
				else {
					queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), varMarker.defaultOperator + DbServer.NULL_LITERAL);
				}
			}
			else {
				// For example, a STRING value it's with defaultOperator "=" becomes ='it''s'.
				val = formatValue(val, varMarker.targetDataType);
				if (varMarker.defaultOperator == null) {
					queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), val);
				}
				else {
					queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), varMarker.defaultOperator + val);
				}
			}
		}
	}
	
	static String formatValue(String val, DataType2 dType) {
		// A null value or NULL type gives the unquoted NULL literal. Every other result has its
		// single quotes doubled.
		if (val == null || dType == DataType2.NULL) {
			return DbServer.NULL_LITERAL;
		}
		switch (dType) {
			case TIMESTAMP:
				return String.format("TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS')", val.replace("'", "''"));
			case DATE:
				// Dates also use TO_TIMESTAMP, but with a date-only mask.
				return String.format("TO_TIMESTAMP('%s','YYYY-MM-DD')", val.replace("'", "''"));
			case STRING:
				return String.format("'%s'", val.replace("'", "''"));
			default:
				// Values that parse as a number pass through trimmed and unquoted. For example, "
				// 42 " gives 42 and "1e3" gives 1e3.
				if (isNumericLiteral(val)) {
					return val.trim();
				}
				return String.format("'%s'", val.replace("'", "''"));
		}
	}

	private static boolean isNumericLiteral(String val) {
		try {
			// BigDecimal accepts signs, decimals and exponents, and throws NumberFormatException
			// for anything else.
			new java.math.BigDecimal(val.trim());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}


	/**
	 * Build server query for lookup source or target fields
	 * @param sourceCache
	 * 				source to use if found scope of the lookup is Source
	 * @param targetCache
	 * 				source to use if found scope of the lookup is Target
	 * @param searchFormName
	 * 				form to use as the base for simpler lookup  
	 * @param dmd
	 * 				field mapping object for more complex lookup
	 * @param isTargetQuery
	 * 				used to disambiguate query or filter expression that may apply to either
	 * 				specified source or target lookup.
	 * 				Is TRUE if lookup is for a  Target data source expression, FALSE for Source
	 * @param strQual
	 * 				query string in default source format 
	 * @return a "filter" or "qualification" object
	 * @throws Exception
	 */
	public static BaseServer.QualificationResult buildLookupQueryForDmd(FormCache sourceCache, FormCache targetCache, String searchFormName, DataMappingDefinition dmd, 
			boolean isTargetQuery, String strQual) throws Exception {

		Query qual = new Query(isTargetQuery ? ExpressionType.TARGET_LOOKUP : ExpressionType.SOURCE_LOOKUP, strQual);
		FormCache fieldCache;

		// The lookup side picks the server that builds the filter. The expression scope, checked
		// next, picks where operand values are resolved.
		if (isTargetQuery) {
			//determine value resolution type
			fieldCache = targetCache;
		}
		else {
			fieldCache = sourceCache;
		}

		//resolve operand field variables based on the scope of the expression
		FormCache currentValueCache;
		if (qual.getScope() == ExpressionScope.TARGET) {
			currentValueCache = targetCache;
		}
		else {
			currentValueCache = sourceCache;
		}
		Map<String, FormField> currentFieldMap;
		String currentFormName;
		// Target queries not scoped to the source use only the mapped target fields. All other
		// cases use every source field.
		if (isTargetQuery && qual.getScope() != ExpressionScope.SOURCE) {
			//form to extract field types is based on scope of expression
			currentFieldMap = dmd.getTargetFormObject().getFieldsByName(dmd.getFieldMappings().getTargetFieldNames());
			currentFormName = dmd.getTargetFormObject().getName();
		}
		else {
			//form to extract field types is based on scope of expression
			currentFieldMap = dmd.getSourceFormObject().getAllFields();
			currentFormName = dmd.getSourceFormObject().getName();
		}
		VariableList vList = currentValueCache.getServer().resolveVariables(currentFieldMap, qual);
		Map<String, VariableList.Variable> tempVariables = dmd.getVariableMap();
		// Variables defined on the mapping are added to those resolved from the expression.
		vList.addVariables(tempVariables.values());
		Map<String, VariableProperty> variableValues = vList.getPropertyMap();	

		applyVariables(variableValues, qual);
	
		// Only server kind 2 can build a lookup; any other kind throws.
		if (fieldCache.getServer().getServerKind() == 2) {
			BaseServer.QualificationResult serverQualObject = FilterQueryBuilder.buildFilterExpression(
					fieldCache, currentValueCache, searchFormName, currentFormName, 
					currentFieldMap, tempVariables, qual);
			if (fieldCache.getLogger().isDetailEnabled()) {
				// The raw query text is logged here, not the built qualifier.
				fieldCache.getLogger().logFormat(Logger.Level.DETAIL, "Create DB Lookup Query: %s", strQual);
			}
			return serverQualObject;
		}
		else {
			throw new Exception("DB type not supported");
		}

	}

	/**
	 * Build server query for outbound lookup source fields 
	 * @param sourceCache
	 * 				source to use if found scope of the lookup is Source
	 * @param targetCache
	 * 				source to use if found scope of the lookup is Target
	 * @param searchFormName
	 * 				form to use as the base for simpler lookup  
	 * @param isTargetQuery
	 * 				used to disambiguate query or filter expression that may apply to either
	 * 				specified source or target lookup.
	 * 				Is TRUE if lookup is for a  Target data source expression, FALSE for Source
	 * @param strQual
	 * 				query string in default source format 
	 * @return a "filter" or "qualification" object
	 * @throws Exception
	 */
	public static BaseServer.QualificationResult buildLookupQuery(FormCache sourceCache, FormCache targetCache, 
			String searchFormName, boolean isTargetQuery, String strQual) throws Exception {

		Query qual = new Query(isTargetQuery ? ExpressionType.TARGET_LOOKUP : ExpressionType.SOURCE_LOOKUP, strQual);
		FormCache fieldCache;

		if (isTargetQuery) {
			fieldCache = targetCache;
		}
		else {
			fieldCache = sourceCache;
		}
		FormCache currentValueCache;
		if (qual.getScope() == ExpressionScope.TARGET) {
			currentValueCache = targetCache;
		}
		else {
			currentValueCache = sourceCache;
		}
		// The form is looked up by name in the cache chosen by scope, not by lookup side.
		Map<String, FormField> currentFieldMap = currentValueCache.getForm(searchFormName).getAllFields();
		String currentFormName = searchFormName;

		VariableList vList = currentValueCache.getServer().resolveVariables(currentFieldMap, qual);
		Map<String, VariableProperty> variableValues = vList.getPropertyMap();	

		// Unlike buildLookupQueryForDmd, a VariableException here propagates unwrapped.
		qual.bindVars(variableValues);

		if (fieldCache.getServer().getServerKind() == 2) {
			BaseServer.QualificationResult serverQualObject = FilterQueryBuilder.buildFilterExpression(
					fieldCache, currentValueCache, searchFormName, currentFormName, 
					currentFieldMap, null, qual);
			if (fieldCache.getLogger().isDetailEnabled()) {
				fieldCache.getLogger().logFormat(Logger.Level.DETAIL, "Create DB Lookup Query: %s", serverQualObject.serverQualifier.toString());
			}
			return serverQualObject;
		}
		else {
			throw new Exception("DB type not supported");
		}

	}


	
	private static void applyVariables(Map<String, VariableProperty> variableValues, Query qual) throws Exception {
		try {
			 qual.bindVars(variableValues);
		} catch (VariableException ex) {
			// For lookup queries, an unbound variable becomes an error naming it. Other query
			// types ignore it.
			switch (qual.getType()) {
				case TARGET_LOOKUP:
				case SOURCE_LOOKUP:
					throw new Exception(String.format("Variable %s does not exist or has not been mapped.", 
							ex.variable.getName()));
				default:
			}
		}		
	}
	

	/**
	 * replace variable markers with property values in resolved query
	 */
	protected static String resolveQuery(BaseServer.QualificationResult qual, Map<String, VariableProperty> varValues) throws Exception {
		// serverQualifier must be a String here, or the cast fails.
		String svrQual = (String) qual.serverQualifier;
		StringBuilder queryBuilder = new StringBuilder(svrQual);
		for (BaseServer.FieldValue qs : qual.valueMap.keySet()) {
			// Entries whose value is not a VariableMarker are skipped. Each marker is looked up by
			// the variable name held in valueMap.
			if (qs.value instanceof DbServer.VariableMarker) {
				DbServer.VariableMarker varMarker = (DbServer.VariableMarker)qs.value;
				VariableProperty val = varValues.get(qual.valueMap.get(qs));
				if (val == null) {
					throw new Exception(String.format("Identifier #%s# is not recognised.", qual.valueMap.get(qs)));
				}
				else if (!isTypeCompatible(val.typeProperty().getValue(), varMarker.targetDataType)
						&& varMarker.targetDataType != DataType2.NULL) {
					throw new Exception(String.format("Variable #%s# is expected to be of type %s", 
							qual.valueMap.get(qs), varMarker.targetDataType.name()));
				}
				replaceVariable(varMarker, val.getValue(), queryBuilder);
			}
		}
		return queryBuilder.toString();
	}
	
	/**
	 * ensure that compatible types are matched between variables
	 */
	protected static boolean isTypeCompatible(DataType2 sourceDataType, DataType2 targetDataType) {
		// Integer and decimal are accepted in either direction. Any type is accepted into STRING.
		// DATE is accepted into TIMESTAMP but not the reverse.
		if (sourceDataType == targetDataType) {
			return true;
		}
		if (sourceDataType == DataType2.NULL) { 
			// a variable that has no value will always be compatible with destination
			return true;
		}
		if (targetDataType == DataType2.STRING) {
			return true;
		}
		//target accepts decimal or integer and source is of same type
		//or one subtype of the other
		if ((targetDataType == DataType2.DECIMAL)
				&& (sourceDataType == DataType2.INTEGER)) {
			return true;
		}
		if ((targetDataType == DataType2.INTEGER)
				&& (sourceDataType == DataType2.DECIMAL)) {
			return true;
		}
		//Dates with no time will always be compatible with timestamps
		if ((targetDataType == DataType2.TIMESTAMP)
				&& (sourceDataType == DataType2.DATE)) {
			return true;
		}
		return false;
	}

	
}
