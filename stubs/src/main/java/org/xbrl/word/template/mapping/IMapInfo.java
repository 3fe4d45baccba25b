// Stand-in for org.xbrl.word.template.mapping.IMapInfo, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.List;

/** A node of a document mapping: items, tuples, sections, regions and the mapping itself. */
public interface IMapInfo {
	String getName();

	String getCaption();

	String getConcept();

	MapType getMapType();

	IMapInfo getParent();

	List<IMapInfo> getChildren();

	IMapInfo getNextSibling();

	DocumentMapping getOwnerDocument();

	/** The outermost section above this node; null when there is none. */
	IMapInfo getTopSection();

	boolean isIgnorePeriod();

	boolean containsKeyCode();

	boolean containsSetValue();

	String getSetValueKeyCode(String defaultValue);

	/** The key code of the instruction of that kind; null when there is none. */
	String getKeyCode(KeyActionType type);
}
