package net.obsavex.cloud.word.query.expr;

/**
 * Operator group types
 */
public enum OperatorGroup
{
    /** Unknown */
    Unknown,
    /** Arithmetic */
    Arithmetic,
    /** Comparison */
    Comparison,
    /** Logical */
    Logical,
    /** Bitwise */
    Bitwise,
    /** Conditional */
    Conditional,
    /** Assignment */
    Assignment,
    /** Struct's Field of QName*/
    StructField
}
