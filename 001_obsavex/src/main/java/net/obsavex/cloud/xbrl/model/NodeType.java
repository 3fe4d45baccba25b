/*
 * Kinds of tree node, each carrying an int code that is fixed at construction and read back
 * through value().
 */
package net.obsavex.cloud.xbrl.model;

public enum NodeType {

    Item(0),
    /**
     * 元组
     */
    Tuple(1),

    /**
     * 表格
     */
    Axis(2),

    /**
     * 成员
     */
    Member(3),

    /**
     * 角色
     */
    RoleType(4),

    /**
     * Schema文件节点。
     */
    Schema(5),
    //表格对应的列
    Table(6),
    /**
     * 抽象。
     */
    AbstrctItem(5);

    private int _value;
    public int value (){
        return _value;
    }

    NodeType(int value) {
        this._value = value;
    }
}
