// Part of the stand-in for system.qizx (library no registry serves): hands XPath/XQuery evaluation on to
// Saxon-HE. The node tree is mirrored as a JDK DOM (kept until the document changes), Saxon runs over
// the DOM, and node results are mapped back to the tree's own nodes.
package system.qizx.xdm;

import java.net.URI;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.wrapper.VirtualNode;
import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.Node;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;

public final class XdmQueries {

	private static final Processor processor = new Processor(false);

	private XdmQueries() {
	}

	/** Compiles an XQuery (or XPath) expression with the given prefix bindings and base URI. */
	public static XQueryExecutable compile(String expression, Map<String, String> namespaces, String baseURI)
			throws CompilationException {
		XQueryCompiler compiler = processor.newXQueryCompiler();
		try {
			if (baseURI != null && baseURI.length() > 0)
				compiler.setBaseURI(new URI(baseURI));
		} catch (Exception e) {
			// a base URI that is not a URI is left out
		}
		if (namespaces != null) {
			for (Map.Entry<String, String> e : namespaces.entrySet()) {
				String p = e.getKey();
				if (p == null || p.length() == 0 || p.equals("xml") || p.equals("xmlns") || e.getValue() == null)
					continue;
				compiler.declareNamespace(p, e.getValue());
			}
		}
		try {
			return compiler.compile(expression);
		} catch (SaxonApiException e) {
			throw new CompilationException(e.getMessage(), e);
		}
	}

	/** Compiles and runs an expression with contextItem (may be null) as context item. */
	public static ResultSequence evaluate(String expression, Map<String, String> namespaces, String baseURI,
			Item contextItem) throws EvaluationException {
		XQueryExecutable exe;
		try {
			exe = compile(expression, namespaces, baseURI);
		} catch (CompilationException e) {
			throw new EvaluationException(e.getMessage(), e);
		}
		return run(exe, contextItem);
	}

	/** Runs a compiled expression with contextItem (a node of a tree, an atomic item, or null) as context item. */
	public static ResultSequence run(XQueryExecutable exe, Item contextItem) throws EvaluationException {
		try {
			XQueryEvaluator ev = exe.load();
			Mirror mirror = null;
			if (contextItem instanceof XdmNode) {
				XdmNode node = (XdmNode) contextItem;
				mirror = mirror(node);
				ev.setContextItem(new net.sf.saxon.s9api.XdmNode(mirror.wrapper.wrap(mirror.toDom.get(node))));
			} else if (contextItem != null) {
				ev.setContextItem(new XdmAtomicValue(contextItem.getString()));
			}
			XdmValue value = ev.evaluate();
			ResultSequence result = new ResultSequence();
			for (XdmItem it : value) {
				Item item = null;
				if (it.isNode() && mirror != null) {
					NodeInfo ni = ((net.sf.saxon.s9api.XdmNode) it).getUnderlyingNode();
					if (ni instanceof VirtualNode)
						item = mirror.fromDom.get(((VirtualNode) ni).getRealNode());
				}
				result.addItem(item != null ? item : new SingleString(it.getStringValue()));
			}
			return result;
		} catch (SaxonApiException e) {
			throw new EvaluationException(e.getMessage(), e);
		}
	}

	/** The DOM copy of a node's tree (its document, or its detached top node), with the node maps. */
	static final class Mirror {
		final Map<XdmNode, org.w3c.dom.Node> toDom = new IdentityHashMap<XdmNode, org.w3c.dom.Node>();
		final Map<Object, XdmNode> fromDom = new IdentityHashMap<Object, XdmNode>();
		DocumentWrapper wrapper;
		int stamp;
	}

	private static Mirror mirror(XdmNode node) throws EvaluationException {
		XdmNode top = node;
		while (top.parentNode != null)
			top = top.parentNode;
		XdmDocument doc = top instanceof XdmDocument ? (XdmDocument) top : null;
		if (doc != null) {
			synchronized (doc) {
				Mirror m = doc.mirror;
				if (m == null || m.stamp != doc.changeCount) {
					m = build(top, doc.getBaseURI());
					m.stamp = doc.changeCount;
					doc.mirror = m;
				}
				return m;
			}
		}
		return build(top, null);
	}

	private static Mirror build(XdmNode top, String baseURI) throws EvaluationException {
		Document dom;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			dom = f.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new EvaluationException(e.getMessage(), e);
		}
		Mirror m = new Mirror();
		if (top instanceof XdmDocument) {
			m.toDom.put(top, dom);
			m.fromDom.put(dom, top);
			for (XdmNode n = top.first; n != null; n = n.nextSibling)
				copy(n, dom, dom, m);
		} else {
			copy(top, dom, dom, m);
		}
		m.wrapper = new DocumentWrapper(dom, baseURI, processor.getUnderlyingConfiguration());
		return m;
	}

	private static void copy(XdmNode n, org.w3c.dom.Node parent, Document dom, Mirror m) {
		org.w3c.dom.Node d;
		switch (n.getNodeNature()) {
		case Node.ELEMENT:
			XdmElement e = (XdmElement) n;
			Element de = dom.createElementNS(e.getNamespaceURI().length() == 0 ? null : e.getNamespaceURI(),
					e.getPrefixedName());
			for (Map.Entry<String, String> ns : e.namespaces.entrySet()) {
				de.setAttributeNS(XdmElement.XMLNS_NS, ns.getKey().length() == 0 ? "xmlns" : "xmlns:" + ns.getKey(),
						ns.getValue());
			}
			for (XdmAttribute a : e.attributes) {
				String ns = a.namespaceURI.length() == 0 ? null : a.namespaceURI;
				de.setAttributeNS(ns, a.getPrefixedName(), a.value);
				Attr da = de.getAttributeNodeNS(ns, a.localName);
				m.toDom.put(a, da);
				m.fromDom.put(da, a);
			}
			d = de;
			break;
		case Node.TEXT:
			d = dom.createTextNode(n.getInnerText());
			break;
		case Node.COMMENT:
			d = dom.createComment(n.getInnerText());
			break;
		case Node.PROCESSING_INSTRUCTION:
			d = dom.createProcessingInstruction(n.getLocalName(), n.getInnerText());
			break;
		default:
			return;
		}
		if (parent == dom && d.getNodeType() == org.w3c.dom.Node.TEXT_NODE)
			return;
		parent.appendChild(d);
		m.toDom.put(n, d);
		m.fromDom.put(d, n);
		for (XdmNode c = n.first; c != null; c = c.nextSibling)
			copy(c, d, dom, m);
	}
}
