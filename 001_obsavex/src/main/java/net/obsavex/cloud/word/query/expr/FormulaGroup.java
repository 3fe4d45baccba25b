/*
 * Parenthesised group node in the formula tree. Its children hold the grouped items, toString
 * shows the fixed placeholder "(***)", and cloneNew gives an empty group.
 */
package net.obsavex.cloud.word.query.expr;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 公式项分组, 形如 a+b-(c+d)
 */
public class FormulaGroup extends Expression {

    public FormulaGroup() {
        super(null);
    }

    @Override
    public String getKind() {
        return "group";
    }

    @Override
    public String toString() {
        return "(***)";
    }

    @Override
    @JsonIgnore
    public String getText() {
        return super.toString();
    }

    @Override
    public String getImageKey() {
        return "FormulaParentheses";
    }

    @Override
    public Expression cloneNew() {
        return new FormulaGroup();
    }

}
