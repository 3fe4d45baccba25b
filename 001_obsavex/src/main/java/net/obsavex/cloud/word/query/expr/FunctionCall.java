/*
 * Function-call node identified by a function name and an optional alias. A static registry holds
 * four built-in calls, each mapping a short alias to a prefixed name with one argument. parse
 * looks up expression text by either form, and display text prefers the alias.
 */
package net.obsavex.cloud.word.query.expr;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

public class FunctionCall extends Expression {
    public String functionName;

    /**
     * Set only by the constructor that takes a count; it is zero otherwise.
     */
    @JsonIgnore
    public int argCount;

    private String aliasName;

    public String getAliasName() {
        return aliasName;
    }

    @Override
    public String getKind() {
        return "function";
    }

    @Override
    public String toString() {
        return functionName + "()";
    }

    public FunctionCall(String name, RpnToken rpnToken) {
        super(rpnToken);
        this.functionName = name;
    }

    public FunctionCall(String name, int count, RpnToken rpnToken) {
        super(rpnToken);
        this.functionName = name;
        this.argCount = count;
    }

    public FunctionCall alias(String name) {
        this.aliasName = name;
        return this;
    }

    public FunctionCall(RpnToken rpnToken) {
        super(rpnToken);
        // Takes the name from the token's string value. A null token gives a null name.
        this.functionName = rpnToken != null ? rpnToken.getStrValue() : null;
    }

    @Override
    public FunctionCall cloneNew() {
        // The clone keeps the name and alias but not argCount or the token, so its argCount is 0.
        FunctionCall ret = new FunctionCall(functionName, null);
        ret.aliasName = this.aliasName;
        return ret;
    }

    /**
     * Returns the shared registry instance itself, so changes made to the result affect later
     * lookups. Example: "abs" and "fn:abs" both return absFunction. Returns null when nothing
     * matches.
     */
    public static FunctionCall parse(String expression) {
        for (FunctionCall call : calls) {
            if (StringUtils.equals(call.getAliasName(), expression)
                    || StringUtils.equals(call.functionName, expression)) {
                return call;
            }
        }

        return null;
    }

    static final FunctionCall absFunction = new FunctionCall("fn:abs", 1, null).alias("abs");

    static final FunctionCall lengthFunction = new FunctionCall("fn:string-length", 1, null).alias("length");

    static final FunctionCall trimFunction = new FunctionCall("fn:normalize-space", 1, null).alias("trim");

    static final FunctionCall truncFunction = new FunctionCall("fn:floor", 1, null).alias("trunc");

    /**
     * List order is the lookup order in parse, and the first match wins.
     */
    public static List<FunctionCall> calls = new ArrayList<FunctionCall>();
    static {
        calls.add(absFunction);
        calls.add(lengthFunction);
        calls.add(trimFunction);
        calls.add(truncFunction);
    }

    @Override
    @JsonIgnore
    public String getImageKey() {
        return "FunctionCall";
    }

    @Override
    @JsonIgnore
    public String getText() {
        // Example: the absolute-value entry shows "abs( ... )". A node without an alias shows its
        // function name instead.
        return (!StringUtils.isEmpty(aliasName) ? aliasName : functionName) + "( ... )";
    }
}
