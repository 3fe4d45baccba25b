// Part of the stand-in for system.qizx.xdm (library no registry serves): writes a node tree as XML text,
// declaring any namespace an element or attribute uses that is not yet declared in the output.
package system.qizx.xdm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class XdmWriter {

	private final Appendable out;
	/** Bindings written so far, one map per open element. */
	private final List<Map<String, String>> scopes = new ArrayList<Map<String, String>>();

	private XdmWriter(Appendable out) {
		this.out = out;
	}

	static void write(XdmNode node, StringBuilder sb) {
		try {
			new XdmWriter(sb).node(node);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void write(XdmNode node, Appendable out) throws IOException {
		new XdmWriter(out).node(node);
	}

	private String lookup(String prefix) {
		if (prefix.equals("xml"))
			return XdmElement.XML_NS;
		for (int i = scopes.size() - 1; i >= 0; i--) {
			String uri = scopes.get(i).get(prefix);
			if (uri != null)
				return uri;
		}
		return prefix.length() == 0 ? "" : null;
	}

	private String prefixFor(String uri, Map<String, String> pending) {
		for (Map.Entry<String, String> e : pending.entrySet()) {
			if (e.getKey().length() > 0 && e.getValue().equals(uri))
				return e.getKey();
		}
		for (int i = scopes.size() - 1; i >= 0; i--) {
			for (Map.Entry<String, String> e : scopes.get(i).entrySet()) {
				if (e.getKey().length() > 0 && e.getValue().equals(uri) && uri.equals(lookup(e.getKey())))
					return e.getKey();
			}
		}
		return null;
	}

	private void node(XdmNode node) throws IOException {
		switch (node.getNodeNature()) {
		case XdmNode.DOCUMENT:
			out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			for (XdmNode n = node.first; n != null; n = n.nextSibling) {
				out.append('\n');
				node(n);
			}
			out.append('\n');
			break;
		case XdmNode.ELEMENT:
			element((XdmElement) node);
			break;
		case XdmNode.TEXT:
			text(((XdmText) node).value, false);
			break;
		case XdmNode.COMMENT:
			out.append("<!--").append(((XdmComment) node).value).append("-->");
			break;
		case XdmNode.PROCESSING_INSTRUCTION:
			XdmProcessingInstruction pi = (XdmProcessingInstruction) node;
			out.append("<?").append(pi.target);
			if (pi.value.length() > 0)
				out.append(' ').append(pi.value);
			out.append("?>");
			break;
		case XdmNode.ATTRIBUTE:
			text(((XdmAttribute) node).value, true);
			break;
		default:
			break;
		}
	}

	private void element(XdmElement e) throws IOException {
		Map<String, String> decl = new LinkedHashMap<String, String>(e.namespaces);
		scopes.add(decl);
		String prefix = e.getPrefix();
		if (!e.getNamespaceURI().equals(lookup(prefix)))
			decl.put(prefix, e.getNamespaceURI());
		Map<XdmAttribute, String> attPrefixes = new HashMap<XdmAttribute, String>();
		int generated = 0;
		for (XdmAttribute a : e.attributes) {
			String p = a.prefix;
			if (a.namespaceURI.length() == 0) {
				p = "";
			} else if (p.length() > 0 && a.namespaceURI.equals(lookup(p))) {
				// bound as written
			} else if (p.length() > 0 && lookup(p) == null) {
				decl.put(p, a.namespaceURI);
			} else {
				p = prefixFor(a.namespaceURI, decl);
				if (p == null) {
					do {
						p = "ns" + (++generated);
					} while (lookup(p) != null);
					decl.put(p, a.namespaceURI);
				}
			}
			attPrefixes.put(a, p);
		}

		String name = e.getPrefixedName();
		out.append('<').append(name);
		for (Map.Entry<String, String> d : decl.entrySet()) {
			out.append(d.getKey().length() == 0 ? " xmlns" : " xmlns:" + d.getKey()).append("=\"");
			text(d.getValue(), true);
			out.append('"');
		}
		for (XdmAttribute a : e.attributes) {
			String p = attPrefixes.get(a);
			out.append(' ').append(p.length() == 0 ? a.localName : p + ":" + a.localName).append("=\"");
			text(a.value, true);
			out.append('"');
		}
		if (e.first == null) {
			out.append("/>");
		} else {
			out.append('>');
			for (XdmNode n = e.first; n != null; n = n.nextSibling)
				node(n);
			out.append("</").append(name).append('>');
		}
		scopes.remove(scopes.size() - 1);
	}

	private void text(String s, boolean attribute) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append(attribute ? "&quot;" : "\"");
				break;
			case '\r':
				out.append("&#13;");
				break;
			case '\n':
				out.append(attribute ? "&#10;" : "\n");
				break;
			case '\t':
				out.append(attribute ? "&#9;" : "\t");
				break;
			default:
				out.append(c);
			}
		}
	}
}
