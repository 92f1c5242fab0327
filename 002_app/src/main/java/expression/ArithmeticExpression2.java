/*
 * Represents one binary arithmetic node over a slice of the shared character buffer. The caller
 * passes the index of the top-level operator. The constructor works out which operator sits there
 * and wraps the text on each side in its own OperandExpression, which may recurse into further
 * arithmetic nodes. Variable binding, lookup, collection, renaming and dynamic checks are
 * forwarded to both operands, right side first.
 */
package expression;

import app.mapping.VariableProperty;

import java.util.Map;

public class ArithmeticExpression2 extends Expression {

	public static final char PLUS_SYMBOL = '+';
	public static final char MINUS_SYMBOL = '-';
	public static final char MULTIPLY_SYMBOL = '*';
	public static final char DIVIDE_SYMBOL = '/';
	public static final String MOD_KEYWORD = "MOD";
	
	public enum ArithmeticOperator {
		NONE, 
		PLUS, 
		MINUS, 
		MULTIPLY, 
		DIVIDE, 
		MOD 
	};
	
	/**
	 * Indexed by ArithmeticOperator ordinal, so the entries must stay in enum order. The empty
	 * entry keeps NONE's slot aligned, and each symbol's length decides where the right operand
	 * starts.
	 */
	private static final String[]	OPERATOR_SYMBOLS = { 
		"", 
		"+", 
		"-", 
		"*", 
		"/", 
		"MOD" 
	};
	
	OperandExpression	leftOperand = null;
	OperandExpression	rightOperand = null;
	ArithmeticOperator	opCode = ArithmeticOperator.NONE;
	
	/**
	 * arithPos is an absolute index into chars, not one relative to offset. It must point at an
	 * operator, or the constructor throws and reports a one-based position.
	 */
	public ArithmeticExpression2(Expression parent, int arithPos) throws Exception {
		super(parent); 
		this.chars = parent.chars;
		this.length = parent.length;
		this.offset = parent.offset;

		opCode = findOperator(arithPos);
		if (opCode == ArithmeticOperator.NONE)
			throw new Exception(String.format("operation not found. [position %d]%n%s", arithPos + 1, errorContext(arithPos + 1)));

		int opLen = OPERATOR_SYMBOLS[opCode.ordinal()].length();
		int	LHSOffset = offset;
		int LHSCount = arithPos - offset;
		int RHSOffset = arithPos + opLen;
		// The left side spans from offset up to the operator. The right side starts after the
		// operator's symbol (one character, or three for MOD) and runs through lastIndex()
		// inclusive.
		int RHSCount = lastIndex() - arithPos - opLen + 1;
		leftOperand = new OperandExpression(new Expression(this, chars, LHSOffset, LHSCount));
		rightOperand = new OperandExpression(new Expression(this, chars, RHSOffset, RHSCount));
	}

	
	/**
	 * Tries the symbols in table order against up to three characters starting at pos, and the
	 * first match wins. MOD matches only in upper case, and NONE is returned when nothing matches.
	 */
	private ArithmeticOperator findOperator(int pos) {
		for (int i = 1; i < OPERATOR_SYMBOLS.length; i++) {
			if (String.copyValueOf(chars, pos, Integer.min(3, chars.length - pos)).startsWith(OPERATOR_SYMBOLS[i]))
				return ArithmeticOperator.values()[i];
		}
		return ArithmeticOperator.NONE;
	}
	
	public ArithmeticOperator getOperator() { 
		return opCode; 
	}
	
	public OperandExpression getLeft() { 
		return leftOperand; 
	}
	
	public OperandExpression getRight() { 
		return rightOperand; 
	}

	/**
	 * Wraps every node in parentheses, so chains built by nested splits print their grouping
	 * explicitly.
	 */
	public String toString() {
		return String.format("(%s %s %s)", leftOperand.toString(), OPERATOR_SYMBOLS[opCode.ordinal()], rightOperand.toString());
	}

	public static String symbolOf(ArithmeticOperator opCode) {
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
