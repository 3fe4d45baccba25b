package net.obsavex.cloud.word.query.expr;

/**
 * Token类型
 */
public enum ElementType
{
    /** 占位符 */
    Null (0),
    
    /** 常量 */
    Literal (1),
    
    /** 十六进制常量 */
    HexLiteral (2),
    
    /** Unicode常量 */
    UCLiteral (3),
    
    /** 标识 */
    Identifier (4),
    
    /** 常量 */
    Constant (5),
    
    /** 函数名称 */
    Function (6),
    
    /** 参数 */
    Argument (7),
    
    /** 分组开始标记 */
    GroupStart (8),
    
    /** 分组结束标记 */
    GroupEnd (9),
    
    /** 符号 */
    Operator (10),
    
    /** 三目元素true */
    CondTrue (11),
    
    /** 三目元素false */
    CondFalse (12),
    
    /** 位置参数 */
    Assignment (13);
    
    /**
     * Numeric code of the token type; each constant's value matches its declaration order, from 0
     * to 13.
     */
    private int value;
    
    /**
     * 值
     */
    public int value() {
        return this.value;
    }
    
    ElementType(int val) {
        this.value = val;
    }
}
