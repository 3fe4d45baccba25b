// Stand-in for system.qizx.xdm.XdmNode, a class of a library no registry serves; called members only.
// A node of an in-memory XML tree (document, element, text, comment, processing instruction): parent,
// sibling and child links, text value, document order. Elements and documents hold children.
package system.qizx.xdm;

import java.io.Serializable;

import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;

public abstract class XdmNode implements Node, Serializable {

	private static final long serialVersionUID = 1L;

	XdmDocument ownerDocument;
	XdmNode parentNode;
	XdmNode previousSibling;
	XdmNode nextSibling;
	XdmNode first;
	XdmNode last;
	int documentOrder;

	protected XdmNode(XdmDocument ownerDocument) {
		this.ownerDocument = ownerDocument;
	}

	public XdmDocument getOwnerDocument() {
		return ownerDocument;
	}

	/** The parent element; null for a top-level node (whose parent is the document) or a detached one. */
	public XdmElement getParent() {
		return parentNode instanceof XdmElement ? (XdmElement) parentNode : null;
	}

	/** The parent node, the document included. */
	public XdmNode getParentNode() {
		return parentNode;
	}

	public XdmNode getFirstChild() {
		return first;
	}

	public XdmNode firstChild() {
		return first;
	}

	public XdmNode getNextSibling() {
		return nextSibling;
	}

	public XdmNode nextSibling() {
		return nextSibling;
	}

	public XdmNode getPreviousSibling() {
		return previousSibling;
	}

	public boolean isElement() {
		return false;
	}

	public abstract XdmNodeType getNodeType();

	@Override
	public abstract int getNodeNature();

	/** The name of an element or attribute (a processing instruction's target has no namespace); null otherwise. */
	public QName getNodeName() {
		return null;
	}

	@Override
	public String getLocalName() {
		return "";
	}

	public String getPrefix() {
		return "";
	}

	@Override
	public String getNamespaceURI() {
		return "";
	}

	/** The value of the attribute written with that name; null (no attributes) except for elements. */
	public String getAttributeValue(String name) {
		return null;
	}

	/** The value of the attribute of that name; null (no attributes) except for elements. */
	public String getAttributeValue(QName name) {
		return null;
	}

	/** The text value: own text for text, comment and processing-instruction nodes, descendant text otherwise. */
	public String getInnerText() {
		StringBuilder sb = new StringBuilder();
		appendText(sb);
		return sb.toString();
	}

	void appendText(StringBuilder sb) {
		for (XdmNode n = first; n != null; n = n.nextSibling)
			n.appendText(sb);
	}

	/** Replaces the children by one text node (none for an empty text). */
	public void setInnerText(String text) {
		removeAll();
		if (text != null && text.length() > 0)
			appendChild(new XdmText(ownerDocument, text));
	}

	/** Adds one text node after the children (none for an empty text). */
	public void appendText(String text) {
		if (text != null && text.length() > 0)
			appendChild(new XdmText(ownerDocument, text));
	}

	public String getStringValue() {
		return getInnerText();
	}

	@Override
	public String getString() {
		return getInnerText();
	}

	@Override
	public Node getNode() {
		return this;
	}

	/** Position of the node in document order (pre-order numbering of its document, kept until the tree changes). */
	public int getDocumentOrder() {
		return getDocumentOrder(false);
	}

	/** As getDocumentOrder(); true renumbers the document even when it has not changed. */
	public int getDocumentOrder(boolean renumber) {
		if (ownerDocument != null)
			ownerDocument.numberNodes(renumber);
		return documentOrder;
	}

	/** True when this node is ancestor of node (or node itself). */
	public boolean contains(XdmNode node) {
		for (XdmNode n = node; n != null; n = n.parentNode) {
			if (n == this)
				return true;
		}
		return false;
	}

	// ---- children (meaningful for documents and elements) ----

	boolean canHoldChildren() {
		return false;
	}

	void changed() {
		if (ownerDocument != null)
			ownerDocument.changeCount++;
	}

	private void checkChild(XdmNode child) {
		if (!canHoldChildren())
			throw new IllegalArgumentException("a " + getNodeType() + " node has no children");
		if (child == null)
			throw new IllegalArgumentException("null child");
		if (child instanceof XdmDocument || child instanceof XdmAttribute)
			throw new IllegalArgumentException("a " + child.getNodeType() + " node cannot be a child");
		if (child.contains(this))
			throw new IllegalArgumentException("a node cannot be put under itself");
	}

	/** Takes the node out of its parent (nothing when it has none). */
	public void detach() {
		if (parentNode != null)
			parentNode.removeChild(this);
	}

	public XdmNode appendChild(XdmNode child) {
		return insertBefore(child, null);
	}

	/** Inserts child before refChild (at the end when refChild is null); the child first leaves its old place. */
	public XdmNode insertBefore(XdmNode child, XdmNode refChild) {
		checkChild(child);
		if (child == refChild)
			return child;
		if (refChild != null && refChild.parentNode != this)
			throw new IllegalArgumentException("the reference node is not a child of this node");
		child.detach();
		child.adopt(ownerDocument);
		child.parentNode = this;
		if (refChild == null) {
			child.previousSibling = last;
			child.nextSibling = null;
			if (last != null)
				last.nextSibling = child;
			else
				first = child;
			last = child;
		} else {
			child.previousSibling = refChild.previousSibling;
			child.nextSibling = refChild;
			if (refChild.previousSibling != null)
				refChild.previousSibling.nextSibling = child;
			else
				first = child;
			refChild.previousSibling = child;
		}
		changed();
		return child;
	}

	/** Inserts child after refChild (at the start when refChild is null). */
	public XdmNode insertAfter(XdmNode child, XdmNode refChild) {
		if (child == refChild)
			return child;
		if (refChild == null)
			return insertBefore(child, first);
		if (refChild.parentNode != this)
			throw new IllegalArgumentException("the reference node is not a child of this node");
		return insertBefore(child, refChild.nextSibling);
	}

	public XdmNode removeChild(XdmNode child) {
		if (child == null || child.parentNode != this)
			return child;
		if (child.previousSibling != null)
			child.previousSibling.nextSibling = child.nextSibling;
		else
			first = child.nextSibling;
		if (child.nextSibling != null)
			child.nextSibling.previousSibling = child.previousSibling;
		else
			last = child.previousSibling;
		child.parentNode = null;
		child.previousSibling = null;
		child.nextSibling = null;
		changed();
		return child;
	}

	/** Removes all children. */
	public void removeAll() {
		while (first != null)
			removeChild(first);
	}

	void adopt(XdmDocument doc) {
		if (ownerDocument == doc)
			return;
		ownerDocument = doc;
		for (XdmNode n = first; n != null; n = n.nextSibling)
			n.adopt(doc);
	}

	/** A copy of this node for doc (with its descendants when deep), not yet in the tree. */
	abstract XdmNode copyTo(XdmDocument doc, boolean deep);

	void copyChildrenTo(XdmNode target, boolean deep) {
		if (!deep)
			return;
		for (XdmNode n = first; n != null; n = n.nextSibling)
			target.appendChild(n.copyTo(target.ownerDocument, true));
	}

	/** The children as XML text. */
	public String getInnerXml() {
		StringBuilder sb = new StringBuilder();
		for (XdmNode n = first; n != null; n = n.nextSibling)
			XdmWriter.write(n, sb);
		return sb.toString();
	}
}
