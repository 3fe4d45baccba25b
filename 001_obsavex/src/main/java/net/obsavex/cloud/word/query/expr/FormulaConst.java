package net.obsavex.cloud.word.query.expr;

/**
 * 常数公式项
 */
public class FormulaConst extends Expression {

    FormulaConst(RpnToken rpnToken) {
        super(rpnToken);
    }

    @Override
    public String getKind() {
        return "const";
    }

    FormulaConst(String value, RpnToken rpnToken) {
        super(rpnToken);
        this.value = value;
    }

    @Override
    public Expression cloneNew() {
        // The clone has no token, so it is detached from its source position.
        return new FormulaConst(this.value, null);
    }

    /**
     * 常数值
     */
    private String value;

    /**
     * 常数值
     */
    String getValue() {
        return value;
    }

    /**
     * 常数值
     */
    void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns a string that represents the current object.
     * @return A string that represents the current object.
     */
    @Override
    public String toString() {
        // May be null when this was built without a value.
        return value;
    }

    @Override
    public String getImageKey() {
        return "Operator";
    }

}
