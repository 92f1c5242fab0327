/*
 * Parses one assignment expression into a single child node, then forwards evaluation, type
 * resolution, renaming and variable handling to that child. Each constructor sets a character
 * window (chars, offset, length) and calls parse, which trims, strips outer parentheses and picks
 * the child kind: arithmetic if a top-level operator exists, otherwise by the leading character,
 * numeric text, a known function name, or finally a keyword. resolveDataType must run before
 * getDataType, because it stores the type that getDataType returns. Static helpers map type names
 * to DataType2 and decide which conversions are allowed.
 */
package expression;

import app.mapping.VariableProperty;
import app.field.FormCache;
import app.model.RecordEntry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AssignmentExpression extends Expression implements Expression2 {

	public enum AssignmentType {
		FIELD, VALUE, KEYWORD, ARITH, FUNCTION, TEMP_VARIABLE
	};

	public enum DataType2 {
		NULL, INTEGER, STRING, DECIMAL, ENUM, TIMESTAMP, DATE, TIME, BOOLEAN, CURRENCY, SYSID, SYSID_LIST, CLOB
	};

	/**
	 * Decides whether a value of type from may be assigned to type to; a null on either side is
	 * accepted. The table is one-way: BOOLEAN to INTEGER is allowed but INTEGER to BOOLEAN is not.
	 * SYSID, SYSID_LIST and any type not listed as a source fall to the outer default and are
	 * rejected.
	 */
	public static boolean isCompatible(DataType2 from, DataType2 to) {
		if (to == null || from == null) {
			return true;
		}
		switch (from) {
		case STRING:
			switch (to) {
			case SYSID_LIST:
			case SYSID:
			case STRING:
			case BOOLEAN:
			case ENUM:
			case CURRENCY:
				return true;
			default:
				return false;
			}
		case NULL:
		case CLOB:
			// NULL and CLOB sources convert to every type except BOOLEAN.
			return to != DataType2.BOOLEAN;
		case INTEGER:
			switch (to) {
			case STRING:
			case INTEGER:
			case DECIMAL:
			case CURRENCY:
				return true;
			default:
				return false;
			}
		case DECIMAL:
			switch (to) {
			case STRING:
			case INTEGER:
			case CURRENCY:
			case DECIMAL:
				return true;
			default:
				return false;
			}
		case BOOLEAN:
			switch (to) {
			case STRING:
			case BOOLEAN:
			case INTEGER:
				return true;
			default:
				return false;
			}
		case TIMESTAMP:
			switch (to) {
			case STRING:
			case DATE:
			case TIMESTAMP:
			case TIME:
				return true;
			default:
				return false;
			}
		case TIME:
			switch (to) {
			case STRING:
			case TIMESTAMP:
			case TIME:
				return true;
			default:
				return false;
			}
		case DATE:
			switch (to) {
			case STRING:
			case DATE:
			case TIMESTAMP:
				return true;
			default:
				return false;
			}
		case ENUM:
			switch (to) {
			case STRING:
			case ENUM:
				return true;
			default:
				return false;
			}
		case CURRENCY:
			switch (to) {
			case CURRENCY:
			case DECIMAL:
			case INTEGER:
				return true;
			default:
				// Every target not listed above is accepted unless it is BOOLEAN, so CURRENCY
				// converts to everything but BOOLEAN.
				return to != DataType2.BOOLEAN;
			}
		default:
			return false;
		}
	}

	/**
	 * Set by parse; it decides which typed getter succeeds and which kind of node expression
	 * holds.
	 */
	private AssignmentType assignmentType;

	private Expression2 expression;
	
	/**
	 * Stays null until resolveDataType runs, and getDataType throws while it is null.
	 */
	private DataType2 dataType = null;
	
	public AssignmentExpression(String assignmentExpression) throws Exception {
		// A null input is parsed as an empty string.
		if (assignmentExpression == null) assignmentExpression = "";
		chars = assignmentExpression.toCharArray();
		offset = 0;
		length = assignmentExpression.length();
		expressionType = ExpressionType.ASSIGNMENT;
		parse();
	}

	protected AssignmentExpression(Expression parent) throws Exception {
		super(parent);
		expressionType = ExpressionType.ASSIGNMENT;
		// The child shares the parent's character array and current window, so the positions in
		// its error messages count from the start of the whole text.
		chars = parent.chars;
		length = parent.length;
		offset = parent.offset;
		expressionType = ExpressionType.ASSIGNMENT;
		parse();
	}

	@Override
	public void collectNames(Set<String> names) {
		expression.collectNames(names);
	}

	private void parse() throws Exception {
		trimWhitespace();
		stripOuterParens();
		// Operators are checked before the leading character, so text such as [a]+1 becomes ARITH
		// rather than FIELD.
		int opPos = findOperator();

		if (opPos >= 0) {
			assignmentType = AssignmentType.ARITH;
			expression = new ArithmeticExpression(this, opPos);
		} else if (isDelimiter(offset)) {
			if (chars[offset] == '\'') {
				assignmentType = AssignmentType.VALUE;
				expression = new Value3(this);
			} else if (chars[offset] == '[') {
				assignmentType = AssignmentType.FIELD;
				expression = new FieldReference(this);
			} else if (chars[offset] == '#') {
				// A hash starts a temporary variable only when the next character is the variable
				// marker; otherwise parsing fails.
				if (chars[offset + 1] == Variable.markerChar) {
					assignmentType = AssignmentType.TEMP_VARIABLE;
					expression = new Variable(this);
				} else {
					throw new Exception(String.format("Field, Temporary Varable, Value, Function or Keyword expected. [position %d]%n%s", offset + 1, errorContext(offset)));
				}
			}
		} else {
			if (isNumeric()) {
				assignmentType = AssignmentType.VALUE;
				expression = new Value3(this);
			} else {
				String function = matchFunctionName();
				if (function != null) {
					assignmentType = AssignmentType.FUNCTION;
					expression = AbstractFunction.createFunction(this, function);
				} else {
					// Keyword is the last fallback; its own error is replaced by a generic message
					// with a 1-based position.
					try {
						expression = new Keyword2(this);
						assignmentType = AssignmentType.KEYWORD;
					} catch (Exception ex) {
						throw new Exception(String.format("Field, Temporary Variable, Value, Function or Keyword expected. [position %d]%n%s", offset + 1, errorContext(offset)));
					}
				}
			}
		}
	}
	/**
	 * This getter and the four after it return the child cast to the requested kind and throw when
	 * parse chose a different kind.
	 */
	public Value3 getValueExpression() throws Exception {
		if (assignmentType == AssignmentType.VALUE) {
			return (Value3) expression;
		} else
			throw new Exception("Invalid assignment type");
	}

	public FieldReference getFieldExpression() throws Exception {
		if (assignmentType == AssignmentType.FIELD) {
			return (FieldReference) expression;
		} else
			throw new Exception("Invalid assignment type");
	}

	public Keyword2 getKeywordExpression() throws Exception {
		if (assignmentType == AssignmentType.KEYWORD) {
			return (Keyword2) expression;
		} else
			throw new Exception("Invalid assignment type");
	}

	public ArithmeticExpression getArithmeticExpression() throws Exception {
		if (assignmentType == AssignmentType.ARITH) {
			return (ArithmeticExpression) expression;
		} else
			throw new Exception("Invalid assignment type");
	}
	
	public AbstractFunction getFunctionExpression() throws Exception {
		if (assignmentType == AssignmentType.FUNCTION) {
			return (AbstractFunction) expression;
		} else
			throw new Exception("Invalid assignment type");
	}

	@Override
	public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, DataType2 targetDataType) throws Exception {
		// Every current kind delegates the same way, with the target type passed through
		// unchanged, so no current constant reaches the default.
		switch (assignmentType) {
		case FIELD:
		case VALUE:
		case TEMP_VARIABLE:
		case KEYWORD:
		case ARITH:
		case FUNCTION:
			return expression.evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
		default:
			throw new Exception("Unrecognised Assignment Type");
		}
	}

	/**
	 * Returns the last operator in the expression.
	 *
	 * @return -1 if no operators are found. Returns 0 or greater for the
	 *         position in the expression, if an operator are found.
	 */
	int findLastOperator() throws Exception {
		// Scans the window and skips delimited sections, so operators inside quotes or brackets
		// are ignored. It only records operators outside parentheses, treats all operators alike
		// and keeps the rightmost one. An unmatched ')' throws.
		int bracketDepth = 0;
		int opIndex = -1;
		for (int pos = offset; pos < offset + length; pos++) {
			if (isDelimiter(pos)) {
				pos = skipDelimited(pos);
			} else if (chars[pos] == '(') {
				bracketDepth++;
			} else if (chars[pos] == ')') {
				if (bracketDepth > 0)
					bracketDepth--;
				else
					throw new Exception(String.format("Unexpected ')' found. [position %d]%n%s", pos + 1, errorContext(pos + 1)));
			} else if (bracketDepth == 0) {
				switch (chars[pos]) {
				case 'M':
					// MOD counts only when its three letters fit inside the window; pos += 2
					// together with the loop increment moves the scan past the O and D.
					if ((pos <= lastIndex() - "MOD".length()) && String.copyValueOf(chars, pos, "MOD".length()).equals("MOD")) {
						opIndex = pos;
						pos += 2;
					}
					break;
				case '*':
				case '+':
				case '-':
				case '/':
					opIndex = pos;
					break;
				default:
					break;
				}
			}
		}
		return opIndex;
	}

	/**
	 * Uses the same scan as findLastOperator but keeps separate positions for the rightmost + or -
	 * and for the rightmost *, / or MOD.
	 */
	private int findOperator() throws Exception {
		int bracketDepth = 0;
		int opIndex = -1;
		int addIndex = -1;
		for (int pos = offset; pos < offset + length; pos++) {
			if (isDelimiter(pos)) {
				pos = skipDelimited(pos);
			} else if (chars[pos] == '(') {
				bracketDepth++;
			} else if (chars[pos] == ')') {
				if (bracketDepth > 0)
					bracketDepth--;
				else
					throw new Exception(String.format("Unexpected ')' found. [position %d]%n%s", pos + 1, errorContext(pos + 1)));
			} else if (bracketDepth == 0) {
				switch (chars[pos]) {
				case 'M':
					if ((pos <= lastIndex() - "MOD".length()) && String.copyValueOf(chars, pos, "MOD".length()).equals("MOD")) {
						opIndex = pos;
						pos += 2;
					}
					break;
				case '*':
				case '/':
					opIndex = pos;
					break;
				case '+':
				case '-':
					addIndex = pos;
					break;
				default:
					break;
				}
			}
		}
		// An additive operator wins over a multiplicative one, so the split point is the rightmost
		// lowest-precedence operator. For 1+2*3-4 the + is at 1 and the - at 5, so 5 is returned.
		// For 2*3/4 the / at 3 is returned.
		return addIndex >= 0 ? addIndex : opIndex;
	}

	/**
	 * Compares each registered name character by character from offset and returns the first name
	 * that matches in full and is followed by '(' or a space. Iteration order decides which name
	 * wins when one name is a prefix of another.
	 */
	private String matchFunctionName() {
		for (String fName2 : AbstractFunction.getFunctionNames()) {
			char[] fName = fName2.toCharArray();
			int index = 0;
			while ((index < fName.length) && (offset + index <= lastIndex()) && (chars[offset + index] == fName[index]))
				index++;
			if ((index == fName.length) && ((chars[offset + index] == '(') || (chars[offset + index] == ' ')))
				return fName2;
		}
		return null;
	}

	AssignmentType getAssignmentType() {
		return assignmentType;
	}

	/**
	 * Matches enum names exactly and case-sensitively; an unknown or null name gives NULL rather
	 * than an exception.
	 */
	public static DataType2 parseDataType(String typeName) {
		for (DataType2 candidate : DataType2.values()) {
			if (candidate.name().equals(typeName))
				return candidate;
		}
		return DataType2.NULL;
	}

	@Override
	public DataType2 resolveDataType(FormCache cache, String form, DataType2 targetDataType) throws Exception {
		dataType = expression.resolveDataType(cache, form, targetDataType);
		return dataType;
	}

	/**
	 * Resolves the expression's type with the target as a hint, which also stores it for
	 * getDataType, then throws if isCompatible rejects the conversion.
	 */
	public static void checkDataType(AssignmentExpression fullEx, FormCache cache, String form, DataType2 dataType2) throws Exception {
		DataType2 expressionDataType = fullEx.resolveDataType(cache, form, dataType2);
		if (!AssignmentExpression.isCompatible(expressionDataType, dataType2))
			throw new Exception(String.format("Incompatible data types. Cannot cast the Expression from %s to %s", expressionDataType, dataType2));		
	}

	@Override
	public DataType2 getDataType() throws Exception {
		// Only available after resolveDataType has stored a type.
		if(dataType != null)
			return dataType;
		throw new Exception("Unknown Assignment Data Type"); //$NON-NLS-1$
	}
	@Override
	public String toString() {
		return expression.toString();
	}

	@Override
	public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {
		expression.bindVars(variableValues);
	}

	@Override
	public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
		return expression.replaceIdentifier(oldIdentifier, newIdentifier);
	}

	@Override
	public boolean hasVariable(String variableIdentifier) {
		return expression.hasVariable(variableIdentifier);
	}

	/**
	 * Collects into a new map and returns its key set, so the result holds each identifier once.
	 */
	public Set<String> getIdentifiers() throws Exception {
		Map<String, Variable> map = new HashMap<>();
		collectVariables(map);
		return map.keySet();
	}

	@Override
	public void collectVariables(Map<String, Variable> variableList) throws Exception {
		expression.collectVariables(variableList);
	}

	@Override
	public boolean isDynamic() {
		return expression.isDynamic();
	}
}
