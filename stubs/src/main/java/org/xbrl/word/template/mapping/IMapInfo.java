// Stand-in for org.xbrl.word.template.mapping.IMapInfo, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.List;

/**
 * A node of a document mapping: items, tuples, sections, regions and the mapping itself. The defaults are the answers
 * of a node without name, concept or instructions (the mapping itself and its list of top nodes).
 */
public interface IMapInfo {
	default String getName() {
		return null;
	}

	default String getCaption() {
		return null;
	}

	default String getConcept() {
		return null;
	}

	default MapType getMapType() {
		return null;
	}

	IMapInfo getParent();

	List<IMapInfo> getChildren();

	default IMapInfo getNextSibling() {
		return null;
	}

	DocumentMapping getOwnerDocument();

	/** The outermost section above this node; null when there is none. */
	default IMapInfo getTopSection() {
		return null;
	}

	default boolean isIgnorePeriod() {
		return false;
	}

	default boolean containsKeyCode() {
		return false;
	}

	default boolean containsSetValue() {
		return false;
	}

	default String getSetValueKeyCode(String defaultValue) {
		return defaultValue;
	}

	/** The key code of the instruction of that kind; null when there is none. */
	default String getKeyCode(KeyActionType type) {
		return null;
	}
}
