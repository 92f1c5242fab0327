/*
 * Builds a tree of logical conditions from a slice of the shared character buffer. Each node
 * splits its text at a top-level OR, else at AND, else at a leading NOT, and recurses into child
 * ConditionExpressions. A slice with no logical keyword becomes a RELOP leaf holding a
 * ComparisonExpression. After construction, assignDepth must be run from the root so that toString
 * can decide where mixed operators need parentheses. Variable-related calls are forwarded to
 * whichever children exist.
 */
package expression;

import app.mapping.VariableProperty;

import java.util.Map;

public class ConditionExpression extends Expression {

	protected Expression.ExpressionType kind;

	public enum ConditionOperator { 
		NONE, 
		NOT, 
		AND, 
		OR, 
		RELOP
	}
	
	Expression			leftCondition = null;
	Expression			rightCondition = null;
	ConditionOperator	operator = ConditionOperator.NONE;
	/**
	 * The ConditionExpression that constructed this node, or null at the root. needsParentheses
	 * compares depths against it.
	 */
	final ConditionExpression rootCondition;

	/**
	 * Set by assignDepth, not by the parsing constructor, except for an empty slice. It counts how
	 * often the operator changes on the way down from the root.
	 */
	int depth;
	
	/**
	 * Leaves the node without children or parent condition, with operator NONE and depth 0.
	 */
	protected ConditionExpression() {
		rootCondition = null;
		depth = 0;
	}
	
	public ConditionExpression(ConditionExpression rootCondition, Expression parent) throws Exception {
		super(parent);
		
		this.chars = parent.chars;
		this.length = parent.length;
		this.offset = parent.offset;
		this.rootCondition = rootCondition;
		
		trimWhitespace();
		stripOuterParens();
		// An empty or whitespace-only slice yields a node with operator NONE, which prints as an
		// empty string.
		if (length == 0) {
			leftCondition = null;
			rightCondition = null;
			operator = ConditionOperator.NONE;
			depth = 0;
			return;
		}
		
		int condPos = findOperatorIndex();

		if (operator == ConditionOperator.NONE) {
			leftCondition = null;
			if (length > 0) {
				rightCondition = new ComparisonExpression(this);
				operator = ConditionOperator.RELOP;
			}
		}
		else if (operator == ConditionOperator.NOT) {
			// NOT is only accepted as the first token of its slice.
			if (condPos != offset) {
				throw new Exception(String.format("Unexpected expression found before %s operator. [position %d]", operator.name(), condPos + 1));
			}
			leftCondition = null;
			// Enum names double as keyword text, so the name's length is the number of characters
			// to skip: 3 for NOT and AND, 2 for OR. Renaming a constant would shift the split.
			int	condLen = operator.name().length();
			int	RHSOffset = condPos + condLen;
			int	RHSCount = lastIndex() - condPos - condLen + 1;
			rightCondition = new ConditionExpression(this, new Expression(this, chars, RHSOffset, RHSCount));
		}
		else {
			int	condLen = operator.name().length();
			if (condPos == offset)
				throw new Exception(String.format("No expression found before %s operator. [position %d]", operator.name(), condPos + 1));
			if (condPos == lastIndex() - condLen)
				throw new Exception(String.format("No expression found after %s operator. [position %d]", operator.name(), condPos + 1));
			int	LHSOffset = offset;
			int	LHSCount = condPos - offset;
			int	RHSOffset = condPos + condLen;
			int	RHSCount = lastIndex() - condPos - condLen + 1;
			// For a OR b AND c the OR wins, giving left a and right b AND c, and the right side
			// then splits at AND.
			leftCondition = new ConditionExpression(this, new Expression(this, chars, LHSOffset, LHSCount));
			rightCondition = new ConditionExpression(this, new Expression(this, chars, RHSOffset, RHSCount));
		}
	}
	
	
	/**
	 * Stops at the first top-level OR, and otherwise remembers the first AND and the first NOT. OR
	 * takes priority over AND, and AND over NOT, so OR binds loosest. Because the first OR is
	 * used, a OR b OR c splits into a and b OR c. Keywords must be upper case, at depth zero,
	 * outside delimited spans and not part of a longer name.
	 */
	public final int findOperatorIndex() throws Exception {
		int			bracketDepth = 0;
		int 		opIndex = -1;
		int			andIndex = -1;
		int			orIndex = -1;
		
		for (int i = offset; i <= lastIndex() && orIndex == -1; i++) {
			if (isDelimiter(i))
				i = skipDelimited(i);
			else
			if (chars[i] == '(')
				bracketDepth++;
			else if (chars[i] == ')') {
				if (bracketDepth <= 0)
					throw new Exception(String.format("Unexpected ')' found. [position %d]", i + 1));
				bracketDepth--;
			}
			else if (bracketDepth == 0) {
				switch (chars[i]) {
				case 'N':
					// Each bounds check makes sure the keyword fits before it is read. AND and OR
					// also need at least one character after them.
					if (i <= lastIndex() - 2) {
						if (opIndex == -1 && isKeywordAt(i, "NOT")) {
							opIndex = i;
							i += 2;
						}
					}
					break;
				case 'A':
					if (i <= lastIndex() - 3) {
						if (andIndex == -1 && isKeywordAt(i, "AND")) {
							andIndex = i;
							i += 2;
						}
					}
					break;
				case 'O':
					if (i <= lastIndex() - 2) {
						if (isKeywordAt(i, "OR")) {
							orIndex = i;
							i++;
						}
					}
					break;
				}
			}
		}
		if (orIndex != -1) {
			this.operator = ConditionOperator.OR;
			return orIndex;
		}
		if (andIndex != -1) {
			this.operator = ConditionOperator.AND;
			return andIndex;
		}
		if (opIndex == -1) {
			this.operator = ConditionOperator.NONE;
			return -1;
		}
		this.operator = ConditionOperator.NOT;
		return opIndex;
	}
	
	private boolean isNameChar(char c) {
		return Character.isLetter(c) || c == '_';
	}
	
	/**
	 * Requires the exact text, with a non-name character or the slice edge on each side. This
	 * keeps words such as ORDER or BRAND from being split.
	 */
	private boolean isKeywordAt(int i, String keyword) {
		int end = i + keyword.length();
		return String.copyValueOf(chars, i, keyword.length()).equals(keyword)
			&& (i == offset || !isNameChar(chars[i - 1]))
			&& (end > lastIndex() || !isNameChar(chars[end]));
	}
	
	
	boolean hasOperator() {
		return operator != ConditionOperator.NONE;
	}
	
	public ConditionOperator getOperator() { 
		return operator; 
	}
	
	public Expression getRight() { 
		return rightCondition; 
	}
	
	public Expression getLeft() { 
		return leftCondition; 
	}
	
	/**
	 * Parenthesises a node when needsParentheses holds, or at the root when its depth is non-zero.
	 * A NOT node prints as NOT followed by its operand, since its left side is null.
	 */
	public String toString() {
		if (operator == ConditionOperator.NONE)
			return "";
		if (operator == ConditionOperator.RELOP)
			return rightCondition.toString();
		if (rootCondition != null) {
			if (needsParentheses())
				return String.format("(%s%s%s)", 
					((leftCondition == null) ? "" : String.format("%s ", leftCondition.toString())), 
					operator.toString(), 
					((rightCondition == null) ? "" : String.format(" %s", rightCondition.toString())));
			else
				return String.format("%s%s%s", 
					((leftCondition == null) ? "" : String.format("%s ", leftCondition.toString())), 
					operator.toString(), 
					((rightCondition == null) ? "" : String.format(" %s", rightCondition.toString())));
		}
		else
		if (depth == 0)
			return String.format("%s%s%s", 
				((leftCondition == null) ? "" : String.format("%s ", leftCondition.toString())), 
				operator.toString(), 
				((rightCondition == null) ? "" : String.format(" %s", rightCondition.toString())));
		else
			return String.format("(%s%s%s)", 
				((leftCondition == null) ? "" : String.format("%s ", leftCondition.toString())), 
				operator.toString(), 
				((rightCondition == null) ? "" : String.format(" %s", rightCondition.toString())));
	}
	
	public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {
		if (rightCondition != null)
			rightCondition.bindVars(variableValues);
		if (leftCondition != null)
			leftCondition.bindVars(variableValues);
	}
	
	public boolean hasVariable(String variableIdentifier) {
		boolean result = false;
		if (rightCondition != null)
			result = rightCondition.hasVariable(variableIdentifier);
		if (leftCondition != null)
			result |= leftCondition.hasVariable(variableIdentifier);
		return result;
	}
	
	public void collectVariables(Map<String, Variable> variableList) throws Exception {
		if (rightCondition != null)
			rightCondition.collectVariables(variableList);
		if (leftCondition != null)
			leftCondition.collectVariables(variableList);
	}

	/**
	 * Returns the total number of replacements made in both children.
	 */
	public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
		int result = 0;
		if (rightCondition != null)
			result = rightCondition.replaceIdentifier(oldIdentifier, newIdentifier);
		if (leftCondition != null)
			result += leftCondition.replaceIdentifier(oldIdentifier, newIdentifier);
		return result;
	}

	public boolean isDynamic() {
		boolean result = false;
		if (rightCondition != null)
			result = rightCondition.isDynamic();
		if (leftCondition != null)
			result |= leftCondition.isDynamic();
		return result;
	}

	
	public int getDepth() {
		return depth;
	}
	
	
	/**
	 * In a AND (b OR c), the OR child gets depth 1 against its parent's 0, so it prints as (b OR
	 * c). In a OR b OR c the nested OR keeps depth 0 and prints without parentheses.
	 */
	public boolean needsParentheses() {
		return rootCondition != null && rootCondition.depth < depth;
	}

	
	/**
	 * True when this node's operator differs from op and this node is not a RELOP leaf.
	 */
	private boolean isOtherOperator(ConditionOperator op) {
		boolean hasOthers = operator != op && operator != ConditionOperator.RELOP;
		return hasOthers;
	}

	/**
	 * Call on the root with null. It walks the tree top-down, copying the parent's depth and
	 * adding one when the operator changes. Each node's depth is set before its children read it.
	 */
	public void assignDepth(ConditionExpression parentCondition) {
		if (parentCondition == null)
			depth = 0;
		else {
			depth = parentCondition.depth;
			if (isOtherOperator(parentCondition.operator))
				depth++;
		}
		
		if (leftCondition instanceof ConditionExpression)
			((ConditionExpression) leftCondition).assignDepth(this);
		if (rightCondition instanceof ConditionExpression)
			((ConditionExpression) rightCondition).assignDepth(this);
	}
	
	
}
