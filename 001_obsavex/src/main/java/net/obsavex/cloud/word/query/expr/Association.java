package net.obsavex.cloud.word.query.expr;

/**
 * Operator associativity; NA is for tokens that are not operators.
 */
public enum Association {
    /**
     * 不是运算符, 不确定结合性质
     */
    NA,

    /**
     * 左联(左结合)
     */
    Left,

    /**
     * 右联(右结合)
     */
    Right
}
