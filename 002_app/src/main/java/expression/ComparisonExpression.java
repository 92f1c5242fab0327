/*
 * Parses a single relational test such as a >= b over a slice of the shared character buffer. The
 * constructor trims and unwraps the slice, then locates the top-level comparison operator. It
 * checks that text exists on both sides and hands each side to an OperandExpression for arithmetic
 * or leaf parsing. The remaining methods forward variable binding, lookup, collection, renaming
 * and dynamic checks to both operands.
 */
package expression;

import app.mapping.VariableProperty;

import java.util.Map;

public class ComparisonExpression extends Expression {

	public enum ComparisonOperator { 
		NONE, 
		EQUALS, 
		NOT_EQUALS, 
		GREATER, 
		GREATER_EQUALS,  
		LESS,  
		LESS_EQUALS,  
		LIKE 
	};
	
	/**
	 * Indexed by ComparisonOperator ordinal, so keep the entries in enum order. The symbol length
	 * determines where the right operand starts.
	 */
	private static final String[]	OPERATOR_SYMBOLS = { 
		"", "=", "!=", ">", ">=", "<", "<=", "LIKE" 
	};
	
	OperandExpression		leftOperand = null;
	OperandExpression		rightOperand = null;
	ComparisonOperator		operator = ComparisonOperator.NONE;

	public ComparisonExpression(Expression parent) throws Exception {
		super(parent);
		this.chars = parent.chars;
		this.length = parent.length;
		this.offset = parent.offset;
		
		trimWhitespace();
		// Unwrapping first lets (a = b) be parsed, because findOperatorIndex only accepts
		// operators at bracket depth zero.
		stripOuterParens();
		
		int	opPos = findOperatorIndex();
		if (operator == ComparisonOperator.NONE)
			throw new Exception(String.format("Expected Relational or Conditional Operator not found. [position %d]%n%s", lastIndex() + 1, errorContext(lastIndex() + 1)));
		// Rejects an operator sitting at the very first or last character of the slice. Error
		// positions are reported one-based.
		if (opPos <= offset)
			throw new Exception(String.format("No expression found before '%s' operator at position [position %d]%n%s", operator.name(), opPos + 1, errorContext(opPos + 1)));
		if (opPos >= lastIndex())
			throw new Exception(String.format("No expression found after '%s' operator at position [position %d]%n%s", operator.name(), opPos + 1, errorContext(opPos + 1)));
		int opLen = OPERATOR_SYMBOLS[operator.ordinal()].length();
		int	LHSOffset = offset;
		int LHSCount = opPos - offset;
		// The right operand starts after the whole symbol. For x>=5 at offset 0: opPos is 1, the
		// left count is 1 (x), and RHSOffset is 1 + 2 = 3, which is the 5.
		int RHSOffset = opPos + opLen;
		int RHSCount = lastIndex() - opPos - opLen + 1;
		leftOperand = new OperandExpression(new Expression(this, chars, LHSOffset, LHSCount));
		rightOperand = new OperandExpression(new Expression(this, chars, RHSOffset, RHSCount));
	}


	/**
	 * Scans left to right, skipping delimited spans and counting parentheses, and records each
	 * operator found at depth zero. A later match overwrites an earlier one, so the last top-level
	 * operator decides both the returned index and the operator field. Returns -1 and sets NONE
	 * when nothing is found, and throws on an unmatched ')'.
	 */
	public final int findOperatorIndex() throws Exception {
		int			bracketDepth = 0;
		int 		opIndex = -1;

		
		for (int i = offset; i < offset + length; i++) {
			if (isDelimiter(i))
				i = skipDelimited(i);
			else
			if (chars[i] == '(')
				bracketDepth++;
			else if (chars[i] == ')') {
				if (bracketDepth <= 0) 
					throw new Exception(String.format("Unexpected ')' found. [position %d]%n%s", i + 1, errorContext(i + 1)));
				bracketDepth--;
			}
			else if (bracketDepth == 0) {
				switch (chars[i]) {
				case '<':
					opIndex = i;
					// Consumes the '=' of a two-character operator so that it is not seen again as
					// EQUALS.
					if (i < offset + length - 1 && chars[i + 1] == '=') {
						operator = ComparisonOperator.LESS_EQUALS;
						i++;
					}
					else
						operator = ComparisonOperator.LESS;
					break;
				case '>':
					opIndex = i;
					if (i < offset + length - 1 && chars[i + 1] == '=') {
						operator = ComparisonOperator.GREATER_EQUALS;
						i++;
					}
					else
						operator = ComparisonOperator.GREATER;
					break;
				case '=':
					operator = ComparisonOperator.EQUALS;
					opIndex = i;
					break;
				case '!':
					opIndex = i;
					if (i < offset + length - 1 && chars[i + 1] == '=') {
						operator = ComparisonOperator.NOT_EQUALS;
						i++;
					}
					break;
				case 'L':
				case 'l':
					// LIKE is matched case-insensitively, and only when all four letters fit
					// inside the slice.
					if (i < offset + length - 3) {
						if (String.copyValueOf(chars, i, 4).toUpperCase().equals(OPERATOR_SYMBOLS[ComparisonOperator.LIKE.ordinal()])) {
							operator = ComparisonOperator.LIKE;
							opIndex = i;
							i += 3;
						}
					}
					break;
				}
			}
		}
		
		if (opIndex == -1) {
			operator = ComparisonOperator.NONE;
			return -1;
		}
		
		return opIndex;
	}
	
	
	boolean hasOperator() {
		return operator != ComparisonOperator.NONE;
	}
	
	public ComparisonOperator getOperator() { 
		return operator; 
	}
	
	public OperandExpression getLeft() { 
		return leftOperand; 
	}
	
	public OperandExpression getRight() { 
		return rightOperand; 
	}
	
	
	public String toString() {
		return String.format("%s %s %s", leftOperand.toString(), OPERATOR_SYMBOLS[operator.ordinal()], rightOperand.toString());
	}

	public static String symbolOf(ComparisonOperator opCode) {
		return OPERATOR_SYMBOLS[opCode.ordinal()];
	}
	
	public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {
		if (rightOperand != null)
			rightOperand.bindVars(variableValues);
		if (leftOperand != null)
			leftOperand.bindVars(variableValues);
	}
	
	public boolean hasVariable(String variableIdentifier) {
		boolean result = false;
		if (rightOperand != null)
			result = rightOperand.hasVariable(variableIdentifier);
		if (leftOperand != null)
			result |= leftOperand.hasVariable(variableIdentifier);
		return result;
	}
	
	public void collectVariables(Map<String, Variable> variableList) throws Exception {
		if (rightOperand != null)
			rightOperand.collectVariables(variableList);
		if (leftOperand != null)
			leftOperand.collectVariables(variableList);
	}

	/**
	 * Returns the total number of replacements made in both operands.
	 */
	public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
		int result = 0;
		if (rightOperand != null)
			result = rightOperand.replaceIdentifier(oldIdentifier, newIdentifier);
		if (leftOperand != null)
			result += leftOperand.replaceIdentifier(oldIdentifier, newIdentifier);
		return result;
	}

	public boolean isDynamic() {
		boolean result = false;
		if (rightOperand != null)
			result = rightOperand.isDynamic();
		if (leftOperand != null)
			result |= leftOperand.isDynamic();
		return result;
	}

}
