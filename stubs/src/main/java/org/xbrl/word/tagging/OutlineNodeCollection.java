// Stand-in for org.xbrl.word.tagging.OutlineNodeCollection, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.ArrayList;
import java.util.Collection;

/** The children of an outline node; a node added here gets the owner as its parent. */
public class OutlineNodeCollection extends ArrayList<OutlineNode> {
	private static final long serialVersionUID = 1L;

	private final OutlineNode owner;

	public OutlineNodeCollection(OutlineNode owner) {
		this.owner = owner;
	}

	@Override
	public boolean add(OutlineNode node) {
		adopt(node);
		return super.add(node);
	}

	@Override
	public void add(int index, OutlineNode node) {
		adopt(node);
		super.add(index, node);
	}

	@Override
	public boolean addAll(Collection<? extends OutlineNode> nodes) {
		for (OutlineNode node : nodes)
			adopt(node);
		return super.addAll(nodes);
	}

	public void addChild(OutlineNode node) {
		add(node);
	}

	/** Adds a new node with that text and gives it back. */
	public OutlineNode Add(String text) {
		OutlineNode node = new OutlineNode();
		node.setText(text);
		add(node);
		return node;
	}

	private void adopt(OutlineNode node) {
		if (node != null)
			node.setParentNode(this.owner);
	}
}
