/*
 * Wraps one textual expression for compiling and evaluation. The constructor maps non-breaking and
 * ideographic spaces to plain spaces and rewrites the word operators " and ", " or " and "<>" into
 * "&&", "||" and "!=", so the Parser only ever sees the symbolic forms. compile() passes the
 * normalized text to Parser.compile; on success it keeps the compiled form and its child list and
 * sets the valid flag, and on any exception it prints the trace and clears the flag. parseTree()
 * compiles on demand and returns the compiled form as JSON, or an empty string when compilation
 * fails.
 */
package net.obsavex.cloud.word.query.impl;

import java.util.List;

import net.obsavex.cloud.word.query.expr.CompiledExpression;
import net.obsavex.cloud.word.query.expr.ExecutionContext;
import net.obsavex.cloud.word.query.expr.IExpression;
import net.obsavex.cloud.word.query.expr.Parser;
import net.obsavex.cloud.word.query.expr.RpnOperand;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.xbrl.word.utils.JSonHelper;

public class IndexExpression {

	private String normalizedExpr;

	private String sourceExpr;

	public IndexExpression() {
	}

	@JsonIgnore
	public String getSourceExpr() {
		return sourceExpr;
	}

	/**
	 * Parallel arrays: entry i of sourceOperators is replaced by entry i of replacementOperators.
	 * The word operators keep their surrounding spaces and the match is case-sensitive, so "a and
	 * b" becomes "a && b" but "a AND b" and "a and(b)" are left as they are.
	 */
	private static final String[] sourceOperators = { " and ", " or ", "<>" };
	private static final String[] replacementOperators = { " && ", " || ",
			"!=" };
	private CompiledExpression compiledExpression;

	public IndexExpression(String expr) {

		if (expr == null)
			expr = "";
		// Null becomes an empty string first so the replace calls cannot fail. Spaces are
		// normalized before the operator replacement because " and " only matches ordinary spaces.
		sourceExpr = expr.replace('\u00a0', ' ').replace('\u3000', ' ');
		normalizedExpr = StringUtils.replaceEach(sourceExpr, sourceOperators,
				replacementOperators);
	}

	private List<IExpression> children;

	public List<IExpression> getChildren() {
		return children;
	}

	@JsonIgnore
	public CompiledExpression getCompiledExpression() {
		return compiledExpression;
	}

	public boolean compile() {
		CompiledExpression e;
		try {
			e = Parser.compile(normalizedExpr);
			children = e.getChildren();
			compiledExpression = e;
			valid = true;
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		valid = false;
		return false;
	}

	private boolean valid;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String parseTree() {
		// While compiledExpression stays null, every call tries to compile again, so an expression
		// that fails is reparsed and its trace printed each time.
		if (compiledExpression == null)
			compile();
		String s = "";
		if (compiledExpression != null) {
			s = JSonHelper.fromObject(compiledExpression);
		}
		return s;
	}

	/**
	 * Demonstration: compiles an arithmetic expression, prints its children, evaluates it with $v1
	 * and $v2 bound to padded numeric strings, then prints the object's JSON.
	 */
	public static void main(String[] args) throws Exception {
		IndexExpression iexpr = new IndexExpression(
				" -1 + $v2 + trunc($v1) + ($1 * $2)");
		if (!iexpr.compile())
			return;
		for (IExpression exp : iexpr.getChildren())
			System.out.println(exp.toString());
		ExecutionContext ctxt = new ExecutionContext();
		ctxt.setVariable("$v1", "-2  ");
		ctxt.setVariable("$v2", "2  ");
		RpnOperand value = iexpr.getCompiledExpression().execute(ctxt);
		System.out.println(value.toString());

		String json = JSonHelper.fromObject(iexpr);
		System.out.println(json);
	}

}
