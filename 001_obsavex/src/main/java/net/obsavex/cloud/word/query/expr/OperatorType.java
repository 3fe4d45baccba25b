package net.obsavex.cloud.word.query.expr;

/**
 * Operator type values.
 */
public enum OperatorType
{
    /** 0, Unknown */
    Unknown(0), 
    /** 38, Bitwise AND */
    BitwiseAnd(38), 
    /** 124, Bitwise OR */
    BitwiseOr(124), 
    /** 94, Bitwise XOR */
    BitwiseXor(94), 
    /** 166, Logical AND */
    LogicalAnd(166), 
    /** 252, Logical OR */
    LogicalOr(252), 
    /** 222, Logical NOT */
    LogicalNot(222), 
    /** 161, Negation */
    Negation(161), 
    /** 61, Comparison - Equal */
    CompEqual(61), 
    /** 33, Comparison - Not equal */
    CompNotEqual(33), 
    /** 62, Comparison - Greater than */
    CompGreater(62), 
    /** 190, Comparison - Greater than or equal */
    CompGreaterEqual(190), 
    /** 60, Comparison - Less than */
    CompLessThan(60), 
    /** 188, Comparison - Less than or equal */
    CompLessThanEqual(188), 
    /** 43, Addition */
    Plus(43), 
    /** 45, Subtraction */
    Minus(45), 
    /** 42, Multiply */
    Multiply(42), 
    /** 47, Divide */
    Divide(47), 
    /** 92, Remainder */
    Remainder(92), 
    /** 37, Integer division */
    IntegerDivide(37), 
    /** 255, Exponent */
    Exponent(255), 
    /** 63, Conditional - True */
    CondTrue(63), 
    /** 58, Conditional - False */
    CondFalse(58), 
    /** 186, Assignment - Equal */
    AssignEqual(186), 
    /** 171, Assignment - Plus */
    AssignPlus(171), 
    /** 173, Assignment - Minus */
    AssignMinus(173), 
    /** 170, Assignment - Multiply */
    AssignMultiply(170), 
    /** 175, Assignment - Divide */
    AssignDivide(175), 
    /** 165, Assignment - Integer Divide */
    AssignIntegerDivide(165), 
    /** 220, Assignment - Remainder */
    AssignRemainder(220);

    private int value;

    /**
     * Constructor to set value.
     * 
     * @param value
     *            Operator type value.
     */
    private OperatorType(int value)
    {
        this.value = value;
    }

    /*
     * Get operator value.
     * 
     * @return Operator value.
     */
    public int value()
    {
        return value;
    }

    /**
     * Get operator type for a specified operator value.
     * 
     * @param value
     *            Operator value.
     * @return OperatorType enumeration.
     */
    public static OperatorType valueOf(int value)
    {
        // Returns the first constant declared with the value, and Unknown when none matches.
        OperatorType retval = Unknown;

        for (OperatorType item : OperatorType.class.getEnumConstants())
        {
            if (item.value == value)
            {
                retval = item;
                break;
            }
        }

        return retval;
    }
}
