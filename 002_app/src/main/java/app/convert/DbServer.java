package app.convert;

import app.connection.Logger;
import app.field.FormField;
import app.model.ProcessResult;
import app.model.RecordEntry;
import expression.AssignmentExpression;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.List;

public abstract class DbServer extends BaseServer {

	
	protected Connection connection = null;
	
	protected DbServer(Logger log) {
		super(log);
	}
	
	public abstract String formatValue(Object value, AssignmentExpression.DataType2 dataType) throws Exception;
	
	public abstract Date toLocalTime(Date date) throws Exception;
	
	public abstract Date toUtcTime(Date date) throws Exception;
	
	public abstract void connect() throws Exception;

	public static final String SELECT_SORTED_QUERY = "SELECT %s FROM %s WHERE %s ORDER BY %s";
	public static final String SELECT_PAGED_QUERY =
			"SELECT * FROM "
			    + "(SELECT %s, row_number() OVER (ORDER BY ROWID) rn "
			    + "FROM %s WHERE %s) "
			+ "WHERE rn BETWEEN %d and %d ORDER BY rn";
	public static final String SELECT_FIRST_QUERY = "SELECT FIRST %s FROM %s WHERE %s";
	public static final String SELECT_ROWNUM_QUERY = "SELECT %s FROM %s WHERE ROWNUM<=2 AND %s";
	public static final String NULL_LITERAL = "NULL";
	
	@Override
	public boolean supportsTransactions() {
		return false;
	}

	@Override
	public boolean isSearchable(FormField field) {
		return true;
	}

	@Override
	public boolean isUpdatable(FormField field) {
		return false;
	}

	@Override
	public boolean isAdmin() {
		return false;
	}

	@Override
	public Object lookupValue(String strID) {
		throw new UnsupportedOperationException("Database Server does not support Record ID's");
	}

	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public boolean isSynchronized() {
		return true;
	}

	@Override
	public boolean isTransactional() {
		return false;
	}
	
	@Override
	public ProcessResult.WriteState applyEntry(MigrateMethod migrateMethod, String form, RecordEntry entry, List<FormField> fields)
			throws ConnectionException {
		throw new UnsupportedOperationException("Updates and Inserts are not Supported.");
	}

	@Override
	public boolean isSameKey(String form, String ID) throws Exception {
		throw new UnsupportedOperationException("Delete is not supported");
	}

	/**
	 * execute the query using SQL methods
	 * @param qry query to execute
	 * @param params values of the query's ? parameters, in order
	 * @return result set of the executed query
	 * @throws Exception
	 */
	public ResultSet executeQuery(String qry, Object... params) throws Exception {
		PreparedStatement s;
		try {
			//ensure the dependent connection is open
			if (connection.isClosed()) {
				connect();
			}
	        s = connection.prepareStatement(qry);
			for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]);
			s.execute();
		} catch (SQLException ex) {
			throw new Exception(String.format("Failure while executing Query:\n%s\n%s", qry, ex.getMessage()), ex);
		}
		ResultSet r = s.getResultSet();
		return r;
	}

	/**
	 * close a result set of executeQuery and its statement
	 * @param resultSet result set to close
	 * @throws SQLException
	 */
	public static void closeQuery(ResultSet resultSet) throws SQLException {
		java.sql.Statement statement = resultSet.getStatement();
		resultSet.close();
		statement.close();
	}
	
	public static class VariableMarker {
		public final String variableMarker;
		public final String table;
		public final String fieldName;
		public final AssignmentExpression.DataType2 targetDataType;
		public final String defaultOperator;
		public final String nullOperator;
		
		/**
		 *
		 * @param table     table to which variable relates, null if NULL or literal
		 * @param fieldName field to  which variable relates, null if NULL or literal
		 * @param variableMarker   marker text to be replaced in the query
		 * @param defaltOperator   operator placed before a substituted value
		 * @param nullOperator     replacement used when the value is empty
		 * @param targetDataType   data type to which to format value when substituting
		 */
		public VariableMarker(String table, String fieldName, String variableMarker, 
				String defaltOperator, String nullOperator, AssignmentExpression.DataType2 targetDataType) {
			this.defaultOperator = defaltOperator;
			this.nullOperator = nullOperator;
			this.variableMarker = variableMarker;
			this.targetDataType = targetDataType;
			this.table = table;
			this.fieldName = fieldName;
		}
	}
	
	public String getSqlTypeName(int baseType) {
		switch (baseType) {
			case Types.VARCHAR : return "VARCHAR";
			case Types.INTEGER : return "INTEGER";
			case Types.NUMERIC : return "NUMERIC";
			case Types.DATE :    return "DATE";
			case Types.CHAR : return "CHAR";
			case Types.NVARCHAR : return "NVARCHAR";
			case Types.NCHAR : return "NCHAR";
			case Types.CLOB : return "CLOB";
			case Types.BLOB : return "BLOB";
			case Types.TIMESTAMP : return "TIMESTAMP";
			case Types.NCLOB : return "NCLOB";
			case Types.ROWID : return "ROWID";
		}
		
		return null;
	}
	
	/**
	 * utility for use by specific database providers
	 * @param fields        collection of fields to be formatted
	 * @param includeRowID  provide for prepending the database identifier used by Oracle
	 * @return comma separated list of quoted field names
	 */
	public  static String buildSelectFieldList(List<String> fields, boolean includeRowID) {
		StringBuilder strFields = new StringBuilder(fields.size() * 50);
		if (includeRowID) {
			strFields.append("rowid, ");
		}
		for (String fieldName : fields) {
			strFields.append("\"").append(fieldName).append("\", ");
		}
		if (strFields.length() > 0) {
			return strFields.substring( 0, strFields.length() - 2);
		}
		return NULL_LITERAL;
	}

}
