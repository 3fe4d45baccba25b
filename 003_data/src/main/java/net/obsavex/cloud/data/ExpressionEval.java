/*
 * Evaluates expressions against a data initializer's parameters by compiling each expression and
 * running it with this object as the context that resolves variables. Results come back as a
 * boolean or a string. Evaluation errors are logged and replaced by a default.
 */
package net.obsavex.cloud.data;

import net.obsavex.cloud.word.query.expr.ExecutionContext;
import net.obsavex.cloud.word.query.expr.Parser;
import net.obsavex.cloud.word.query.expr.RpnOperand;
import net.obsavex.fusion.data.api.DataBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressionEval extends ExecutionContext {
    private static final Logger logger = LoggerFactory.getLogger(ExpressionEval.class);
    private HtmlDataInitializer dataInitializer;

    public ExpressionEval(HtmlDataInitializer builder) {
        dataInitializer = builder;
    }

    /**
     * A name like "$year" is first looked up as "year", and if that gives null it is looked up as
     * "$year"; names without '$' are looked up as given.
     */
    @Override
    public Object getVariable(String name) {
        Object ret = null;
        if (name != null && name.startsWith("$"))
            ret = this.dataInitializer.getParam(name.substring(1));
        if (ret == null)
            return this.dataInitializer.getParam(name);
        return ret;
    }

    /**
     * Numbers count as true from 1 up, so 0.5 is false; other results are true only for "true" in
     * any case, "1" or "是". A null result or any exception returns defVal.
     */
    public boolean evalAsBoolean(String expr, boolean defVal) {
        try {
            RpnOperand result = Parser.compile(expr).execute(this);
            if (result == null)
                return defVal;
            if (result.isBoolean())
                return "true".equals(result.toString());
            else if (result.isNumeric()) {
                return result.getNumValue() >= 1;
            } else {
                String s = result.toString();
                return "true".equalsIgnoreCase(s) || "1".equals(s) || "是".equals(s);
            }
        } catch (Exception e) {
            logger.error(String.format("[%s] execute expr: [%s]", DataBuilder.currentTraceId(), expr), e);
            return defVal;
        }
    }

    /**
     * Returns null both when the result is null and when evaluation fails.
     */
    public String evalAsString(String expr) {
        try {
            RpnOperand result = Parser.compile(expr).execute(this);
            return result == null ? null : result.toString();
        } catch (Exception e) {
            logger.error("execute expr: " + expr, e);
            return null;
        }
    }

}
