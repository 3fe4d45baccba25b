/*
 * Operator node for the formula tree, identified by its sign text. Six shared static instances
 * cover + - * / and both parentheses, and they are listed in Operators. Parse and Create return a
 * fresh clone of the matching instance, so these methods never attach a shared instance to a tree.
 * Any other text becomes a new operator whose sign and description are both that text.
 */
package net.obsavex.cloud.word.query.expr;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 运算符号
 */
public class FormulaOperator extends Expression {
    private String sign;

    /**
     * 运算符号
     */
    public String getSign() {
        return sign;
    }

    @Override
    public String getKind() {
        return "oper";
    }

    private String description;

    /**
     * 说明
     */
    @JsonIgnore
    public String getDescription() {
        return description;
    }

    /**
     * Returns a string that represents the current object.
     * 
     * @return A string that represents the current object.
     */
    @Override
    public String toString() {
        return sign;
    }

    /**
     * Private, so instances come only from the statics, cloneNew, Parse and Create.
     */
    private FormulaOperator(final String sign, final String descp) {
        super(null);
        this.sign = sign;
        this.description = descp;
    }

    /**
     * These shared instances serve as templates for cloning.
     */
    public static FormulaOperator AddOp = new FormulaOperator("+", "加");

    public static FormulaOperator MinusOp = new FormulaOperator("-", "减");

    public static FormulaOperator MultipleOp = new FormulaOperator("*", "乘");

    public static FormulaOperator DivideOp = new FormulaOperator("/", "除");

    public static FormulaOperator LeftParenthesisOp = new FormulaOperator("(", "左括号");

    public static FormulaOperator RighParenthesistOp = new FormulaOperator(")", "右括号");

    /**
     * Copies only the sign and description. The token is null, and children and parent are not
     * carried over.
     */
    @Override
    public FormulaOperator cloneNew() {
        return new FormulaOperator(this.sign, this.description);
    }

    /**
     * 解析一个Token公式符, 有局限性: rpn的解析
     */
    public static FormulaOperator Parse(final String text) {
        // Matching is exact and case-sensitive. Example: "*" gives a clone of MultipleOp with its
        // table description, while "%" gives a new operator with sign and description both "%".
        // Null text falls through to an operator with a null sign.
        if ("+".equals(text))
            return AddOp.cloneNew();
        if ("-".equals(text))
            return MinusOp.cloneNew();
        if ("*".equals(text))
            return MultipleOp.cloneNew();
        if ("/".equals(text))
            return DivideOp.cloneNew();
        if ("(".equals(text))
            return LeftParenthesisOp.cloneNew();
        if (")".equals(text))
            return RighParenthesistOp.cloneNew();

        return new FormulaOperator(text, text);
    }

    /**
     * 创建一个公式符.
     */
    public static FormulaOperator Create(final String text) {
        // Maps text to operators exactly as Parse does.
        if ("+".equals(text))
            return AddOp.cloneNew();
        if ("-".equals(text))
            return MinusOp.cloneNew();
        if ("*".equals(text))
            return MultipleOp.cloneNew();
        if ("/".equals(text))
            return DivideOp.cloneNew();
        if ("(".equals(text))
            return LeftParenthesisOp.cloneNew();
        if (")".equals(text))
            return RighParenthesistOp.cloneNew();

        return new FormulaOperator(text, text);
    }

    /**
     * 匹配符
     */
    public static List<FormulaOperator> Operators = new ArrayList<FormulaOperator>();
    static {
        // This static block runs after the six fields above are set, because static initialisers
        // run in textual order. Placing it above them would fill the list with nulls.
        Operators.add(AddOp);
        Operators.add(MinusOp);
        Operators.add(MultipleOp);
        Operators.add(DivideOp);
        Operators.add(LeftParenthesisOp);
        Operators.add(RighParenthesistOp);
    }

    @Override
    public String getText() {
        return this.sign;
    }

    @Override
    public String getImageKey() {
        return "Operator";
    }
}
