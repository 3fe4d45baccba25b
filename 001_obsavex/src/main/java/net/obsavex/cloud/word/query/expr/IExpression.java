/*
 * Contract for formula tree nodes: a child list with insert, index lookup and append; a parent
 * link with a setter; lookup of the enclosing CompiledExpression; display text; and the next
 * sibling.
 */
package net.obsavex.cloud.word.query.expr;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public interface IExpression extends Cloneable {

    /**
     * 子元素集合
     */
    List<IExpression> getChildren();

    void insert(int index, IExpression exp);

    int indexOf(IExpression item);

    void addChild(IExpression exp);

    // 查找所属的编译表达式
    CompiledExpression findModel();

    @JsonIgnore
    IExpression getParent();
    
    void  setParent(IExpression value);
    
    String getText();

    @JsonIgnore
    String getImageKey();
    
    @JsonIgnore
    IExpression getNextExpression();
}
