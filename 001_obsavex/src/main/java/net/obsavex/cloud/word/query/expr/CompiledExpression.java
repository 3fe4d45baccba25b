/*
 * Evaluates a formula held as a list of RPN elements and also builds a display tree of the same
 * formula from a separate token list. evaluate walks the RPN elements with an operand stack.
 * Identifiers are resolved through an optional ExecutionContext or through 26 single-letter
 * variables, operators are dispatched by group and functions by name, and the two conditional
 * element kinds jump by rewriting the loop index. Arithmetic uses BigDecimal unless
 * decimalCalculation is turned off, in which case it uses double. getChildren lazily turns the
 * token list into a tree of constants, variables, operators, groups and function calls, which
 * getExpression renders back to text. The single-letter variables live on the instance, so values
 * assigned during one execute call are seen by later calls.
 */
package net.obsavex.cloud.word.query.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CompiledExpression implements IExpression {
	/**
	 * Source for the display tree only; getChildren iterates it, so it must be set before the
	 * first getChildren, addChild, indexOf or insert call.
	 */
	private List<RpnToken> tokens;
	/**
	 * Elements in RPN order, read by evaluate and getVariables; it is independent of tokens.
	 */
	private List<RpnElement> rpnElements = new ArrayList<RpnElement>();
	/**
	 * When true, which is the default, + - * / \ and MOD go through calculateDecimal; otherwise
	 * they use double arithmetic.
	 */
	private boolean decimalCalculation = true;

	/**
	 * Only stored and returned by the accessors below; nothing in evaluation writes it.
	 */
	Exception occurredException;
	/**
	 * All start at 0.0. Only applyAssignment writes them, and resolveOperand reads them when the
	 * context has no value for a one-letter name.
	 */
	private double[] letterVariables = new double[26]; // values of the
														// single-letter
														// variables a-z

	public List<RpnElement> getRpnElements() {
		return rpnElements;
	}

	/**
	 * Add an RPN element
	 * 
	 * @param childToAdd
	 *            RpnElement to add to list
	 */
	public void add(RpnElement childToAdd) {
		// Elements must arrive in RPN order, because evaluate walks them by index and the condGoto
		// targets of conditional elements are indexes into this list.
		rpnElements.add(childToAdd);
	}

	public Exception getOccurredException() {
		return occurredException;
	}

	public void setOccuredException(Exception value) {
		occurredException = value;
	}

	public List<RpnToken> getTokens() {
		return tokens;
	}

	public void setTokens(List<RpnToken> value) {
		tokens = value;
	}

	/**
	 * Built once, on first access, from tokens; later changes to tokens do not rebuild it.
	 */
	private List<IExpression> children;

	@Override
	public List<IExpression> getChildren() {
		if (children == null) {
			// The field is assigned before the loop so that current.addChild on this, which calls
			// getChildren again, finds the collection instead of starting a second build.
			children = new ExpressionCollection(this);

			IExpression current = this;
			// Holds the enclosing node for each open function call or group. It starts with this,
			// so one unmatched GroupEnd returns to the root; a second one empties the stack, and
			// the pop exception is printed while current stays unchanged.
			java.util.Stack<IExpression> callFnStack = new java.util.Stack<IExpression>();
			callFnStack.push(this);

			for (int i = 0; i < tokens.size(); i++) {
				RpnToken token = tokens.get(i);
				switch (token.getElementType()) {
				case Literal:
				case HexLiteral:
				case UCLiteral:
				case Constant:
					current.addChild(new FormulaConst(token.strValue, token));
					break;
				case Identifier:
					current.addChild(new FormulaVar(token));
					break;

				case Function:
					IExpression fc = new FunctionCall(token);
					current.addChild(fc);
					// The enclosing node is saved, and the new node becomes the parent of the
					// following tokens until a GroupEnd pops back.
					callFnStack.push(current);
					current = fc;
					break;
				case GroupStart:
					IExpression expr = new FormulaGroup();
					current.addChild(expr);
					callFnStack.push(current);
					current = expr;
					break;
				case GroupEnd:
					// #region 收束表达式
					try {
						current = callFnStack.pop();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// #endregion
					break;
				case Operator:
					current.addChild(FormulaOperator.Parse(token.strValue));
					break;
				// Conditional and assignment tokens produce no node, so they never appear in the
				// tree or in getExpression output.
				case CondFalse:
				case CondTrue:
				case Assignment:
				default:
					break;
				}
			}
		}
		return children;
	}

	@Override
	public void addChild(IExpression child) {
		if (child == null)
			return;
		// getChildren never returns null once tokens is set, so the new child is always appended
		// at the end of the collection; unlike insert, no parent is set.
		if (getChildren() == null)
			children = new ExpressionCollection(this);
		getChildren().add(getChildren().size(), child);
	}

	public CompiledExpression() {
	}

	public boolean isDecimalCalculation() {
		return decimalCalculation;
	}

	public void setDecimalCalculation(boolean decimalCalculation) {
		this.decimalCalculation = decimalCalculation;
	}
	/**
	 * Builds an operand for an identifier, using the qualifier as a dotted prefix, so qualifier r
	 * and name t look up "r.t". The order is pi first, then the context, then the letter
	 * variables, and finally a null decimal.
	 */
	private RpnOperand resolveOperand(RpnToken rpnOp, ExecutionContext context) {
		String fieldId = rpnOp.strValue;
		if (rpnOp.isQualified()) {
			fieldId = rpnOp.qualifier + "." + fieldId;
		}

		RpnOperand result = null;
		// Matched case-insensitively, so "PI" and "Pi" also give Math.PI. This branch sets no
		// field name.
		if ("pi".equals(fieldId.toLowerCase())) {
			result = new RpnOperand(Math.PI);
		} else {
			// A context value wins even for a one-letter name, so the letter variable is ignored
			// whenever the context supplies the name.
			Object val = context != null?context.getVariable(fieldId):null;
			if (val != null) {
				if (val instanceof BigDecimal) {
					result = new RpnOperand((BigDecimal) val);
				} else {
					result = new RpnOperand(val.toString());
				}
			}
			if (result == null) {
				double dbl = 0d;
				if (fieldId.length() == 1
						&& Character.isLetter(fieldId.charAt(0))) { // a-z
					// The lower-cased character minus 97 ('a') gives the slot, so "C" reads
					// letterVariables[2].
					int fieldIdInt = (int) fieldId.toLowerCase().charAt(0);
					dbl = letterVariables[fieldIdInt - 97];
					result = new RpnOperand(dbl);
				} else {
					// Any other unknown name becomes a null decimal operand; calculateDecimal
					// skips it for + and -, and nvl replaces it.
					result = new RpnOperand((java.math.BigDecimal) null);
				}
			}
			// Kept so that an assignment can find which letter variable the destination operand
			// came from.
			result.setFieldName(fieldId);
		}
		return result;
	}

	/**
	 * Return the names of the variables referenced by the expression, without
	 * a leading '$'; "pi" is excluded.
	 * 
	 * @return list of variable names
	 */
	public List<String> getVariables() {
		List<String> result = new ArrayList<String>();
		// Walks the RPN elements rather than the tokens, so a name used twice is listed twice. For
		// example, "$abc " is returned as "abc".
		for (RpnElement re : rpnElements) {
			switch (re.elementType) {
			case Identifier:
				RpnToken rt = (RpnToken) re;
				String name = rt.strValue;
				if (rt.isQualified()) {
					name = rt.qualifier + "." + name;
				}
				if ("pi".equals(name.toLowerCase())) {
				}else{
					result.add(StringUtils.startsWith(name, "$")?name.substring(1).trim():name.trim());
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Execute the expression with an empty context
	 * 
	 * @return Return RpnOperand
	 */
	public RpnOperand execute() throws Exception {
		// With no elements, the result is a default-constructed operand and no evaluation happens.
		if (rpnElements.size() == 0) {
			return new RpnOperand();
		} else {
			return evaluate(rpnElements, new ExecutionContext());
		}
	}

	/**
	 * Execution the expression with context
	 * 
	 * @return Return RpnOperand
	 */
	public RpnOperand execute(ExecutionContext ctx) throws Exception {
		// ctx may be null; resolveOperand then falls straight through to pi, the letter variables
		// or the null operand.
		if (rpnElements.size() == 0) {
			return new RpnOperand();
		} else {
			return evaluate(rpnElements, ctx);
		}
	}
	/**
	 * Evalute the expression
	 * 
	 * @param reds
	 *            Array containing expression elements in RPN format
	 * @param ctx
	 *            每次计算的上下文，可为空
	 * @return the result operand
	 */
	private RpnOperand evaluate(List<RpnElement> reds, ExecutionContext ctx) throws Exception {

		// Every element except the two conditional kinds pushes currentOperand after the switch. A
		// valid list leaves exactly one operand here.
		java.util.Stack<RpnOperand> evalStack = new java.util.Stack<RpnOperand>();
		RpnOperand currentOperand = null;

		for (int i = 0; i < reds.size(); i++) {
			RpnElement re = reds.get(i);
			switch (re.elementType) {
			case Literal:
			case Constant:
				currentOperand = new RpnOperand((RpnToken) re);
				break;
			case Identifier:

				currentOperand = resolveOperand((RpnToken) re, ctx);

				break;
			case Function:

				int args;
				RpnFunction rf = (RpnFunction) re;
				args = rf.argCount;

				RpnOperand[] ops;
				// Arguments are popped in reverse so that ops[0] is the first argument; with 5
				// then 7 pushed, min receives [5, 7].
				if (evalStack.size() >= args) {
					ops = new RpnOperand[args];
					for (int ii = args - 1; ii >= 0; ii--) {
						ops[ii] = evalStack.pop();
					}
					currentOperand = callFunction(rf, ops);
				} else {
					throwInsufficientOperands("function", re.strValue);
				}
				break;

			case GroupStart:
				// a negated group yields the logical NOT of its value
				if (((RpnToken) re).isNegate()) {
					// The group's value is already on the stack. A value of 3 gives 0, and -2 or 0
					// gives 1, returned as a logical operand.
					RpnOperand groupValue = evalStack.pop();
					currentOperand = new RpnOperand(Double.compare(groupValue.numValue, 0) == 1 ? 0 : 1, true);
				}
				break;

			case Operator:
				RpnOperator rp = (RpnOperator) re;

				RpnOperand op1 = null;
				RpnOperand op2 = null;
				// A one-operand operator pops its real operand into op1 and gets a 0.0 placeholder
				// as op2. If the stack is empty, the else branch leaves op2 null and the check
				// below throws.
				if (rp.isMonadic() && evalStack.size() >= 1) {
					op2 = new RpnOperand(0.0); // operand not used for these
												// ops
					op1 = evalStack.pop();
				} else {
					// The top of the stack is the right operand and the one below it is the left,
					// so pushing 7 then 2 for Minus gives op2=7, op1=2 and the result 7 - 2 = 5.
					if (evalStack.size() >= 2) {
						op1 = evalStack.pop();
						op2 = evalStack.pop();
					}
				}

				if (op2 == null) {
					throwInsufficientOperands("operator", re.strValue);

				}

				currentOperand = applyOperator(rp, op2, op1);

				break;

			case CondTrue:
			case CondFalse:
				rp = (RpnOperator) re;

				// CondTrue jumps when the popped value is 0; CondFalse always
				// jumps

				if (evalStack.size() >= 1) {
				} else {
					throwInsufficientOperands("operator", re.strValue);
				}
				// i is set to condGoto - 1 because the loop's i++ then lands exactly on condGoto;
				// with condGoto 9, element 9 runs next. The continue skips the push, and CondFalse
				// jumps without popping anything.
				if (rp.opType == OperatorType.CondTrue) {
					if (evalStack.pop().numValue == 0) {
						i = rp.condGoto - 1;
					}
				} else {
					i = rp.condGoto - 1;
				}
				continue;

			case Assignment:

				// At least two operands are needed. The top one is the value and the one below it
				// is the destination; the destination must carry a field name from resolveOperand.
				if (evalStack.size() > 1) {
					op1 = evalStack.pop(); // operand
					op2 = evalStack.pop(); // destination variable
					currentOperand = applyAssignment((RpnOperator) re, op2, op1);
				} else {
					throwInsufficientOperands("assignment", re.strValue);
				}

				break;

			default:
				break;
			}
			evalStack.push(currentOperand);
		}

		// Leftover or missing operands, for example from two values with no operator, end in an
		// exception instead of a result.
		if (evalStack.size() != 1) {
			throwInsufficientOperands("result", "");
		}

		currentOperand = evalStack.pop();
		return currentOperand;
	}

	/**
	 * Always throws, which is why callers continue without a return after calling it.
	 */
	private void throwInsufficientOperands(String opType, String token)
			throws Exception {

		String msg = "Insufficiant operands on stack for " + opType + ": "
				+ token;
		throw new Exception(msg);

	}
	/**
	 * Apply an assignment operator to a single-letter variable a-z
	 */
	private RpnOperand applyAssignment(RpnOperator rp, RpnOperand op1,
			RpnOperand op2) {
		// Uses the first character of the destination's field name, so "x" maps to slot 23; op1 is
		// the destination and op2 is the value here.
		int fieldIdInt = ((int) (op1.getFieldName().toLowerCase().charAt(0)) - 97);

		double a = op2.numValue;
		double b = letterVariables[fieldIdInt];
		// An assignment type not listed below leaves a as the value, which makes it a plain store.
		// For example, x=10 with AssignMinus 3 stores 7.
		switch (rp.opType) {
		case AssignPlus:
			a = b + a;
			break;
		case AssignMinus:
			a = b - a;
			break;
		case AssignMultiply:
			a = b * a;
			break;
		case AssignDivide:
			a = b / a;
			break;
		// Only the divisor is truncated, so 7 with divisor 2.9 becomes 7 / 2 = 3.5.
		case AssignIntegerDivide:
			a = b / (int) a;
			break;
		case AssignRemainder:
			a = b % a;
			break;
		}
		// The stored value persists on this instance for later execute calls, and the new value is
		// also pushed as the result.
		letterVariables[fieldIdInt] = a;
		return new RpnOperand(a);
	}

	private RpnOperand applyOperator(RpnOperator operator, RpnOperand op2,
			RpnOperand op1) throws Exception {

		RpnOperand result = null;

		// An operator whose group is none of the four listed here causes an exception.
		switch (operator.opGroup) {
		case Arithmetic:
			result = calculateArithmetic(operator, op2, op1);
			break;

		case Comparison:
			result = compareOperands(operator, op2, op1);
			break;

		case Logical:
			result = logicalOperate(operator, op2, op1);
			break;

		case Bitwise:
			result = bitwiseOperate(operator, op2, op1);
			break;

		default:
			throw new Exception("Invalid operator: " + operator.toString());

		}
		return result;
	}

	/**
	 * Calculate arithmetic result
	 */
	private RpnOperand calculateArithmetic(RpnOperator rp, RpnOperand op2,
			RpnOperand op1) throws Exception {
		// Both branches receive the left operand as op2 and the right operand as op1.
		if(decimalCalculation){
			return calculateDecimal(rp,op2,op1);
		}else{
			boolean stringOp = false;
	
			String resultString = "";
			double resultValue = 0;
	
			// check for string operands
	
			double a = op2.getNumValue();
			double b = op1.getNumValue();
	
			// A NaN number value marks a string operand. Only + is allowed, and it concatenates
			// left then right, so "ab" + 1 gives a string.
			if (Double.isNaN(a) || Double.isNaN(b)) { // one or both operands
														// are strings
				if (rp.opType != OperatorType.Plus) {
					throw new Exception("Invalid String operation: "
							+ rp.strValue);
				}
				stringOp = true;
			}
	
			switch (rp.opType) {
			case Plus: /// | $op1 $op2 +
				if (stringOp) {
					// calculate a string value
					resultString = op2.getStrValue() + op1.getStrValue();
				} else {
					resultValue = (op2.numValue + op1.numValue);
				}
				break;
	
			case Minus: /// | $op1 $op2 -
				resultValue = ((op2.numValue) - (op1.numValue));
				break;
	
			case Multiply: /// | $op1 $op2 *
				resultValue = ((op2.numValue) * (op1.numValue));
				break;
	
			case Divide: /// | $op1 $op2 /
			case IntegerDivide: /// | $op1 $op2 \
	
				resultValue = ((op2.numValue) / (op1.numValue));
				// The int cast truncates toward zero, so -7 \ 2 gives -3.5 and then -3. A zero
				// divisor gives Infinity or NaN here without an exception.
				if (rp.opType == OperatorType.IntegerDivide) {
					resultValue = (int) resultValue;
				}
				break;
	
			case Remainder: /// | $op1 $op2 MOD
				resultValue = ((op2.numValue) % (op1.numValue));
				break;
			} // switch
	
			RpnOperand result;
			if (stringOp) {
				result = new RpnOperand(resultString);
			} else {
				result = new RpnOperand(resultValue);
			}
			return result;
		}
	}

	/**
	 * Arithmetic on BigDecimal values; a null operand is skipped for + and -
	 */
	private RpnOperand calculateDecimal(RpnOperator rp, RpnOperand op2,
			RpnOperand op1) throws Exception {
		boolean stringOp = false;

		String resultString = "";
		BigDecimal resultDecimal=BigDecimal.ZERO;

		// check for string operands

		double a = op2.getNumValue();
		double b = op1.getNumValue();

		if (Double.isNaN(a) || Double.isNaN(b)) { // one or both operands are
													// strings
			if (rp.opType != OperatorType.Plus) {
				throw new Exception("Invalid String operation: " + rp.strValue);
			}
			stringOp = true;
		}

		switch (rp.opType) {
		case Plus: /// | $op1 $op2 +
			if (stringOp) {
				// calculate a string value
				resultString = op2.getStrValue() + op1.getStrValue();
			} else {
				// A null side returns the other operand object itself, so null + 5 yields that 5
				// operand.
				if(op2.nullFlag)return op1;
				if(op1.nullFlag)return op2;
				resultDecimal = op2.getDecimalValue()
						.add(op1.getDecimalValue());
			}
			break;

		case Minus: /// | $op1 $op2 -
			// A null left side with a value on the right negates it, so null - 5 gives -5. Two
			// nulls return the right-hand null operand.
			if(op2.nullFlag)return op1.nullFlag?op1:new RpnOperand(BigDecimal.ZERO.subtract(op1.getDecimalValue()));
			if(op1.nullFlag)return op2;
			resultDecimal = op2.getDecimalValue()
					.subtract(op1.getDecimalValue());
			break;

		case Multiply: /// | $op1 $op2 *
			resultDecimal = op2.getDecimalValue()
					.multiply(op1.getDecimalValue());
			break;

		case Divide: /// | $op1 $op2 /
		case IntegerDivide: /// | $op1 $op2 \

			try {
				// Division goes through double, and the quotient is converted through its
				// shortest decimal string, so 1/10 gives 0.1 while 1/3 keeps double precision.
				// Dividing by zero gives Infinity or NaN, BigDecimal.valueOf throws, and the
				// result becomes a null BigDecimal instead of an exception.
				resultDecimal = BigDecimal.valueOf(op2.numValue/op1.numValue);
				if (rp.opType == OperatorType.IntegerDivide) {
					// intValue truncates toward zero, so 7 \ 2 gives 3.5 and then 3.
					resultDecimal = new BigDecimal(resultDecimal.intValue());
				}
			} catch (Throwable e) {
				resultDecimal = null;
			}
			break;

		case Remainder: /// | $op1 $op2 MOD
			// new BigDecimal(double) keeps the exact binary value, unlike the valueOf used for
			// division. A zero divisor gives NaN, and the constructor's NumberFormatException is
			// not caught here.
			resultDecimal = new BigDecimal(op2.numValue%op1.numValue);
			break;
		} // switch

		RpnOperand result;
		if (stringOp) {
			result = new RpnOperand(resultString);
		} else {
			result = new RpnOperand(resultDecimal);
		}
		return result;	

		
	}
	/**
	 * Return 1.0 if the comparison holds, otherwise 0.0
	 */
	private RpnOperand compareOperands(RpnOperator rp, RpnOperand op2,
			RpnOperand op1)

	{
		int comparison; // positive for greater than, 0 for equal, negative for less than
		boolean compareStrings = false;
		// Strings are compared only when both sides are strings. Mixed operands compare number
		// values, and Double.compare orders NaN above every number.
		compareStrings = (op2.stringType && op1.stringType);

		if (compareStrings) {
			// String comparison
			comparison = op2.stringValue.compareTo(op1.stringValue);
		} else {
			// Numeric comparison
			comparison = Double.compare(op2.numValue, op1.numValue);
		}

		double result = 0;

		// For example, "abc" against "abd" gives a negative comparison, so CompLessThan yields 1
		// and CompEqual yields 0.
		switch (rp.opType) {
		case CompEqual:
			if ((comparison == 0)) {
				result = 1;
			}
			break;

		case CompNotEqual:
			if ((comparison != 0)) {
				result = 1;
			}
			break;

		case CompGreater:
			if ((comparison > 0)) {
				result = 1;
			}
			break;

		case CompGreaterEqual:
			if ((comparison >= 0)) {
				result = 1;
			}
			break;

		case CompLessThan:
			if ((comparison < 0)) {
				result = 1;
			}
			break;

		case CompLessThanEqual:
			if ((comparison <= 0)) {
				result = 1;
			}
			break;

		} // switch

		return new RpnOperand(result, true);
	}

	/**
	 * Apply bitwise operators (AND, OR, XOR)
	 */
	private RpnOperand bitwiseOperate(RpnOperator rp, RpnOperand op2,
			RpnOperand op1) throws Exception {

		double a = op2.numValue;
		double b = op1.numValue;

		if (Double.isNaN(a) || Double.isNaN(b)) { // one or both operands are
													// strings
			throw new Exception("Bitwise operation not defined for strings");
		}

		// round both values down to whole numbers
		double a2 = Math.round(a);
		// Math.round rounds half up, and stepping back when it overshoots gives the floor. So 2.5
		// gives 3 and then 2, and -2.5 gives -2 and then -3.
		if (a2 > a) {
			a2 = a2 - 1.0;
		}

		a = a2;

		double b2 = Math.round(b);
		if (b2 > b) {
			b2 = b2 - 1.0;
		}

		b = b2;

		// The casts truncate the now-whole values to long, and the result is returned as a long
		// operand.
		long aLong = (long) a;
		long bLong = (long) b;
		long cLong = 0;

		switch (rp.opType) {
		case BitwiseAnd: /// | $op1 $op2 AND | bitwise AND
			cLong = aLong & bLong;
			break;

		case BitwiseOr: /// | $op1 $op2 OR | bitwise OR
			cLong = aLong | bLong;
			break;

		case BitwiseXor: /// | $op1 $op2 XOR | bitwise XOR
			cLong = aLong ^ bLong;
			break;

		}

		return new RpnOperand(cLong);
	}

	/**
	 * Apply logical operators (AND, OR, NOT)
	 */
	private RpnOperand logicalOperate(RpnOperator rp, RpnOperand op2,
			RpnOperand op1) {
		double result = 0;

		boolean aFlag = false;
		boolean bFlag = false;

		// Truth means Double.compare puts the value above 0, so 0 and negatives are false while
		// NaN counts as true.
		if (Double.compare(op1.numValue, 0) == 1) {
			bFlag = true;
		}

		if (Double.compare(op2.numValue, 0) == 1) {
			aFlag = true;
		}

		switch (rp.opType) {
		case LogicalAnd:
			if (aFlag && bFlag) {
				result = 1;
			}
			break;

		case LogicalOr:
			if (aFlag || bFlag) {
				result = 1;
			}
			break;

		// Only op1 is read, which matches the evaluate path where op1 is the real operand and op2
		// is the 0.0 placeholder.
		case Negation: /// | | $op1 NOT
			if (bFlag) {
				result = 0;
			} else {
				result = 1;
			}
			break;

		} // switch

		return new RpnOperand(result, true);
	}

	/**
	 * Call internal and custom defined functions
	 * 
	 * @param args
	 *            Array of RpnOperand arguments
	 * @return the function result
	 */
	private RpnOperand callFunction(RpnFunction function, RpnOperand[] args)
			throws Exception {
		Object result = 0;
		int argErr = 0;
		boolean logicalResult = false;

		// Function names match regardless of case, so "MIN" and "Min" both select min.
		String function_name = function.getName().toLowerCase();

		if ("min".equals(function_name)) {
			if (args.length != 2) {
				argErr = 1;
			} else {
				result = Math.min(args[0].numValue,
						args[1].numValue);
			}
		} else if ("max".equals(function_name)) {
			if (args.length != 2) {
				argErr = 1;
			} else {
				result = Math.max(args[0].numValue,
						args[1].numValue);
			}
		} else if ("nvl".equals(function_name)) {
			if (args.length != 2) {
				argErr = 1;
			} else {
				// The first argument is kept unless it is null or an empty or null string; in that
				// case the second operand is returned unchanged.
				result = args[0];

				if (args[0].nullFlag
						|| (args[0].stringType && StringUtils
								.isEmpty(args[0].stringValue)))
				{
					result = args[1];

				}
			}
		} else if ("if".equals(function_name)) {
			if (args.length != 3) {
				argErr = 1;
			} else {
				// Only a condition of exactly 1 picks the second argument; 2, 0.5 or NaN pick the
				// third.
				if (args[0].numValue == 1) {
					result = args[1];
				} else {
					result = args[2];
				}
			}
		} else if ("abs".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				if (args[0].nullFlag) {
					result = args[0];
				} else {
					result = Math.abs(args[0].numValue);
				}
			}
		} else if ("not".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = Double.compare(args[0].numValue, 0) == 1 ? 0
						: 1;
				logicalResult = true;
			}

		} else if ("trim".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = StringUtils.isEmpty(args[0].stringValue) ? ""
						: args[0].stringValue.trim();
			}

		} else if ("trunc".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {

				// The int cast truncates toward zero, so -2.7 gives -2.
				result = (int) args[0].numValue;
			}

		} else if ("round".equals(function_name)) {
			if (args.length == 1) {
				// With one argument, Math.round rounds half up and returns a long, so 2.5 gives 3
				// and -2.5 gives -2.
				result = Math.round(args[0].numValue);
			} else if (args.length == 2) {
				try {
					if (args[0].nullFlag) {
						result = null;
					} else {
						int p1 = (int) args[1].numValue;
						// With two arguments, the second is the scale and ties go to the even
						// digit, so 2.345 at scale 2 gives 2.34 while 2.355 gives 2.36. A null
						// value gives a null result.
						result = args[0].getDecimalValue().setScale(p1,
								RoundingMode.HALF_EVEN);
					}
				} catch (Throwable ex) {
					// Any failure while scaling is reported as a wrong argument count.
					argErr = 1;
				}
			} else {
				argErr = 1;
			}
		} else if ("sin".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = Math.sin(args[0].numValue);
			}

		} else if ("cos".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = Math.cos(args[0].numValue);
			}
		} else if ("tan".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = Math.tan(args[0].numValue);
			}

		} else if ("cot".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = 1 / Math.tan(args[0].numValue);
			}
		} else if ("sqrt".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = Math.sqrt(args[0].numValue);
			}

		} else if ("sqr".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = args[0].numValue
						* args[0].numValue;
			}

		} else if ("length".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = StringUtils.isEmpty(args[0].stringValue) ? 0
						: args[0].stringValue.length();
			}

		} else if ("sum".equals(function_name)) {
			// Accepts any number of arguments; with none, the sum is 0.0.
			double sum = 0;
			for (RpnOperand op : args) {
				sum += op.numValue;
			}
			result = sum;

		} else if ("log".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = Math.log10(args[0].numValue);
			}
		} else if ("ln".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = Math.log(args[0].numValue);
			}
		} else if ("exp".equals(function_name)) {
			if (args.length != 1) {
				argErr = 1;
			} else {
				result = Math.exp(args[0].numValue);
			}

		} else {
			throw new Exception("Undefined function: " + function.getName());
		}

		// The count check runs after the branch, so a wrong count always ends in an exception
		// naming the function and the count received.
		if (argErr != 0) {
			throw new Exception(
					"Incorrect number of arguments passed to function: "
							+ function.getName() + " (" + args.length + ")");

		}
		// The branch result is boxed as Object, and its runtime type picks the operand form: Math
		// results are Double, round is Long, and trunc and length are Integer.
		if (result instanceof Double) {
			return new RpnOperand((double) result, logicalResult);
		}
		if (result instanceof Long) {
			return new RpnOperand((long) result, logicalResult);
		}
		if (result instanceof Integer) {
			return new RpnOperand((int) result, logicalResult);
		}
		// nvl, if and abs on a null pass an existing operand through unchanged. trim's String
		// reaches the toString case below.
		if (result instanceof RpnOperand)
			return (RpnOperand) result;
		if (result instanceof BigDecimal)
			return new RpnOperand((BigDecimal) result);
		if (result != null)
			return new RpnOperand(result.toString());

		// Only a null result, from round on a null value, reaches this point; it returns an
		// operand flagged as null.
		RpnOperand os = new RpnOperand();os.nullFlag=true;
		return os;
	}

	@Override
	public String getImageKey() {
		return "FormulaExpression";
	}

	@Override
	public String getText() {
		return "校验表达式";
	}

	private void appendExpression(IExpression exp, StringBuilder sb,
			boolean sampleData) {
		// Recursive renderer for nested groups and call arguments. Only the five known node types
		// produce text, and any other node is skipped.
		for (IExpression b : exp.getChildren()) {
			IExpression rn = b;
			FormulaVar var = rn instanceof FormulaVar ? (FormulaVar) rn : null;

			// A variable is shown as " $" plus its mapped alias when mapping info exists,
			// otherwise as its raw token text. In sample mode, the variable's own sample data is
			// used.
			if (var != null)
				sb.append(sampleData ? var.getSampleData()
						: " $" + (var.getMapInfo() != null ? var.getMapInfo()
								.getAlias() : var.getRpnToken().getStrValue()));
			else if (rn instanceof FormulaOperator) {
				FormulaOperator op = (FormulaOperator) rn;
				sb.append(" ").append(op.getSign()).append(" ");
			} else if (rn instanceof FormulaConst) {
				FormulaConst fc = (FormulaConst) rn;
				sb.append(" ").append(fc.getValue()).append(" ");
			} else if (rn instanceof FormulaGroup) {
				sb.append(" ( ");
				if (b.getChildren().size() > 0) {
					appendExpression(b, sb, sampleData);
				}
				sb.append(" ) ");
			} else if (rn instanceof FunctionCall) {
				FunctionCall fn = (FunctionCall) rn;
				sb.append(fn.functionName).append(" ( ");
				if (b.getChildren().size() > 0) {
					appendExpression(b, sb, sampleData);
				}
				sb.append(" ) ");
			}
		}
	}

	/**
	 * 返回此表达式的全部字符串
	 * 
	 * @param check
	 *            为 true 时以样例值代替变量（顶层变量为 1）
	 * @return 表达式字符串，无子节点时为 null
	 */
	public String getExpression(boolean check) {
		if (getChildren() == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// Same rendering as appendExpression for the top level. For children var a, operator + and
		// constant 2, the result is " $a +  2 ".
		for (IExpression b : getChildren()) {
			IExpression rn = b;
			FormulaVar var = rn instanceof FormulaVar ? (FormulaVar) rn : null;

			// In check mode, only top-level variables become "1"; nested ones get their sample
			// data from appendExpression.
			if (var != null)
				sb.append(check ? "1"
						: " $" + (var.getMapInfo() != null ? var.getMapInfo()
								.getAlias() : var.getRpnToken().strValue));
			else if (rn instanceof FormulaOperator) {
				FormulaOperator op = (FormulaOperator) rn;
				sb.append(" ").append(op.getSign()).append(" ");
			} else if (rn instanceof FormulaConst) {
				FormulaConst fc = (FormulaConst) rn;
				sb.append(" ").append(fc.getValue()).append(" ");
			} else if (rn instanceof FormulaGroup) {
				sb.append(" ( ");
				if (b.getChildren() != null && b.getChildren().size() > 0) {
					appendExpression(b, sb, check);
				}
				sb.append(" ) ");
			} else if (rn instanceof FunctionCall) {
				FunctionCall fn = (FunctionCall) rn;
				sb.append(fn.functionName).append(" ( ");
				if (b.getChildren().size() > 0) {
					appendExpression(b, sb, check);
				}
				sb.append(" ) ");
			}
		}
		return sb.toString();
	}

	@Override
	public CompiledExpression findModel() {
		return this;
	}

	/**
	 * The compiled expression is the root of the tree, so it keeps no parent and getParent returns
	 * null.
	 */
	@Override
	public void setParent(IExpression value) {

	}

	@Override
	public IExpression getParent() {
		return null;
	}

	@Override
	public IExpression getNextExpression() {
		return null;
	}

	@Override
	public int indexOf(IExpression child) {
		if(this.getChildren() == null || child == null) return -1;
		// getChildren is called first so that the lazy build has filled children before it is
		// searched.
		return children.indexOf(child);
	}

	@Override
	public void insert(int index, IExpression child) {
		if(child == null) return ;
		if(this.getChildren() == null) this.children = new ExpressionCollection(this);
		this.getChildren().add(index ,child);
		// Unlike addChild, insert also links the child back to this node as its parent.
		child.setParent(this);
	}
}
