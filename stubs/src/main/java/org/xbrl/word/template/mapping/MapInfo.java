// Stand-in for org.xbrl.word.template.mapping.MapInfo, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the mapping nodes: name, caption, concept, place in the mapping tree, and the node's data
 * collection instructions (a main one and others).
 */
public abstract class MapInfo implements IMapInfo, IKeyAction, Cloneable {
	public String name;
	public IMapInfo parent;

	private String concept;
	private DocumentMapping ownerDocument;
	private List<IMapInfo> children = new ArrayList<IMapInfo>();
	private KeyActionType keyAction = KeyActionType.None;
	private String keyCode;
	private List<DefaultKeyAction> otherActions = new ArrayList<DefaultKeyAction>();

	protected MapInfo() {
	}

	protected MapInfo(DocumentMapping ownerDocument) {
		this.ownerDocument = ownerDocument;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Captions and labels come from mapping files, which are not read into nodes here: null. */
	@Override
	public String getCaption() {
		return null;
	}

	public String getLabel() {
		return null;
	}

	@Override
	public String getConcept() {
		return this.concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public String getStdConcept() {
		return null;
	}

	public String getApplicableCtrl() {
		return null;
	}

	@Override
	public boolean isIgnorePeriod() {
		return false;
	}

	public boolean isOptRequired() {
		return false;
	}

	@Override
	public IMapInfo getParent() {
		return this.parent;
	}

	public void setParent(IMapInfo parent) {
		this.parent = parent;
	}

	@Override
	public List<IMapInfo> getChildren() {
		return this.children;
	}

	/** Adds the child at the end and makes this node its parent. */
	public void appendChild(IMapInfo child) {
		this.children.add(child);
		if (child instanceof MapInfo)
			((MapInfo) child).setParent(this);
	}

	@Override
	public DocumentMapping getOwnerDocument() {
		if (this.ownerDocument == null && this.parent != null)
			return this.parent instanceof DocumentMapping ? (DocumentMapping) this.parent
					: this.parent.getOwnerDocument();
		return this.ownerDocument;
	}

	@Override
	public IMapInfo getNextSibling() {
		if (this.parent == null)
			return null;
		List<IMapInfo> siblings = this.parent.getChildren();
		int i = siblings.indexOf(this);
		return i >= 0 && i + 1 < siblings.size() ? siblings.get(i + 1) : null;
	}

	/** The ancestor (or this node) right below the mapping itself. */
	public IMapInfo getTopInfo() {
		IMapInfo info = this;
		while (info.getParent() != null && !(info.getParent() instanceof DocumentMapping))
			info = info.getParent();
		return info;
	}

	@Override
	public IMapInfo getTopSection() {
		IMapInfo top = null;
		for (IMapInfo info = this; info != null; info = info.getParent()) {
			if (info instanceof MapSection)
				top = info;
		}
		return top;
	}

	/** True when the parent is a tuple or, with recursive, when any ancestor is. */
	public boolean isTupleChild(boolean recursive) {
		for (IMapInfo info = this.parent; info != null; info = info.getParent()) {
			if (info instanceof ITuple)
				return true;
			if (!recursive)
				break;
		}
		return false;
	}

	/** Adds the items below this node to the list. */
	public void getChildItems(List<MapItemType> items) {
		for (IMapInfo child : this.children) {
			if (child instanceof MapItemType)
				items.add((MapItemType) child);
			if (child instanceof MapInfo)
				((MapInfo) child).getChildItems(items);
		}
	}

	/** The nodes below this one that the filter chooses, in document order. */
	public List<IMapInfo> getAllTypedInfo(IInfoFilter filter) {
		List<IMapInfo> list = new ArrayList<IMapInfo>();
		collectTyped(this, filter, list);
		return list;
	}

	private static void collectTyped(IMapInfo node, IInfoFilter filter, List<IMapInfo> list) {
		for (IMapInfo child : node.getChildren()) {
			if (filter.filter(child))
				list.add(child);
			collectTyped(child, filter, list);
		}
	}

	/** Adds the items below this node that extend serially; none do here (no serial direction is set): false. */
	public boolean containsSerialConcepts(HashSet<MapItemType> items) {
		return false;
	}

	@Override
	public KeyActionType getKeyAction() {
		return this.keyAction;
	}

	public void setKeyAction(KeyActionType keyAction) {
		this.keyAction = keyAction != null ? keyAction : KeyActionType.None;
	}

	@Override
	public String getKeyCode() {
		return this.keyCode;
	}

	public void setKeyCode(String keyCode) {
		this.keyCode = keyCode;
	}

	public DefaultKeyAction[] getOtherActions() {
		return this.otherActions.toArray(new DefaultKeyAction[this.otherActions.size()]);
	}

	public void addOtherKeyAction(DefaultKeyAction action) {
		this.otherActions.add(action);
	}

	public boolean hasKeyAction(KeyActionType type) {
		if (this.keyAction == type)
			return true;
		for (DefaultKeyAction a : this.otherActions) {
			if (a.getKeyAction() == type)
				return true;
		}
		return false;
	}

	/** The key code of the instruction of that kind; null when there is none. */
	@Override
	public String getKeyCode(KeyActionType type) {
		if (this.keyAction == type)
			return this.keyCode;
		for (DefaultKeyAction a : this.otherActions) {
			if (a.getKeyAction() == type)
				return a.getKeyCode();
		}
		return null;
	}

	/**
	 * The entry for that name among the Dummy key codes (split at commas or semicolons): the value
	 * of "name=value" or "name:value", the name itself for a bare entry; null when there is none.
	 */
	public String getDummyCode(String name) {
		String codes = getKeyCode(KeyActionType.Dummy);
		if (codes == null || name == null)
			return null;
		for (String c : StringUtils.split(codes, ",;")) {
			String entry = c.trim();
			if (entry.equals(name))
				return name;
			if (entry.startsWith(name + "=") || entry.startsWith(name + ":"))
				return entry.substring(name.length() + 1);
		}
		return null;
	}

	/** True when the key code of that kind lists the code (codes split at commas, semicolons or spaces). */
	public boolean hasKeyCode(KeyActionType type, String code) {
		String codes = getKeyCode(type);
		if (codes == null)
			return false;
		for (String c : StringUtils.split(codes, ",; ")) {
			if (c.equals(code))
				return true;
		}
		return false;
	}

	/** Sets the key code of that kind: the main instruction when it is free or of that kind, else another. */
	public void addKeyActionType(KeyActionType type, String code) {
		if (this.keyAction == KeyActionType.None || this.keyAction == type) {
			this.keyAction = type;
			this.keyCode = code;
			return;
		}
		for (DefaultKeyAction a : this.otherActions) {
			if (a.getKeyAction() == type) {
				a.setKeyCode(code);
				return;
			}
		}
		this.otherActions.add(new DefaultKeyAction(type, code));
	}

	public void removeKeyActionType(KeyActionType type) {
		if (this.keyAction == type) {
			this.keyAction = KeyActionType.None;
			this.keyCode = null;
		}
		this.otherActions.removeIf(a -> a.getKeyAction() == type);
	}

	@Override
	public boolean containsKeyCode() {
		if (!StringUtils.isEmpty(this.keyCode))
			return true;
		for (DefaultKeyAction a : this.otherActions) {
			if (!StringUtils.isEmpty(a.getKeyCode()))
				return true;
		}
		return false;
	}

	@Override
	public boolean containsSetValue() {
		return hasKeyAction(KeyActionType.SetValue);
	}

	/** The SetValue key code; the default given when there is none. */
	@Override
	public String getSetValueKeyCode(String defaultValue) {
		String code = getKeyCode(KeyActionType.SetValue);
		return code != null ? code : defaultValue;
	}

	/** Levels are not told apart here: this node itself. */
	@Override
	public IKeyAction getLevelValue(int level) {
		return this;
	}

	/** A copy with its own lists of children and other instructions (the nodes in them are shared). */
	@Override
	protected MapInfo clone() throws CloneNotSupportedException {
		MapInfo copy = (MapInfo) super.clone();
		copy.children = new ArrayList<IMapInfo>(this.children);
		copy.otherActions = new ArrayList<DefaultKeyAction>(this.otherActions);
		return copy;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.name + "]";
	}
}
