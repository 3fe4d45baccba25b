// Stand-in for the maker's org.xbrl.word.utils.XdmHelper (library not served by any registry):
// navigation helpers over the XML data model of Word and XBRL documents (children, descendants and ancestors by
// name, element paths, the visual elements and content controls of a Word body). Names given as strings are
// local names (any namespace); QNames match namespace and local name.
package org.xbrl.word.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.xbrl.word.tagging.IWordControl;
import org.xbrl.word.tagging.TopVisualElement;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WdParagraph;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public final class XdmHelper {

	private XdmHelper() {
	}

	/** The first child element of parent with the local name, or null. */
	public static XdmElement element(XdmNode parent, String localName) {
		return firstChild(parent, n -> localName.equals(n.getLocalName()));
	}

	/** The element reached from parent through child elements with these local names, or null. */
	public static XdmElement element(XdmNode parent, String... path) {
		XdmNode current = parent;
		for (String localName : path) {
			current = element(current, localName);
			if (current == null) {
				return null;
			}
		}
		return current instanceof XdmElement ? (XdmElement) current : null;
	}

	/** Same as element(parent, path). */
	public static XdmElement Element(XdmNode parent, String... path) {
		return element(parent, path);
	}

	/** The first child element of parent with the name, or null. */
	public static XdmElement element(XdmNode parent, QName name) {
		return childrenAny(parent, name);
	}

	/** The first child element of parent with the name, or null. */
	public static XdmElement childrenAny(XdmNode parent, QName name) {
		return firstChild(parent, n -> name.equals(n.getNodeName()));
	}

	private static XdmElement firstChild(XdmNode parent, Predicate<XdmNode> match) {
		if (parent == null) {
			return null;
		}
		for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement && match.test(n)) {
				return (XdmElement) n;
			}
		}
		return null;
	}

	/**
	 * The child elements of parent with the local name, as the element type the caller expects; for a document,
	 * the children of its body.
	 */
	public static <T> List<T> GetTypedChildren(XdmNode parent, String localName) {
		return typedChildren(parent, n -> localName.equals(n.getLocalName()));
	}

	/** Same as getTypedChildren. */
	public static <T> List<T> GetTypedChildren(XdmNode parent, QName name) {
		return getTypedChildren(parent, name);
	}

	/**
	 * The child elements of parent with the name, as the element type the caller expects; for a document, the
	 * children of its body.
	 */
	public static <T> List<T> getTypedChildren(XdmNode parent, QName name) {
		return typedChildren(parent, n -> name.equals(n.getNodeName()));
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> typedChildren(XdmNode parent, Predicate<XdmNode> match) {
		List<T> list = new ArrayList<T>();
		if (parent instanceof XdmDocument) {
			parent = start(parent, null);
		}
		if (parent != null) {
			for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof XdmElement && match.test(n)) {
					list.add((T) n);
				}
			}
		}
		return list;
	}

	/** The descendant elements of node with the name, in document order. */
	public static List<XdmElement> descendants(XdmNode node, QName name) {
		List<XdmElement> list = new ArrayList<XdmElement>();
		collectDescendants(node, name, list);
		return list;
	}

	/** Same as descendants. */
	public static List<XdmElement> getElementsByTagName(XdmNode node, QName name) {
		return descendants(node, name);
	}

	private static void collectDescendants(XdmNode node, QName name, List<XdmElement> list) {
		if (node == null) {
			return;
		}
		for (XdmNode n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement) {
				if (name.equals(n.getNodeName())) {
					list.add((XdmElement) n);
				}
				collectDescendants(n, name, list);
			}
		}
	}

	/** The first descendant element of node with the name, or null. */
	public static XdmElement descendantAny(XdmNode node, QName name) {
		if (node == null) {
			return null;
		}
		for (XdmNode n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement) {
				if (name.equals(n.getNodeName())) {
					return (XdmElement) n;
				}
				XdmElement found = descendantAny(n, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The nearest ancestor element of node with the local name, or null. */
	public static XdmElement getAncestorElement(XdmNode node, String localName) {
		for (XdmElement e = node != null ? node.getParent() : null; e != null; e = e.getParent()) {
			if (localName.equals(e.getLocalName())) {
				return e;
			}
		}
		return null;
	}

	/** Whether node lies below ancestor. */
	public static boolean isDecedantOf(XdmNode node, XdmNode ancestor) {
		for (XdmNode n = node != null ? node.getParentNode() : null; n != null; n = n.getParentNode()) {
			if (n == ancestor) {
				return true;
			}
		}
		return false;
	}

	/** The nearest enclosing content control of the paragraph, or null. */
	public static WdContentControl getParentContentControl(WdParagraph paragraph) {
		for (XdmNode n = paragraph != null ? paragraph.getParentNode() : null; n != null; n = n.getParentNode()) {
			if (WdContentControl.class.isInstance(n)) {
				return WdContentControl.class.cast(n);
			}
		}
		return null;
	}

	/** The content controls inside element that are not inside another of them, in document order. */
	public static List<IWordControl> getChildControls(XdmNode element) {
		List<IWordControl> list = new ArrayList<IWordControl>();
		collectControls(element, list);
		return list;
	}

	private static void collectControls(XdmNode node, List<IWordControl> list) {
		if (node == null) {
			return;
		}
		for (XdmNode n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (IWordControl.class.isInstance(n)) {
				list.add(IWordControl.class.cast(n));
			} else if (n instanceof XdmElement) {
				collectControls(n, list);
			}
		}
	}

	/**
	 * The paragraphs and tables at the top of a Word body, in order: the children of body (or of container, when
	 * given), with the content of block content controls taken in place of the controls.
	 */
	public static List<TopVisualElement> getTopVisualElements(XdmNode root, XdmElement container) {
		List<TopVisualElement> list = new ArrayList<TopVisualElement>();
		collectVisual(start(root, container), list, TopVisualElement.class);
		return list;
	}

	/** getTopVisualElements(root, null). */
	public static List<TopVisualElement> getTopVisualElements(XdmNode root) {
		return getTopVisualElements(root, null);
	}

	/** The paragraphs among the top visual elements of the document (or of container, when given). */
	public static List<WdParagraph> getChildVisualParagraphs(XdmNode document, XdmElement container) {
		List<WdParagraph> list = new ArrayList<WdParagraph>();
		collectVisual(start(document, container), list, WdParagraph.class);
		return list;
	}

	/** container, else the body of the document whose node or root element is given. */
	private static XdmNode start(XdmNode root, XdmElement container) {
		if (container != null) {
			return container;
		}
		XdmNode node = root instanceof XdmDocument ? ((XdmDocument) root).getDocumentElement() : root;
		XdmElement body = element(node, "body");
		return body != null ? body : node;
	}

	private static <T> void collectVisual(XdmNode parent, List<T> list, Class<T> type) {
		if (parent == null) {
			return;
		}
		for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof XdmElement)) {
				continue;
			}
			String localName = n.getLocalName();
			if ("sdt".equals(localName)) {
				collectVisual(element(n, "sdtContent"), list, type);
			} else if (type.isInstance(n)) {
				list.add(type.cast(n));
			}
		}
	}
}
