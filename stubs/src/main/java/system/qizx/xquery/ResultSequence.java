// Stand-in for system.qizx.xquery.ResultSequence, a class of a library no registry serves; called members
// only. An item sequence held in memory.
package system.qizx.xquery;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;

public class ResultSequence implements ItemSequence {

	private final List<Item> items = new ArrayList<Item>();
	private int position = -1;

	public ResultSequence() {
	}

	public ResultSequence(Item item) {
		addItem(item);
	}

	public void addItem(Item item) {
		if (item != null)
			items.add(item);
	}

	@Override
	public boolean moveToNextItem() {
		if (position < items.size())
			position++;
		return position < items.size();
	}

	@Override
	public void moveTo(long index) {
		position = (int) Math.max(-1, Math.min(index - 1, items.size()));
	}

	/** Moves the cursor back before the first item. */
	public void reset() throws EvaluationException {
		position = -1;
	}

	@Override
	public long countItems() {
		return items.size();
	}

	@Override
	public Item getCurrentItem() {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public Node getNode() {
		Item item = getCurrentItem();
		return item == null ? null : item.getNode();
	}

	@Override
	public String getString() {
		Item item = position < 0 ? (items.isEmpty() ? null : items.get(0)) : getCurrentItem();
		return item == null ? "" : item.getString();
	}

	/** The string of a single item; for other counts the item strings as "[a, b, ...]". */
	@Override
	public String toString() {
		if (items.size() == 1)
			return items.get(0).getString();
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(items.get(i).getString());
		}
		return sb.append(']').toString();
	}
}
