/*
 * Child list of an expression node that keeps each item's parent pointing at the owning node.
 * Adding an item detaches it from any previous parent and sets its parent to the owner. Removing
 * an item by index clears its parent, and set is a remove followed by an add at the same index.
 * Null items are reported with a printed stack trace and ignored.
 */
package net.obsavex.cloud.word.query.expr;

import java.util.ArrayList;

// 写入元素有约束条件! 不是普通的集合!!!
public class ExpressionCollection extends ArrayList<IExpression> {

    private static final long serialVersionUID = 1L;

    private IExpression _owner;

    public ExpressionCollection(IExpression owner) {
        _owner = owner;
    }

    /**
     * Removes from the end one item at a time, so each item goes through remove(int) and has its
     * parent cleared.
     */
    protected void ClearItems() {
        while (this.size() != 0) {
            this.remove(this.size() - 1);
        }
    }

    @Override
    public void add(int index, IExpression item) {
        if (item == null) {
            try {
                throw new Exception("item is null");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (item.getParent() != _owner) {
            // 不是_owner的子元素, 先从旧的父级中移除

            if (item.getParent() != null) {
                item.getParent().getChildren().remove(item);
            }

            Expression expr = (item instanceof Expression) ? (Expression) item : null;
            if (expr != null) {
                expr.setParent(_owner);
            } else {
                item.setParent(_owner);
            }

            // setParent may already have appended the item to this list through the owner, so it
            // is moved to the requested index, or inserted if it is absent.
            int cur = super.indexOf(item);
            if (cur != index) {
                if (cur != -1) {
                    super.remove(cur);
                }
                super.add(index, item);
            }
        } else {
            // item.getParent() = _owner
            if (item.getParent() == _owner) {
                // 在同一个父集合中..., 如果索引相同不操作!

                if (index != _owner.indexOf(item)) {
                    int old1 = _owner.indexOf(item);
                    if (old1 == index) {
                        return;
                    }

                    if (old1 != -1) {
                        // 如果只要移动一位, 即使index == count - 1, 也还是在其原来的位置,
                        // 不会变成末尾
                        if (old1 < index)
                        {
                            // Removing the item first shifts the later elements left by one, so a
                            // target after the old position is decremented. For example, moving an
                            // item from index 1 to index 3 inserts it at 2 after the removal.
                            index--;
                        }
                    }

                    if (old1 != -1 && item.getParent() != null) {
                        item.getParent().getChildren().remove(item);
                    }

                    super.add(index, item);
                }
            }
        }
    }

    @Override
    public IExpression remove(int index) {
        IExpression item = this.get(index);

        super.remove(index);
        // Clears the removed child's parent; setParent then finds the item already gone from this
        // list.
        item.setParent(null);
        return item;
    }

    @Override
    public IExpression set(int index, IExpression item) {
        if (item == null)
            return null;

        // The old item loses its parent before the new one is added at the same index. A null item
        // leaves the list unchanged and returns null.
        IExpression old = this.remove(index);

        this.add(index, item);

        return old;
    }
}
