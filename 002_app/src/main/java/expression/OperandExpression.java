/*
 * Classifies one operand slice and builds the matching node. A top-level operator makes it an
 * arithmetic expression; otherwise it becomes a quoted value, field reference, variable, numeric
 * value or keyword. The typed getters return that node only when the stored type matches, and
 * every other call is forwarded to it.
 */
package expression;

import app.mapping.VariableProperty;

import java.util.Map;

public class OperandExpression extends Expression {

	public enum OperandType2 { 
		NONE, 
		FIELD, 
		VALUE, 
		KEYWORD, 
		ARITH, 
		VARIABLE 
	}

	OperandType2	type;
	Expression		value = null;
	
	public OperandExpression(Expression parent) throws Exception {
		super(parent);
		this.chars = parent.chars;
		this.length = parent.length;
		this.offset = parent.offset;
		
		trimWhitespace();
		stripOuterParens();
		
		// Arithmetic is checked first, so an operand like [a] + 1 becomes ARITH rather than FIELD.
		// Operators inside delimited spans are skipped, so a quoted 'a+b' stays a literal.
		int	arithPos = findArithmeticOperator();
		if (arithPos > -1) {
			type = OperandType2.ARITH;
			value = new ArithmeticExpression2(this, arithPos);
		}
		else if (isDelimiter(offset)) {
			if (chars[offset] == '\'') {
				type = OperandType2.VALUE;
				value = new Value3(this);
			}
			else if (chars[offset] == '[') {
				type = OperandType2.FIELD;
				value = new FieldReference(this);
			}
			else {
				type = OperandType2.VARIABLE;
				value = new Variable(this);
			}
		}
		else
		if (isNumeric()) {
			type = OperandType2.VALUE;
			value = new Value3(this);
		}
		else {
			value = new Keyword2(this);
			type = OperandType2.KEYWORD;
		}
	}

	/**
	 * Records the last top-level + or - and the last *, / or MOD, and prefers the additive one, so
	 * the split falls at the loosest, rightmost operator. For a*b+c at offset 0 this returns the
	 * '+' at index 3, giving a*b and c. For a-b-c the second '-' wins, so the tree nests to the
	 * left.
	 */
	private final int findArithmeticOperator() throws Exception {
		int			bracketDepth = 0;
		int 		opIndex = -1;
		int 		addIndex = -1;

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
				case'*':
				case '/':
					opIndex = i;
					break;
				case '+':
				case '-':
					addIndex = i;
					break;
				case 'M':
					// MOD must be upper case and have at least one character after it.
					if (i <= lastIndex() - "MOD".length()) {
						if (String.copyValueOf(chars, i, "MOD".length()).equals("MOD")) {
							opIndex = i;
							i += 2;
						}
					}
					break;
				}
			}
		}
		
		return addIndex > -1 ? addIndex : opIndex;
	}
	
	
	public OperandType2 getOperandType() {
		return type;
	}
	
	
	public FieldReference getField() {
		if (type == OperandType2.FIELD)
			return (FieldReference) value;
		else
			return null;
	}
	
	public Keyword2 getKeyword() {
		if (type == OperandType2.KEYWORD)
			return (Keyword2) value;
		else
			return null;
	}
	
	public ArithmeticExpression2 getArithmetic() {
		if (type == OperandType2.ARITH)
			return (ArithmeticExpression2) value;
		else
			return null;
	}
	
	/**
	 * For a variable this returns the literal held by the Variable, not null.
	 */
	public Value3 getLiteral() {
		if (type == OperandType2.VALUE)
			return (Value3) value;
		else if (type == OperandType2.VARIABLE)
			return ((Variable) value).getValueLiteral();
		else
			return null;
	}
	
	public Variable getVariable() {
		if (type == OperandType2.VARIABLE)
			return (Variable) value;
		else
			return null;
	}
	
	public String getVariableName() {
		if (type == OperandType2.VARIABLE)
			return ((Variable) value).getName();
		else
			return null;
	}
	
	public Expression getOperand() {
		return value;
	}

	public String toString() {
		return value.toString();
	}

	public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {
		value.bindVars(variableValues);
	}
	
	public boolean hasVariable(String variableIdentifier) {
		return value.hasVariable(variableIdentifier);
	}
	
	public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
		return value.replaceIdentifier(oldIdentifier, newIdentifier);
	}

	public boolean isDynamic() {
		return value.isDynamic();
	}
	
	public void collectVariables(Map<String, Variable> variableList) throws Exception {
		value.collectVariables(variableList);
	}
}
