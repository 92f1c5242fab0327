/*
 * Represents one binary arithmetic node in an expression tree, built from a slice of a shared
 * character buffer. The constructor finds the operator at a given position and splits the text
 * around it into left and right operands, each wrapped in an AssignmentExpression. resolveDataType
 * must run before evaluate or getDataType, because it alone sets resultType, and evaluate chooses
 * how to compute purely from that type and the operator. The traversal methods (binding, renaming,
 * name and variable collection, dynamic checks) simply delegate to both operands.
 */
package expression;

import app.mapping.VariableProperty;
import app.model.RecordEntry;
import app.field.FormCache;

import java.util.Date;
import java.util.Map;
import java.util.Set;

//add == temporal plus integer, string concatenation, else numeric
//subtract == temporal minus integer, else numeric
//times == numeric
//divide == numeric
//modulus == integer

public class ArithmeticExpression extends Expression implements Expression2  {

  /**
   * Ordinal order must match the symbols array below, since each operation's text is looked up as
   * symbols[ordinal] and findOperation maps an index back with values()[i].
   */
  public enum Operation {NONE, PLUS, MINUS, MULTIPLY, DIVIDE, MOD}
  public final static char ADD_SYMBOL = '+';
  public final static char SUBTRACT_SYMBOL = '-';
  public final static char MULTIPLY_SYMBOL = '*';
  public final static char DIVIDE_SYMBOL = '/';
  public final static String MOD_SYMBOL = "MOD";
  /**
   * Index 0 is empty so that NONE prints as nothing; findOperation starts at index 1, which also
   * avoids charAt(0) on this empty entry.
   */
  private final static String[] symbols = {"", "+", "-", "*", "/", "MOD"};

  AssignmentExpression  lhs = null;
  AssignmentExpression  rhs = null;
  Operation operation = Operation.NONE;

  /**
   * Stays null until resolveDataType succeeds; evaluate and getDataType both depend on it.
   */
  private AssignmentExpression.DataType2 resultType = null;

  public ArithmeticExpression(Expression parent, int arithPos) throws Exception {
    super(parent);
    // The node spans the same text as its parent, so the operand slices below are computed against
    // the parent's buffer and offset.
    this.chars = parent.chars;
    this.length = parent.length;
    this.offset = parent.offset;

    // arithPos is an absolute index into chars, not relative to offset.
    operation = findOperation(arithPos);
    if (operation == Operation.NONE)
      throw new Exception(
        String.format("operation not found. [position %d]%n%s", arithPos+1, errorContext(arithPos+1)));

    // Operator width decides where the right operand starts: 1 for the single-character symbols, 3
    // for MOD.
    int opLen = symbols[operation.ordinal()].length();
    int LHSOffset = this.offset;
    // Left operand runs from the node's start up to, but excluding, the operator; with offset 2
    // and '+' at 6 it covers indexes 2..5, count 4.
    int LHSCount = arithPos - this.offset;
    int RHSOffset = arithPos + opLen;
    // Right operand runs from just past the operator to lastIndex() inclusive; with '+' at 6 and
    // lastIndex() 10 it starts at 7 with count 10-6-1+1 = 4.
    int RHSCount = lastIndex() - arithPos - opLen + 1;


    this.lhs = new AssignmentExpression(new Expression(this, this.chars, LHSOffset, LHSCount));
    this.rhs = new AssignmentExpression(new Expression(this, this.chars, RHSOffset, RHSCount));
  }


  /**
   * Only the first character of each symbol is compared, so an 'M' at pos selects MOD without
   * checking the following "OD".
   */
  private Operation findOperation(int pos) {
    for(int i=1; i<symbols.length; i++) {
      if (this.chars[pos] == symbols[i].charAt(0))
        return Operation.values()[i];
    }
    return Operation.NONE;
  }

  public Operation getOperation() {
    return this.operation;
  }

  public AssignmentExpression  getLhs() {
    return this.lhs;
  }

  public AssignmentExpression  getRhs() {
    return this.rhs;
  }


  @Override
  public String toString() {
    return String.format("(%s %s %s)", this.lhs.toString(), symbols[operation.ordinal()], this.rhs.toString());
  }

  public static String getSymbol(Operation opCode) {
    return symbols[opCode.ordinal()];
  }

  @Override
  public Value2 evaluate(
    FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry,
    AssignmentExpression.DataType2 targetDataType)
    throws Exception {

    // Both operands are always evaluated before any null or type check, and each receives the same
    // target type.
    Value2 lhsValue = this.lhs.evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
    Value2 rhsValue = this.rhs.evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);

    // A null operand makes the whole result null, except for STRING results, where the null side
    // is dropped; "abc" + null yields "abc", and null + null yields an empty Value2.
    if (lhsValue.isNull() || rhsValue.isNull()) {
      switch (this.resultType) {
        case STRING:
          if (rhsValue.isNull()) {
            if (lhsValue.isNull()) return new Value2();
            else return new Value2(lhsValue.asString());
          }
          else return new Value2(rhsValue.asString());
        default:
          return new Value2();
      }
    }

    switch (this.operation) {
      case PLUS:
        switch (this.resultType) {
          case STRING:
          case ENUM :
            // Concatenation of the string forms; reached for STRING + INTEGER too, because
            // combineTypes picks STRING whenever either side is a string.
            return new Value2(lhsValue.asString() + rhsValue.asString());
          case INTEGER:
            return new Value2(lhsValue.asInteger() + rhsValue.asInteger());
          case DECIMAL:
            return new Value2(lhsValue.asDouble()+rhsValue.asDouble());
          case CURRENCY:
            // Currency sums are computed as doubles; a code is read only from operands whose
            // runtime type is STRING, numeric operands contribute none.
            double value = lhsValue.asDouble() + rhsValue.asDouble();
            String lhsCode = "";
            String rhsCode = "";

            if (lhsValue.type == AssignmentExpression.DataType2.STRING) {
              lhsCode = lhsValue.getCurrencyCode();
            }

            if (rhsValue.type == AssignmentExpression.DataType2.STRING) {
              rhsCode = rhsValue.getCurrencyCode();
            }

            // The result keeps whichever code is present, formatted to two decimals; sum 12.5 with
            // rhs code "EUR" gives "12.50 EUR", and with no codes at all the text ends in a
            // trailing space.
            if (lhsCode.isEmpty()) {
              return new Value2(String.format("%.2f %s", value, rhsCode));
            }
            else if (rhsCode.isEmpty() || lhsCode.equals(rhsCode)) {
              return new Value2(String.format("%.2f %s", value, lhsCode));
            }
            else {
              throw new Exception("Currency Codes in Arithmatical Expression do not Match");
            }
          // The temporal side may be TIMESTAMP or TIME at runtime; the integer counts seconds and
          // the result keeps the temporal operand's own type, in either operand order.
          case TIMESTAMP:
            if ((lhsValue.type == AssignmentExpression.DataType2.TIMESTAMP || lhsValue.type == AssignmentExpression.DataType2.TIME) && rhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addSeconds(lhsValue.asDate(), rhsValue.asInteger(), lhsValue.type);
            else if ((rhsValue.type == AssignmentExpression.DataType2.TIMESTAMP || rhsValue.type == AssignmentExpression.DataType2.TIME) && lhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addSeconds(rhsValue.asDate(), lhsValue.asInteger(), rhsValue.type);
            // Any other runtime pairing breaks out of both switches and ends in the exception at
            // the bottom of the method.
            break;
          // Integer counts days here; 3 + date and date + 3 both move the date three days forward.
          case DATE:
            if (lhsValue.type == AssignmentExpression.DataType2.DATE && rhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addDays(lhsValue.asDate(), rhsValue.asInteger());
            else if (rhsValue.type == AssignmentExpression.DataType2.DATE && lhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addDays(rhsValue.asDate(), lhsValue.asInteger());
            break;
          case TIME:
            if (lhsValue.type == AssignmentExpression.DataType2.TIME && rhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addSeconds(lhsValue.asDate(), rhsValue.asInteger(), lhsValue.type);
            else if (rhsValue.type == AssignmentExpression.DataType2.TIME && lhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addSeconds(rhsValue.asDate(), lhsValue.asInteger(), rhsValue.type);
            break;
        }
        break;
      case MINUS:
        switch (this.resultType) {
          case INTEGER:
            return new Value2(lhsValue.asInteger() - rhsValue.asInteger());
          case DECIMAL:
            return new Value2(lhsValue.asDouble() - rhsValue.asDouble());
          case CURRENCY:
            // Same code-matching rule as addition; only the numeric part is subtracted.
            double value = lhsValue.asDouble() - rhsValue.asDouble();
            String lhsCode = "";
            String rhsCode = "";

            if (lhsValue.type == AssignmentExpression.DataType2.STRING) {
              lhsCode = lhsValue.getCurrencyCode();
            }

            if (rhsValue.type == AssignmentExpression.DataType2.STRING) {
              rhsCode = rhsValue.getCurrencyCode();
            }

            if (lhsCode.isEmpty()) {
              return new Value2(String.format("%.2f %s", value, rhsCode));
            }
            else if (rhsCode.isEmpty() || lhsCode.equals(rhsCode)) {
              return new Value2(String.format("%.2f %s", value, lhsCode));
            }
            else {
              throw new Exception("Currency Codes in Arithmatical Expression do not Match");
            }
          // Both operand orders subtract the integer from the temporal value, so 5 - t and t - 5
          // both move t five seconds earlier.
          case TIMESTAMP:
            if ((lhsValue.type == AssignmentExpression.DataType2.TIMESTAMP || lhsValue.type == AssignmentExpression.DataType2.TIME) && rhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addSeconds(lhsValue.asDate(), -rhsValue.asInteger(), lhsValue.type);
            else if ((rhsValue.type == AssignmentExpression.DataType2.TIMESTAMP || rhsValue.type == AssignmentExpression.DataType2.TIME) && lhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addSeconds(rhsValue.asDate(), -lhsValue.asInteger(), rhsValue.type);
            break;
          case DATE:
            if (lhsValue.type == AssignmentExpression.DataType2.DATE && rhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addDays(lhsValue.asDate(), -rhsValue.asInteger());
            else if (rhsValue.type == AssignmentExpression.DataType2.DATE && lhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addDays(rhsValue.asDate(), -lhsValue.asInteger());
            break;
          case TIME:
            if (lhsValue.type == AssignmentExpression.DataType2.TIME && rhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addSeconds(lhsValue.asDate(), -rhsValue.asInteger(), lhsValue.type);
            else if (rhsValue.type == AssignmentExpression.DataType2.TIME && lhsValue.type == AssignmentExpression.DataType2.INTEGER)
              return addSeconds(rhsValue.asDate(), -lhsValue.asInteger(), rhsValue.type);
            break;
        }
        break;
      case MULTIPLY:
        switch (this.resultType) {
          case INTEGER:
            return new Value2(lhsValue.asInteger() * rhsValue.asInteger());
          case DECIMAL:
            return new Value2(lhsValue.asDouble() * rhsValue.asDouble());
          case CURRENCY:
            // Currency products and quotients return a plain double with no currency code
            // attached.
            return new Value2(lhsValue.asDouble() * rhsValue.asDouble());
        }
        break;
      case DIVIDE:
        switch (this.resultType) {
          case INTEGER:
            // Java integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3; a
            // zero divisor raises ArithmeticException, while the decimal branch yields Infinity or
            // NaN instead.
            return new Value2(lhsValue.asInteger() / rhsValue.asInteger());
          case DECIMAL:
            return new Value2(lhsValue.asDouble() / rhsValue.asDouble());
          case CURRENCY:
            return new Value2(lhsValue.asDouble() / rhsValue.asDouble());
        }
        break;
      case MOD:
        switch (this.resultType) {
          case INTEGER:
            // Java's remainder takes the sign of the dividend, so -7 MOD 3 gives -1.
            return new Value2(lhsValue.asInteger() % rhsValue.asInteger());
        }
    }
    // Reached for any operation and result type pair the switches above do not return for,
    // including temporal cases whose runtime operand types did not match.
    throw new Exception(String.format("Unable to calculate <%s><%s><%s>", lhsValue.asString(), symbols[this.operation.ordinal()], rhsValue.asString()));
  }

  @Override
  public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {
    // Right operand is handled before the left in this and the other null-guarded traversals.
    if (this.rhs != null) this.rhs.bindVars(variableValues);
    if (this.lhs != null) this.lhs.bindVars(variableValues);
  }


  @Override
  public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
    int changeCount = 0;
    if (this.rhs != null) {
      // Counts from both operands are summed, so the total reflects every replacement made in the
      // subtree.
      changeCount += this.rhs.replaceIdentifier(oldIdentifier, newIdentifier);
    }
    if (this.lhs != null)  {
      changeCount += this.lhs.replaceIdentifier(oldIdentifier, newIdentifier);
    }
    return changeCount;
  }


  @Override
  public boolean isDynamic() {
    boolean result = false;
    if (this.rhs != null) result = this.rhs.isDynamic();
    // Non-short-circuit OR, so both operands are always queried; the result is true if either is
    // dynamic.
    if (this.lhs != null) result |= this.lhs.isDynamic();
    return result;
  }


  @Override
  public void collectNames(Set<String> set) {
    this.lhs.collectNames(set);
    this.rhs.collectNames(set);
  }


  @Override
  public AssignmentExpression.DataType2 resolveDataType(FormCache cache, String form, AssignmentExpression.DataType2 targetDataType)
    throws Exception {
    AssignmentExpression.DataType2 lhsDataType = this.lhs.resolveDataType(cache, form, targetDataType);
    AssignmentExpression.DataType2 rhsDataType = this.rhs.resolveDataType(cache, form, targetDataType);
    // If either operand's type cannot be resolved, null is returned and resultType is left as it
    // was.
    if (lhsDataType != null && rhsDataType != null) {
      if (targetDataType != null) {
        // as lhs double quoted string and rhs is not string we will resolve lhs quoted string to targetDataType where is simple temporal
        if (lhsDataType == AssignmentExpression.DataType2.STRING && this.lhs.getAssignmentType() == AssignmentExpression.AssignmentType.VALUE && (rhsDataType == AssignmentExpression.DataType2.INTEGER || rhsDataType == AssignmentExpression.DataType2.DECIMAL)) {
          switch (targetDataType) {
            case TIMESTAMP:
              // The Value3 call is made on the literal's value expression and its return value is
              // not used here; afterwards the literal's type is taken as the target type.
              Value3.toTimestamp(this.lhs.getValueExpression());
              lhsDataType = targetDataType;
              break;
            case DATE:
              Value3.toDate(this.lhs.getValueExpression());
              lhsDataType = targetDataType;
              break;
            case TIME:
              Value3.toTime(this.lhs.getValueExpression());
              lhsDataType = targetDataType;
              break;
          }
        }
        // Mirror of the left-side rule; it sees lhsDataType after any change made above.
        if (rhsDataType == AssignmentExpression.DataType2.STRING && this.rhs.getAssignmentType() == AssignmentExpression.AssignmentType.VALUE && (lhsDataType == AssignmentExpression.DataType2.INTEGER || lhsDataType == AssignmentExpression.DataType2.DECIMAL)) {
          switch (targetDataType) {
            case TIMESTAMP:
              Value3.toTimestamp(this.rhs.getValueExpression());
              rhsDataType = targetDataType;
              break;
            case DATE:
              Value3.toDate(this.rhs.getValueExpression());
              rhsDataType = targetDataType;
              break;
            case TIME:
              Value3.toTime(this.rhs.getValueExpression());
              rhsDataType = targetDataType;
              break;
          }
        }
      }
      // Caches the combined type for evaluate and getDataType; combineTypes throws if the pairing
      // is not allowed.
      this.resultType = combineTypes(lhsDataType, rhsDataType);
      return this.resultType;
    }
    return null;
  }


  @Override
  public AssignmentExpression.DataType2 getDataType() throws Exception {
    // Only valid after a resolveDataType call that resolved both operands.
    if (this.resultType == null) throw new Exception("Unknown Assignment Data Type");
    return this.resultType;
  }


  public AssignmentExpression.DataType2 combineTypes(AssignmentExpression.DataType2 lhsDataType, AssignmentExpression.DataType2 rhsDataType)
    throws Exception {
    AssignmentExpression.DataType2 dt;
    switch (this.operation) {
      // Order matters: integer with temporal keeps the temporal type, string with temporal gives
      // STRING, any other string gives STRING (concatenation), and only then are numeric rules
      // tried.
      case PLUS:
        dt = integerTemporalType(lhsDataType, rhsDataType);
        if (dt != null) return dt;
        dt = stringTemporalType(lhsDataType, rhsDataType);
        if (dt != null) return dt;
        dt = stringType(lhsDataType, rhsDataType);
        if (dt != null) return dt;
        dt = numericType(lhsDataType, rhsDataType);
        if (dt != null) return dt;
        break;
      case MINUS:
        // Subtraction allows only integer-temporal and numeric pairings; STRING operands end in
        // the exception.
        dt = integerTemporalType(lhsDataType, rhsDataType);
        if (dt != null) return dt;
        dt = numericType(lhsDataType, rhsDataType);
        if (dt != null) return dt;
        break;
      case MULTIPLY:
      case DIVIDE:
        dt = numericType(lhsDataType, rhsDataType);
        if (dt != null) return dt;
        break;
      case MOD:
        // MOD is accepted only for two INTEGER operands; a DECIMAL on either side throws.
        if (lhsDataType == AssignmentExpression.DataType2.INTEGER && rhsDataType == AssignmentExpression.DataType2.INTEGER) return AssignmentExpression.DataType2.INTEGER;
    }
    throw new Exception(String.format("Arithmatical operation '%s' not valid between these two data types", symbols[this.operation.ordinal()]));
  }


  /**
   * Returns the temporal side's type, so INTEGER + TIME yields TIME.
   */
  private static AssignmentExpression.DataType2 integerTemporalType(AssignmentExpression.DataType2 lhsDataType, AssignmentExpression.DataType2 rhsDataType) {
    if (lhsDataType == AssignmentExpression.DataType2.INTEGER && (rhsDataType == AssignmentExpression.DataType2.DATE || rhsDataType == AssignmentExpression.DataType2.TIMESTAMP || rhsDataType == AssignmentExpression.DataType2.TIME)) return rhsDataType;
    if (rhsDataType == AssignmentExpression.DataType2.INTEGER && (lhsDataType == AssignmentExpression.DataType2.DATE || lhsDataType == AssignmentExpression.DataType2.TIMESTAMP || lhsDataType == AssignmentExpression.DataType2.TIME)) return lhsDataType;
    return null;
  }


  /**
   * Either rule returns STRING, the type of the string operand.
   */
  private static AssignmentExpression.DataType2 stringTemporalType(AssignmentExpression.DataType2 lhsDataType, AssignmentExpression.DataType2 rhsDataType) {
    if (lhsDataType == AssignmentExpression.DataType2.STRING && (rhsDataType == AssignmentExpression.DataType2.DATE || rhsDataType == AssignmentExpression.DataType2.TIMESTAMP || rhsDataType == AssignmentExpression.DataType2.TIME)) return lhsDataType;
    if (rhsDataType == AssignmentExpression.DataType2.STRING && (lhsDataType == AssignmentExpression.DataType2.DATE || lhsDataType == AssignmentExpression.DataType2.TIMESTAMP || lhsDataType == AssignmentExpression.DataType2.TIME)) return rhsDataType;
    return null;
  }


  private static AssignmentExpression.DataType2  stringEnumType(AssignmentExpression.DataType2 lhsDataType, AssignmentExpression.DataType2 rhsDataType) {
    if (lhsDataType == AssignmentExpression.DataType2.STRING && rhsDataType == AssignmentExpression.DataType2.ENUM) return AssignmentExpression.DataType2.ENUM;
    if (rhsDataType == AssignmentExpression.DataType2.STRING && lhsDataType == AssignmentExpression.DataType2.ENUM) return AssignmentExpression.DataType2.ENUM;
    return null;
  }


  /**
   * INTEGER with INTEGER stays INTEGER, any DECIMAL with INTEGER or DECIMAL becomes DECIMAL, and
   * CURRENCY with INTEGER, DECIMAL or CURRENCY becomes CURRENCY in either order; anything else
   * returns null.
   */
  private static AssignmentExpression.DataType2 numericType(AssignmentExpression.DataType2 lhsDataType, AssignmentExpression.DataType2 rhsDataType) {
    if (lhsDataType == AssignmentExpression.DataType2.INTEGER && (rhsDataType == AssignmentExpression.DataType2.INTEGER || rhsDataType == AssignmentExpression.DataType2.DECIMAL)) return rhsDataType;
    if (lhsDataType == AssignmentExpression.DataType2.DECIMAL && (rhsDataType == AssignmentExpression.DataType2.INTEGER || rhsDataType == AssignmentExpression.DataType2.DECIMAL)) return AssignmentExpression.DataType2.DECIMAL;
    if (rhsDataType == AssignmentExpression.DataType2.INTEGER && (lhsDataType == AssignmentExpression.DataType2.INTEGER || lhsDataType == AssignmentExpression.DataType2.DECIMAL)) return lhsDataType;
    if (rhsDataType == AssignmentExpression.DataType2.DECIMAL && (lhsDataType == AssignmentExpression.DataType2.INTEGER || lhsDataType == AssignmentExpression.DataType2.DECIMAL)) return AssignmentExpression.DataType2.DECIMAL;
    if (rhsDataType == AssignmentExpression.DataType2.CURRENCY && (lhsDataType == AssignmentExpression.DataType2.INTEGER || lhsDataType == AssignmentExpression.DataType2.DECIMAL ||
      lhsDataType == AssignmentExpression.DataType2.CURRENCY)) return AssignmentExpression.DataType2.CURRENCY;
    if (lhsDataType == AssignmentExpression.DataType2.CURRENCY && (rhsDataType == AssignmentExpression.DataType2.INTEGER || rhsDataType == AssignmentExpression.DataType2.DECIMAL ||
      rhsDataType == AssignmentExpression.DataType2.CURRENCY)) return AssignmentExpression.DataType2.CURRENCY;
    return null;
  }


  /**
   * Returns STRING if either side is STRING, regardless of the other side's type.
   */
  private static AssignmentExpression.DataType2  stringType(AssignmentExpression.DataType2 lhsDataType, AssignmentExpression.DataType2 rhsDataType) {
    if (lhsDataType == AssignmentExpression.DataType2.STRING) return lhsDataType;
    if (rhsDataType == AssignmentExpression.DataType2.STRING) return rhsDataType;
    return null;
  }


  private static Value2 addSeconds(Date date, int seconds, AssignmentExpression.DataType2 dataType) {
    // The 1000L literal widens the product to long before multiplying, so 3,000,000 seconds
    // becomes 3,000,000,000 ms without int overflow.
    Date result = new Date(date.getTime() + (seconds * 1000L));
    return new Value2(result, dataType);
  }

  private static Value2 addDays(Date date, int days) {
    // Each day is a fixed 86,400,000 ms with no calendar or time-zone adjustment; the long
    // literals keep the product from overflowing int.
    Date result = new Date(date.getTime() + (days * 60L * 60L * 24L * 1000L));
    return new Value2(result, AssignmentExpression.DataType2.DATE);
  }


  @Override
  public boolean hasVariable(String variableIdentifier) {
    boolean found = false;
    // Non-short-circuit OR, so both operands are searched; true if either contains the variable.
    if (rhs != null) found = rhs.hasVariable(variableIdentifier);
    if (lhs != null) found |= lhs.hasVariable(variableIdentifier);
    return found;
  }


  @Override
  public void collectVariables(Map<String, Variable> variableList) throws Exception {
    // Both operands add their variables into the same caller-supplied map.
    if (this.rhs != null) this.rhs.collectVariables(variableList);
    if (this.lhs != null) this.lhs.collectVariables(variableList);
  }
}
