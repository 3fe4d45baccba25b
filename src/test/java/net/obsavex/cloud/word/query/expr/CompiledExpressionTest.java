/*
 * Compiles expressions with Parser and runs them against an ExecutionContext that holds the one
 * variable $v. The tests cover precedence, negation, the conditional operator, decimal mode,
 * operator codes and the parent links of the compiled tree. run binds $v as text and returns the
 * result operand, which is read as a number or through toString.
 */
package net.obsavex.cloud.word.query.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/**
 * Expressions of custom indexes and rules, compiled by Parser and evaluated by CompiledExpression with variables
 * bound through an ExecutionContext.
 */
public class CompiledExpressionTest {

	/**
	 * $v is bound as a string. Comparisons such as "2" > 0 then have to treat it as a number.
	 */
	private static RpnOperand run(String expression, String v) throws Exception {
		ExecutionContext context = new ExecutionContext();
		context.setVariable("$v", v);
		return Parser.compile(expression).execute(context);
	}

	@Test
	public void arithmeticKeepsPrecedenceSignsAndDecimals() throws Exception {
		// With $v = 2: -(2 + 1) * 2 = -6, so the parentheses are evaluated before both the sign
		// and the multiplication.
		assertEquals(-6.0, run("-($v + 1) * 2", "2").getNumValue(), 0);
		CompiledExpression decimal = Parser.compile("$v / 3");
		decimal.setDecimalCalculation(true);
		ExecutionContext context = new ExecutionContext();
		context.setVariable("$v", "1.5");
		// In decimal mode 1.5 / 3 gives 0.5 as a BigDecimal. compareTo ignores scale, so 0.50
		// would pass as well.
		assertEquals(0, new java.math.BigDecimal("0.5").compareTo(decimal.execute(context).getDecimalValue()));
		// The variable is listed as v, without its $ sign.
		assertEquals(Arrays.asList("v"), Parser.compile("$v * 2").getVariables());
	}

	@Test
	public void negatedGroupsAndNotEqualInvertComparisons() throws Exception {
		assertEquals("false", run("!($v > 0)", "2").toString());
		assertEquals("true", run("!($v >= 5)", "2").toString());
		assertEquals("true", run("$v <> 3", "2").toString());
	}

	@Test
	public void conditionalAndLogicalOperatorsChooseBranches() throws Exception {
		// With $v = 2, $v < 2 fails, so the && is false and the else value 20 is chosen.
		assertEquals(20.0, run("$v > 0 && $v < 2 ? 10 : 20", "2").getNumValue(), 0);
	}

	@Test
	public void andBindsTighterThanOr() throws Exception {
		// If || bound tighter, (2 > 0 || 2 > 5) && 2 > 9 would be false. With && tighter, it is 2
		// > 0 || false, which is true.
		assertEquals("true", run("$v > 0 || $v > 5 && $v > 9", "2").toString());
	}

	@Test
	public void lessThanOrEqualKeepsItsOwnCode() {
		assertSame(OperatorType.CompLessThanEqual, OperatorType.valueOf(OperatorType.CompLessThanEqual.value()));
	}

	@Test
	public void negatingNotEqualGivesEqual() {
		RpnOperator op = new RpnOperator(new RpnToken("!="));
		op.setOpType(OperatorType.CompNotEqual);
		op.negate();
		assertEquals(OperatorType.CompEqual, op.getOpType());
	}

	@Test
	public void childrenPointBackToTheirParent() throws Exception {
		CompiledExpression compiled = Parser.compile("abs($v)");
		IExpression call = compiled.getChildren().get(0);
		assertSame(compiled, call.getParent());
		assertSame(call, call.getChildren().get(0).getParent());
	}

	@Test
	public void decimalDivisionGivesTheShortQuotient() throws Exception {
		// 1 / 10 is expected to print as 0.1 exactly, not as a long binary fraction.
		assertEquals("0.1", run("$v / 10", "1").toString());
	}

	@Test
	public void falseBranchMayCallAFunctionOfTwoArguments() throws Exception {
		// With $v = 2, the first test 2 > 1 picks 10. The second test 2 > 5 fails and falls to
		// min(2, 3) = 2.
		assertEquals(10.0, run("$v > 1 ? 10 : min($v, 3)", "2").getNumValue(), 0);
		assertEquals(2.0, run("$v > 5 ? 10 : min($v, 3)", "2").getNumValue(), 0);
	}

	@Test
	public void anOperandWithoutTextHasCharZero() {
		assertEquals(0, new RpnOperand().charValue());
		assertEquals(0, new RpnOperand("").charValue());
	}
}
