// Stand-in (named here) for the type org.xbrl.word.template.mapping.DocumentMapping.getMapItems() returns in the maker's library, which no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

/** The top nodes of a mapping: a list that is also a node whose children are its entries. */
public class MapInfoCollection extends ArrayList<IMapInfo> implements IMapInfo {
	private static final long serialVersionUID = 1L;

	private final DocumentMapping owner;

	public MapInfoCollection(DocumentMapping owner) {
		this.owner = owner;
	}

	@Override
	public List<IMapInfo> getChildren() {
		return this;
	}

	@Override
	public DocumentMapping getOwnerDocument() {
		return this.owner;
	}

	@Override
	public IMapInfo getParent() {
		return this.owner;
	}
}
