/*
 * Base for the nodes of a formula tree. Each node keeps its token, a parent link and a child list,
 * created lazily as an ExpressionCollection owned by the node. Parent and child links are kept in
 * step from both sides: setParent removes the node from the old parent's children and adds it to
 * the new parent's, while the collection re-parents items as they are added. findModel walks up
 * the parents to the enclosing CompiledExpression.
 */
package net.obsavex.cloud.word.query.expr;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 节点基类
 */
public abstract class Expression implements IExpression {

    /**
     * Null until the first child is added, and getCount reports 0 in that state.
     */
    public List<IExpression> children;

    // 子元素数量
    @JsonIgnore
    public int getCount() {
        return (children != null) ? children.size() : 0;
    }

    // 表达式类型标识
    public abstract String getKind();

    private RpnToken rpnToken;

    private IExpression parent;

    public Expression(RpnToken rpnToken) {
        this.rpnToken = rpnToken;
    }

    /**
     * The base returns null, so only subclasses that override this produce a fresh node.
     */
    public Expression cloneNew() {
        return null;
    }

    /**
     * Starts at this node itself, so a CompiledExpression returns itself. Returns null when no
     * ancestor is one.
     */
    public CompiledExpression findModel() {
        IExpression expr = this;
        while (expr != null) {
            if (expr instanceof CompiledExpression) {
                return (CompiledExpression) expr;
            }

            expr = expr.getParent();
        }

        return null;
    }

    @JsonIgnore
    public RpnToken getRpnToken() {
        return rpnToken;
    }

    public List<IExpression> getChildren() {
        return children;
    }

    public int indexOf(IExpression item) {
        if (children != null && item != null) {
            return children.indexOf(item);
        }

        return -1;
    }

    /**
     * Appends through the collection's add(index, item), which makes this node the child's parent.
     */
    public void addChild(IExpression exp) {
        if (exp == null)
            return;

        if (children == null) {
            children = new ExpressionCollection(this);
        }
        children.add(children.size(), exp);
    }

    public void insert(int index, IExpression exp) {
        if (exp == null)
            return;
        if (children == null)
            children = new ExpressionCollection(this);

        children.add(index, exp);
    }

    public String getText() {
        return toString();
    }

    @JsonIgnore
    public abstract String getImageKey();

    @Override
    @JsonIgnore
    public IExpression getParent() {
        return parent;
    }
    
    public void setParent(IExpression value)
    {
        // Assigning the same parent again does nothing, which stops re-entry when the collection
        // calls back into setParent.
        if (parent != value)
        {
            IExpression oldValue = parent;
            parent = value;
            
            if (oldValue != null && oldValue.getChildren().contains(this))
            {
                oldValue.getChildren().remove(this);
            }
            
            // A parent with no child list gets one through addChild. Otherwise the node is
            // appended only if it is not already present.
            if (value != null && value.getChildren() == null && value instanceof Expression)
            {
                ((Expression) value).addChild(this);
            }
            else if (value != null && ! value.getChildren().contains(this))
            {
                value.getChildren().add(this);
            }
        }
    }
    
    /**
     * Finds this node's index among its parent's children and returns the next one. Returns null
     * for the last child or a node with no parent.
     */
    public IExpression getNextExpression() {
        if (this.getParent() != null) {
            int idx = this.getParent().getChildren().indexOf(this);

            if (idx != -1 && (idx + 1) < this.getParent().getChildren().size()) {
                return this.getParent().getChildren().get(idx + 1);
            }
        }

        return null;
    }

}
