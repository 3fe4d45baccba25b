/*
 * Tree node for a tagged content control. Each node holds a text value, cell, row and column
 * references, a lock flag and revision data, and acts as an IContentControl. Parent and child
 * links are kept in step by appendChild, removeChild and attachChild, and nodes without their own
 * document find it by walking up through their ancestors. The tag searches walk the subtree, while
 * isEqual compares two trees value by value and then child by child, guided by an IMapInfo
 * mapping. createHtmlControl and createJsonControl copy nodes for version comparison and register
 * links in a VersionContext. setText reports changed values to the owner document's revision
 * context when revisions are enabled.
 */
package net.obsavex.cloud.html;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.util.BeanUtils;
import net.obsavex.cloud.word.util.NumberUtil;
import net.obsavex.xbrl.core.Fact;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.WdContentControlType;
import org.xbrl.word.tagging.WdPlaceholderText;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;

import system.lang.Int32;
import system.qizx.api.DataModelException;

public class HtmlControl implements Cloneable, IHtmlControlCollection,
		IContentControl {
	private String tag;
	private String id;
	private String parentId;
	private String value;
	private String selected;// 选择框
	//单元格的单元格引用
	private String addr;
	// 行引用
	private String rowRef;
	// 列引用
	private String colRef;
	/**
	 * Three states: null (unset), TRUE or FALSE. getLocked hides FALSE, so an unset flag and a
	 * FALSE flag serialize the same way.
	 */
	Boolean locked;

	private List<HtmlControl> children;
	private HtmlControl parent;

	/**
	 * Often set only on some nodes. getOwnerDocument falls back to the nearest ancestor that has a
	 * document.
	 */
	ValueDocument ownerDocument;

	private String rowId;
	
	/**
	 * Sort key for CMP_ORDER. createHtmlControl and createJsonControl copy it into the controls
	 * they create.
	 */
	int order;
	private long[] revisions;
	private HtmlRevision revision;
	// 是否隐藏
	private boolean vanish;

	/**
	 * Created lazily on the first non-null put, so it stays null for controls that never receive
	 * an attribute.
	 */
	private Map<String, String> attributes;

	/**
	 * A null key is ignored. A null value removes the key and never creates the map, so attributes
	 * only ever holds non-null values.
	 */
	public void setAttribute(String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null && this.attributes != null) {
			this.attributes.remove(key);
			return;
		}
		if (this.attributes == null) {
			this.attributes = new HashMap<String, String>();
		}
		this.attributes.put(key, value);
	}

	/**
	 * A missing key and a stored empty string both return "", so callers cannot tell them apart.
	 */
	public String getAttribute(String key) {
		if (key == null || this.attributes == null) {
			return "";
		}
		String value = this.attributes.get(key);
		if (value == null) {
			return "";
		}
		return value;
	}

	public static final OrderComparator CMP_ORDER = new OrderComparator();

	/**
	 * Raw Comparator: both arguments are cast to HtmlControl, so sorting a list of any other
	 * element type throws ClassCastException.
	 */
	static class OrderComparator implements Comparator {
		public int compareByOrder(final HtmlControl o1, final HtmlControl o2) {
			// Ascending order: controls with order 3 and 7 give -4, so the control with order 3
			// sorts first.
			return o1.order - o2.order;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareByOrder((HtmlControl) o1, (HtmlControl) o2);
		}
	}

	/**
	 * Writes a JSON-like dump of this subtree, recursing with depth lv+1. Values longer than 20
	 * characters are cut: a 25-character value prints its first 20 characters followed by "...".
	 */
	void appendJson(StringBuilder buff, int lv) {
		// leftPad pads the single space out to lv*4 characters, so lv 2 gives 8 spaces, while lv 0
		// leaves the one space unchanged.
		String pad = org.apache.commons.lang.StringUtils.leftPad(" ", lv * 4);
		buff.append("{ \"id\": \"" + getId() + "\", \"tag\": \"" + tag + "\"");
		// getValue maps null to "", so a "val" entry is written for every control, with empty ones
		// written as "val":"".
		if (getValue() != null) {
			buff.append(", \"val\":\"");
			if (getValue().length() > 20) {
				buff.append(getValue().substring(0, 20) + "...");
			} else {
				buff.append(getValue());
			}
			buff.append("\"");
		}
		if (this.getChildren() != null) {
			// Starts at -1 so the first child gets index 0 and is written without a leading comma.
			int i = -1;
			buff.append(pad);
			buff.append(", \"children\": \n[");
			for (HtmlControl child : this.getChildren()) {
				i++;
				if (i != 0) {
					buff.append(",");
				}
				child.appendJson(buff, lv + 1);
			}
			buff.append(pad);
			buff.append("]");
		}
		buff.append("}\n");
	}

	/**
	 * 构造方法
	 */
	public HtmlControl() {

	}

	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public ValueDocument getOwnerDocument() {
		// The node's own document takes precedence. Otherwise each ancestor's getOwnerDocument is
		// asked in turn, which itself looks further up, so the nearest document wins. The result
		// is null when no node on the path has one.
		ValueDocument doc = ownerDocument;
		if (ownerDocument == null) {
			HtmlControl p = getParent();
			while (p != null) {
				doc = p.getOwnerDocument();
				if (doc != null) {
					return doc;
				}
				p = p.getParent();
			}
		}
		return doc;
	}

	public void setOwnerDocument(ValueDocument t) {
		ownerDocument = t;
	}

	/**
	 * super.clone is a shallow copy: the clone shares the children list, parent, attributes map
	 * and revisions array with this node. The catch branch builds a copy through BeanUtils
	 * instead.
	 */
	@Override
	protected HtmlControl clone() {
		try {
			return (HtmlControl) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			HtmlControl body = new HtmlControl();
			BeanUtils.copyProperties(this, body);
			return body;
		}
	}

	/**
	 * 浅克隆一个对象
	 * 
	 * @return
	 */
	public HtmlControl cloneNew() {
		// Copies only parent, tag, parentId and addr. The id, value, children and refs stay unset,
		// and the result is not added to the parent's children even though its parent field points
		// there.
		HtmlControl result = new HtmlControl();
		result.parent = parent;
		result.tag = tag;
		result.parentId = parentId;
		result.addr = this.addr;
		return result;
	}

	/**
	 * 构造方法
	 * 
	 * @param tag
	 *            标签
	 */
	public HtmlControl(String tag) {
		this.tag = tag;
	}

	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public void appendChild(HtmlControl control) {
		// A control already listed here under this parent is left where it is.
		if (control.getParent() == this && children != null
				&& children.contains(control)) {
			return;
		}
		if (this.children == null) {
			this.children = new ArrayList<HtmlControl>();
		}
		// If the control is in the list but its parent field points elsewhere, it is moved to the
		// end of the list.
		if (!this.children.contains(control)) {
			this.children.add(control);
		} else {
			this.children.remove(control);
			this.children.add(control);
		}
		// The control is added here before it is detached from its old parent. The old parent's
		// removeChild nulls parent and parentId, which is why both are set again afterwards.
		HtmlControl p = control.getParent();
		if (p != null) {
			if (p != this) {
				p.removeChild(control);
			}
		}
		// Must run after removeChild above, otherwise the control would end up with no parent.
		control.parentId = this.id;
		control.parent = this;
	}

	/**
	 * Index-based insert. A negative index or one past the list size appends: with 3 children,
	 * index 5 appends and index 3 adds at the end. A control already in the list but with another
	 * parent keeps its position, unlike the one-argument overload, which moves it to the end.
	 */
	public void appendChild(int index, HtmlControl control) {
		if (control.getParent() == this && children != null
				&& children.contains(control)) {
			return;
		}
		if (this.children == null) {
			this.children = new ArrayList<HtmlControl>();
		}
		if (!this.children.contains(control)) {
			if (this.children.isEmpty() || index <= -1
					|| index > this.children.size()) {
				this.children.add(control);
			} else {
				this.children.add(index, control);
			}
		}
		HtmlControl p = control.getParent();
		if (p != null) {
			if (p != this) {
				p.removeChild(control);
			}
		}
		control.parentId = this.id;
		control.parent = this;
	}

	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public void removeChild(HtmlControl control) {
		// The control's parent and parentId are cleared even when it was not in this list.
		if (control != null && this.children != null) {
			this.children.remove(control);
			control.parent = null;
			control.parentId = null;
		}
	}

	/**
	 * Does nothing for a root node, so its parentId is kept.
	 */
	public void remove() {
		if (parent != null) {
			parentId = null;
			parent.removeChild(this);
		}
	}

	/**
	 * No duplicate check and no detach from a previous parent. The caller must pass a control that
	 * is not already linked into a tree.
	 */
	void attachChild(HtmlControl control) {
		if (this.children == null) {
			this.children = new ArrayList<HtmlControl>();
		}
		this.children.add(control);
		control.parentId = this.id;
		control.parent = this;
	}

	/**
	 * Flattens the subtree in pre-order into items. The contains check skips a node already in the
	 * list, along with its descendants. It is a linear scan, so large trees cost quadratic time.
	 */
	public void addTo(List<HtmlControl> items) {
		if (items.contains(this)) {
			return;
		}
		items.add(this);
		if (!CollectionUtils.isEmpty(children)) {
			for (HtmlControl c : children) {
				c.addTo(items);
			}
		}
	}

	/**
	 * 获取文本值（为空时返回空串）
	 * 
	 * @return
	 */
	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public String getInnerText() {
		return this.value != null ? this.value : "";
	}

	/**
	 * 获取直接子元素
	 * 
	 * @return
	 */
	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public List<HtmlControl> getChildren() {
		return this.children;
	}

	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public boolean hasChildren() {
		if (this.children != null && this.children.size() > 0) {
			return true;
		}
		return false;
	}

	@JsonProperty(value = "map")
	public String getTag() {
		return tag;
	}

	public void setTag(String newTag) {
		this.tag = newTag;
	}

	@JSONField(name = "id")
	@JsonProperty(value = "id")
	// 唯一编号
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@JSONField(name = "xl")
	@JsonProperty(value = "xl")
	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	/**
	 * 设置编号
	 * 
	 * @param id
	 */
	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public void setIdentifier(int id) {
		this.id = Integer.toString(id);
	}

	@JSONField(name = "pid")
	@JsonProperty(value = "pid")
	// 父控件编号
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty(value = "val")
	@JSONField(name = "val")
	/**
	 * 获得内容控件值（为空时返回空串）
	 * 
	 * @return 内容控件值
	 */
	public String getValue() {
		// Never returns null. With NON_EMPTY, Jackson leaves out an empty value.
		return this.value == null ? "" : this.value;
	}

	/**
	 * 设置值
	 * 
	 * @param txt
	 */
	public void setValue(String txt) {
		// Goes through setText so that the change is recorded as a revision.
		this.setText(txt);
	}

	/**
	 * 获得内容控件类型
	 * 
	 * @see IContentControl#getControlType()
	 * @return 内容控件类型
	 */
	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public WdContentControlType getControlType() {
		return WdContentControlType.wdContentControlText;
	}

	/**
	 * 获得内容控件 HTML 值。
	 * 
	 * @see IContentControl#ToHtml()
	 * @return 内容控件 HTML 值
	 */
	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public String ToHtml() {
		// Returns the raw field, which may be null, unlike getValue.
		return this.value;
	}

	/**
	 * 内容控件文本值
	 * 
	 * @param item
	 *            内容类型
	 * @return 文本值
	 */
	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public String ToText(MapItemType item) {
		return this.value;
	}

	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public boolean IsRichFormat() {
		return false;
	}

	/**
	 * 获取内容控件占位符文本。
	 * 
	 * @return 占位符文本对象
	 * @see IContentControl#getPlaceholderText()
	 */
	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public WdPlaceholderText getPlaceholderText() {
		return null;
	}

	/**
	 * 内容控件当前是否显示占位符文本。
	 * 
	 * @see IContentControl#isShowingPlchdr()
	 * @return 始终为假
	 */
	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public boolean isShowingPlchdr() {
		return false;
	}

	/**
	 * 原控件的标签 = getTag()
	 * 
	 * @return
	 */
	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public String getSourceTag() {
		return getTag();
	}

	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public HtmlControl getParent() {
		return this.parent;
	}

	@Override
	@JsonIgnore
	public HtmlControl getParentControl() {
		return this.parent;
	}

	/**
	 * Strict ancestor test: a node is not its own descendant. It walks the parent field directly,
	 * while isDecedantOf walks through getParent, which returns the same field.
	 */
	public boolean isLogicDecedantOf(HtmlControl parent) {
		HtmlControl p = this.parent;
		while (p != null) {
			if (p == parent) {
				return true;
			}
			p = p.parent;
		}
		return false;
	}

	public String Value(String value) {
		return value;
	}

	@JsonIgnore
	public String getPlaceholderTextValue() {
		return null;
	}

	// 源头单元格
	private Fact targetFact;

	@JsonIgnore
	public Fact getTargetFact() {
		return targetFact;
	}

	public void setTargetFact(Fact fact) {
		targetFact = fact;
	}

	public void setText(String newText) {
		// A revision is recorded only when the value really changes and the document has revisions
		// enabled. Context 0 receives both the old and the new text, so this must happen before
		// the field is overwritten.
		if (!StringUtils.equals(value, newText)) {
			ValueDocument doc = getOwnerDocument();
			if (doc != null && doc.isRevisionEnabled()) {
				doc.getRevisionContext(0).addRsid(this, value, newText);
			}
		}
		this.value = newText;
	}

	@Override
	public String text() {
		return value;
	}

	/**
	 * Depth-first, pre-order search that returns the first descendant of parent with this tag.
	 * name must be non-null, because it is dereferenced.
	 */
	public HtmlControl getContentControl(HtmlControl parent, String name) {
		if (parent == null || !parent.hasChildren()) {
			return null;
		}
		for (HtmlControl item : parent.children) {
			if (name.equals(item.getTag())) {
				return item;
			}
			HtmlControl result = getContentControl(item, name);
			if (result != null) {
				return result;
			}
		}
		return null;
	}
	
	@Override
	public List<HtmlControl> getContentControlsFromName(String name) {
		return getContentControlsFromName(name, null);
	}
	
	/**
	 * Fills items, creating the list when it is null. A direct child whose tag matches is added
	 * without looking inside it. Any other child adds at most its first matching descendant. For
	 * example, a child holding two matching grandchildren contributes only the first one.
	 */
	public List<HtmlControl> getContentControlsFromName(String name,List<HtmlControl> items) {
		if (items == null) {
			items = new ArrayList<HtmlControl>();
		}
		if (this == null || !hasChildren()) {
			return items;
		}
		for (HtmlControl item : this.children) {
			if (name.equals(item.getTag())) {
				items.add(item);
				continue;
			}
			HtmlControl result = getContentControl(item, name);
			if (result != null) {
				items.add(result);
			}
		}
		return items;
	}

	/**
	 * Counts from 0 among the direct children that share child's tag. With children tagged x, y,
	 * x, the second x returns 1. Returns -1 when child is not a direct child.
	 */
	public int indexOfTagControl(HtmlControl child) {
		String name = child.getTag();
		if (this == null || !hasChildren()) {
			return -1;
		}
		int index = -1;
		for (HtmlControl item : this.children) {
			if (name.equals(item.getTag())) {
				index++;
				if(item == child) {
					return index;
				}
				
				continue;
			}
		}
		return -1;
	}
	
	
	
	/**
	 * Same collection rule as getContentControlsFromName, applied to the given parent and always
	 * returned in a new list.
	 */
	public List<HtmlControl> getContentControls(HtmlControl parent, String name) {
		List<HtmlControl> items = new ArrayList<HtmlControl>();
		if (parent == null || !parent.hasChildren()) {
			return items;
		}
		for (HtmlControl item : parent.children) {
			if (name.equals(item.getTag())) {
				items.add(item);
				continue;
			}
			HtmlControl result = getContentControl(item, name);
			if (result != null) {
				items.add(result);
			}
		}
		return items;
	}

	/**
	 * 通过名称获取内容控件
	 * 
	 * @param tag
	 *            名称
	 * @return
	 * @throws DataModelException
	 */
	public HtmlControl getContentControl(String tag) throws DataModelException {
		// Looks only at direct children. A null or empty tag returns null.
		if (org.apache.commons.lang.StringUtils.isEmpty(tag)) {
			return null;
		}
		if (children != null) {
			for (HtmlControl c : children) {
				if (tag.equals(c.getTag())) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * 查找标签的控件
	 * 
	 * @param tag
	 *            元素名称
	 * @param result
	 *            结果
	 */
	public void findContentControls(String tag, List<HtmlControl> result) {
		// Appends to the caller's list without clearing it. It searches the whole subtree but
		// stops descending at each match, so matches nested inside a matching node are not
		// collected.
		if (org.apache.commons.lang.StringUtils.isEmpty(tag) || result == null
				|| children == null) {
			return;
		}
		if (children != null) {
			for (HtmlControl c : children) {
				if (tag.equals(c.getTag())) {
					result.add(c);
					continue;
				} else {
					if (c.children != null) {
						c.findContentControls(tag, result);
					}
				}
			}
		}
	}

	/**
	 * 查找控件
	 * 
	 * @param tag
	 *            标签
	 * @return
	 */
	@Override
	public HtmlControl findContentControl(String tag) {
		// Any Throwable is printed and turned into a null result.
		try {
			return getContentControl(tag);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * 插入节点
	 * 
	 * @param newNode
	 * @param previousSibling
	 */
	public void insertAfter(HtmlControl newNode, HtmlControl previousSibling) {
		// A null sibling, or a sibling not found among the children, appends newNode at the end.
		// Otherwise newNode goes directly after the sibling, unless it is already in the list, in
		// which case it keeps its position.
		if (previousSibling == null) {
			this.appendChild(newNode);
		} else {
			if (this.children != null) {
				int index = this.children.indexOf(previousSibling);
				if (index != -1) {
					this.appendChild(index + 1, newNode);
				} else {
					this.appendChild(newNode);
				}
			} else {
				this.appendChild(newNode);
			}
		}
	}

	/**
	 * 是否实际值
	 * 
	 * @return
	 */
	@JsonIgnore
	public boolean hasActualValue() {
		// True if this node has a non-empty value, or if any descendant has one or is flagged
		// necessary. This node's own necessary flag is not consulted.
		if (!org.apache.commons.lang.StringUtils.isEmpty(this.getValue())) {
			return true;
		}
		if (children != null) {
			for (HtmlControl child : children) {
				if (child.hasActualValue() || child.isNecessary()) {
					return true;
				}
			}
		}
		return false;
	}

	@JsonProperty(value = "sel")
	public String getSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		this.selected = selected;
	}

	/**
	 * Returns 1 for a non-empty own value. With containChildren, the children's results are ORed
	 * together and the method returns as soon as bit 1 is set, otherwise 0; because the flag is
	 * passed down, the result is only 0 or 1. Without containChildren, a node with children
	 * returns 8 and an empty leaf returns 0.
	 */
	public int getContentType(boolean containChildren) {
		if (!org.apache.commons.lang.StringUtils.isEmpty(this.value)) {
			return 1;
		}
		if (this.children != null && this.children.size() > 0) {
			int result = 0;
			if (containChildren) {
				for (HtmlControl child : children) {
					result |= child.getContentType(containChildren);
					if ((result & 1) == 1) {
						return result;
					}
				}
				return 0;
			}
			return 8;
		}
		return 0;
	}

	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public boolean isNecessary() {
		return necessary;
	}

	@JSONField(serialize = false, deserialize = false)
	@JsonIgnore
	public void setNecessary(boolean necessary) {
		this.necessary = necessary;
	}

	public boolean isDecedantOf(HtmlControl parent) {
		HtmlControl p = this.getParent();
		while (p != null) {
			if (p == parent) {
				return true;
			}
			p = p.getParent();
		}

		return false;
	}

	/**
	 * Excel 行ID
	 * 
	 * @return
	 */
	@JsonIgnore
	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getRowRef() {
		return rowRef;
	}

	public void setRowRef(String ref) {
		this.rowRef = ref;
	}

	public String getColRef() {
		return colRef;
	}

	public void setColRef(String ref) {
		if (!org.apache.commons.lang.StringUtils.isEmpty(this.colRef)
				&& org.apache.commons.lang.StringUtils.isEmpty(ref)) {
			int a = 2;
		}
		this.colRef = ref;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty(value = "locked")
	public Boolean getLocked() {
		// FALSE is reported as null, so NON_EMPTY omits it. Only null or TRUE is ever returned.
		if (this.locked == null || this.locked.booleanValue()) {
			return this.locked;
		}
		return null;
	}

	@JsonIgnore
	public boolean isLocked() {
		if (this.locked == null) {
			return false;
		}
		return this.locked;

	}

	/**
	 * True if this node is locked, or, when containChild is set, if any descendant is locked. A
	 * FALSE or null flag counts as unlocked.
	 */
	public boolean isLocked(boolean containChild) {
		if (this.locked != null && this.locked.booleanValue()) {
			return true;
		}
		if (!containChild || children == null) {
			return false;
		}
		for (int i = 0, size = children.size(); i < size; i++) {
			if (children.get(i).isLocked(containChild)) {
				return true;
			}
		}
		return false;
	}

	public void setLocked(Boolean lock) {
		this.locked = lock;
	}

	@JsonIgnore
	public boolean isEmptyContent() {
		// Null, the empty string and exactly "<br>" all count as empty.
		if (StringUtils.isEmpty(value)) {
			return true;
		}
		if ("<br>".equals(value)) {
			return true;
		}
		return false;
	}

	@JsonIgnore
	public boolean isEmptyContent(boolean containChild) {
		// Any non-empty descendant makes the result false. Otherwise the node's own value decides,
		// so a node with an empty value is empty only when all of its descendants are empty too.
		if (containChild && this.getChildren() != null) {
			for (HtmlControl item : this.getChildren()) {
				if (!item.isEmptyContent(containChild)) {
					return false;
				}
			}
		}

		if (StringUtils.isEmpty(value)) {
			return true;
		}
		if ("<br>".equals(value)) {
			return true;
		}
		return false;
	}

	private boolean necessary;

	@JsonProperty(value = "rsid")
	public long[] getRevisions() {
		return revisions;
	}

	public void setRevisions(long[] value) {
		this.revisions = value;
	}

	@JsonProperty(value = "rev")
	public HtmlRevision getRevision() {
		return revision;
	}

	public void setRevision(HtmlRevision value) {
		this.revision = value;
	}

	public void addRevision(long item) {
		// ArrayUtils.add returns a new, longer array, so an array obtained earlier from
		// getRevisions is not changed.
		if (this.revisions == null) {
			this.revisions = new long[] { item };
		} else {
			this.revisions = ArrayUtils.add(this.revisions, item);
		}
	}

	public boolean isEqual(HtmlControl source, StringBuilder colBuff,
			IMapInfo mapping) {

		// Values are compared first. When both values are real numbers they are compared as
		// BigDecimal, so "1.0" equals "1.00". When only the source value is numeric, commas are
		// stripped from this value, so "1,200" equals "1200". When only this value is numeric, the
		// two are compared as plain strings.
		boolean numberA = NumberUtil.isRealNumber(this.getValue().trim());
		boolean numberB = NumberUtil.isRealNumber(source.getValue().trim());
		if (numberA && numberB) {
			BigDecimal a = new BigDecimal(this.getValue().trim());
			BigDecimal b = new BigDecimal(source.getValue().trim());
			if (a != null && b != null && a.compareTo(b) != 0) {
				return false;
			}
		} else if (!numberA && numberB) {
			if (NumberUtil.isRealNumber(this.getValue().trim().replace(",", ""))) {
				BigDecimal a = new BigDecimal(this.getValue().trim().replace(",", ""));
				BigDecimal b = new BigDecimal(source.getValue().trim());
				if (a != null && b != null && a.compareTo(b) != 0) {
					return false;
				}
			}else if (!StringUtils.equals(getValue(), source.getValue())) {
				return false;
			}
		} else {
			if (!StringUtils.equals(getValue(), source.getValue())) {
				return false;
			}
		}
		
		// getContent resets colBuff on every call. Each result is copied out by toString before
		// the next call, so the second call does not overwrite currTxt.
		String currTxt = getContent(colBuff);
		String tarrTxt = source.getContent(colBuff);
		// This reuses the flags computed from the values, not from the subtree text. If the two
		// values are numbers but the concatenated texts are not, the texts are compared as strings.
		if (numberA && numberB && NumberUtil.isRealNumber(currTxt.trim())
				&& NumberUtil.isRealNumber(tarrTxt.trim())) {
			BigDecimal a = new BigDecimal(currTxt.trim());
			BigDecimal b = new BigDecimal(tarrTxt.trim());
			if (a != null && b != null && a.compareTo(b) != 0) {
				return false;
			}
		} else if (!numberA && numberB) {
			if (NumberUtil.isRealNumber(this.getValue().trim().replace(",", ""))) {
				BigDecimal a = new BigDecimal(this.getValue().trim().replace(",", ""));
				BigDecimal b = new BigDecimal(source.getValue().trim());
				if (a != null && b != null && a.compareTo(b) != 0) {
					return false;
				}
			}else if (!StringUtils.equals(currTxt, tarrTxt)) {
				return false;
			}
		} else {
			if (!StringUtils.equals(currTxt, tarrTxt)) {
				return false;
			}
		}

		// The references must match exactly; two nulls count as equal.
		if (!StringUtils.equals(getColRef(), source.getColRef())) {
			return false;
		}
		if (!StringUtils.equals(getRowRef(), source.getRowRef())) {
			return false;
		}

		// Equal when both nodes have no children list. If only one of them lacks a list, the
		// comparison goes on to the mapping loop below.
		if (this.children == source.children && this.children == null) {
			return true;
		}

		List<HtmlControl> currItems = new ArrayList<HtmlControl>();
		List<HtmlControl> tarrItems = new ArrayList<HtmlControl>();

		// For each child mapping, the matches for its name are collected in both trees and
		// compared pair by pair in position order, recursing with that child mapping. An unmatched
		// item is compared by content against "": with 3 items against 2, the third item's text
		// must be empty. mapping must be non-null.
		if (mapping.getChildren() != null) {
			for (int q = 0, size = mapping.getChildren().size(); q < size; q++) {
				IMapInfo info = mapping.getChildren().get(q);

				currItems.clear();
				tarrItems.clear();

				this.findContentControls(info.getName(), currItems);
				source.findContentControls(info.getName(), tarrItems);
				int count = Math.max(currItems.size(), tarrItems.size());

				for (int i = 0; i < count; i++) {
					HtmlControl curr = i < currItems.size() ? currItems.get(i)
							: null;
					HtmlControl tarr = i < tarrItems.size() ? tarrItems.get(i)
							: null;
					if (curr != null && tarr != null) {
						if (!curr.isEqual(tarr, colBuff, info)) {
							return false;
						}
					} else {
						String a = (curr == null ? "" : curr.getContent(colBuff));
						String b = (tarr == null ? "" : tarr.getContent(colBuff));
						if (!StringUtils.equals(a, b)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	public HtmlControl createHtmlControl(VersionContext ctx) {
		// Flat copy without children or parent. setValue goes through setText, but the new control
		// has no document, so no revision is recorded. A null value is copied as "", because
		// getValue maps null to "".
		HtmlControl result = new HtmlControl();
		result.setId(getId());
		result.setTag(getTag());
		result.setValue(getValue());
		result.setColRef(this.getColRef());
		result.setRowRef(this.getRowRef());
		result.setRowId(getRowId());
		result.order = this.order;
		// A control mapped under its tag is linked to its copy. Otherwise its counterpart, if
		// found, is stored in currRefs against the copy.
		if (ctx != null && ctx.hasRefs) {
			if (ctx.isMapped(this, this.getTag())) {
				ctx.link(this, result);
			} else {
				HtmlControl p = ctx.findCounterpart(this);
				if (p != null) {
					ctx.currRefs.put(result, p);
				}
			}
		}
		return result;
	}

	public JsonControl createJsonControl(String op, VersionContext ctx) {
		// Builds a JsonControl carrying op. It records back-links both ways: newVersionControl on
		// the result and diffControl on this node.
		JsonControl result = new JsonControl();
		result.setId(getId());
		result.setTag(getTag());
		result.setValue(getValue());
		result.setChangeType(op);
		result.setColRef(this.getColRef());
		result.setRowRef(this.getRowRef());
		result.setRowId(getRowId());
		result.order = this.order;
		result.newVersionControl = this;
		this.setDiffControl(result);

		if ("I".equals(op) || "D".equals(op)) {
			if (children != null) {
				for (HtmlControl item : this.children) {
					JsonControl cc = item.createJsonControl(op, ctx);
					result.appendChild(cc);
				}
			}
			if (ctx != null && ctx.hasRefs) {
				if (ctx.isMapped(this, this.getTag())) {
					ctx.link(this, result);

				}
			}
		} else if (ctx != null && ctx.hasRefs
				&& ("U".equals(op) || "PK".equals(op))) {
			if (ctx.isMapped(this, this.getTag())) {
				ctx.link(this, result);
			}
		} else if ("S".equals(op) && ctx != null && ctx.hasRefs) {
			ctx.link(this, result);
		}
		// Runs for every op once the links above are made, so a control both linked and with a
		// counterpart gets both entries.
		if (ctx != null && ctx.hasRefs) {
			HtmlControl p = ctx.findCounterpart(this);
			if (p != null) {
				ctx.currRefs.put(result, p);
			}
		}
		return result;
	}

	/**
	 * Clears the caller's buffer before use, so its previous contents are lost. Returns this
	 * node's value followed by every descendant's value in pre-order, skipping nulls.
	 */
	public String getContent(StringBuilder buff) {
		if (buff == null) {
			buff = new StringBuilder();
		} else {
			buff.setLength(0);
		}
		appendContent(buff);
		return buff.toString();
	}

	/**
	 * Returns the value of the first node in pre-order, starting with this one, whose tag equals
	 * colTag. The result is null when there is no match or when the matching value is null.
	 */
	public String getPrimaryKey(String colTag) {
		if(StringUtils.equals(colTag, this.getTag())) {
			return this.value;
		}
		return findValueByTag(colTag);
	}

	private String findValueByTag(String tag) {
		if(StringUtils.equals(tag, this.getTag())) {
			return this.value;
		}
		if (children != null) {
			for (int i = 0, size = children.size(); i < size; i++) {
				String result = this.children.get(i).findValueByTag(tag);
				// A match with a null value looks like no match, so the search goes on to the next
				// sibling.
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private void appendContent(StringBuilder buff) {
		if (value != null) {
			buff.append(this.value);
		}
		if (children != null) {
			for (int i = 0, size = children.size(); i < size; i++) {
				this.children.get(i).appendContent(buff);
			}
		}
	}

	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean isVanish() {
		return vanish;
	}

	public void setVanish(boolean target) {
		this.vanish = target;
	}

	@Override
	public String toString() {
		return this.id + "@" + getTag()
				+ (this.value != null ? " = " + this.value : "");
	}

	@JsonIgnore
	public int getControlId() {
		return Int32.parse(this.getId(), 0);
	}

	private HtmlControl refControl;

	/**
	 * The boolean argument is not used; the stored reference is returned as is.
	 */
	@JsonIgnore
	public HtmlControl getRefControl(boolean isOldControl) {
		return refControl;
	}

	public void setRefControl(HtmlControl control) {
		this.refControl = control;
	}

	private HtmlControl oldControl;

	/**
	 * The boolean argument is not used.
	 */
	@JsonIgnore
	public HtmlControl getOldControl(boolean isOldControl) {
		return oldControl;
	}

	public void setOldControl(HtmlControl oldControl) {
		this.oldControl = oldControl;
	}

	private JsonControl diffControl;

	/**
	 * The boolean argument is not used. The field is set by createJsonControl.
	 */
	@JsonIgnore
	public JsonControl getDiffControl(boolean isOldControl) {
		return diffControl;
	}

	public void setDiffControl(JsonControl deleteControl) {
		this.diffControl = deleteControl;
	}

}
