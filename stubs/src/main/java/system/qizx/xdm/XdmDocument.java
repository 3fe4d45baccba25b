// Stand-in for system.qizx.xdm.XdmDocument, a class of a library no registry serves; called members only.
// An XML document in memory: load (JDK SAX parser; every element is made by createElement, so a subclass
// chooses the element classes), navigate, change, save (UTF-8), and XPath over it (Saxon-HE).
package system.qizx.xdm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.XdmNodeType;

public class XdmDocument extends XdmNode {

	private static final long serialVersionUID = 1L;

	private String baseURI;
	private boolean modified;
	int changeCount;
	private int numberedAt = -1;
	transient XdmQueries.Mirror mirror;

	public XdmDocument() {
		super(null);
		this.ownerDocument = this;
	}

	@Override
	public XdmNodeType getNodeType() {
		return XdmNodeType.Document;
	}

	@Override
	public int getNodeNature() {
		return DOCUMENT;
	}

	@Override
	boolean canHoldChildren() {
		return true;
	}

	/** The document node itself. */
	public XdmNode getDocumentNode() {
		return this;
	}

	/** The root element, or null while there is none. */
	public XdmElement getDocumentElement() {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement)
				return (XdmElement) n;
		}
		return null;
	}

	public String getBaseURI() {
		return baseURI;
	}

	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

	/** Whether the document was marked as changed since it was loaded or saved. */
	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	// ---- factories ----

	/** Makes an element of this document (not yet in the tree); the parser calls it for each element. */
	public XdmElement createElement(String prefix, String localName, String namespaceURI) {
		return new XdmElement(prefix, localName, namespaceURI, this);
	}

	/** Makes an element from its written name ("prefix:local" or "local") and namespace. */
	public XdmElement createElement(String qualifiedName, String namespaceURI) {
		int colon = qualifiedName.indexOf(':');
		return createElement(colon < 0 ? "" : qualifiedName.substring(0, colon), qualifiedName.substring(colon + 1),
				namespaceURI);
	}

	public XdmText createTextNode(String text) {
		return new XdmText(this, text);
	}

	public XdmComment createComment(String text) {
		return new XdmComment(this, text);
	}

	/** A copy of node (from any document) owned by this one, with its descendants when deep. */
	public XdmNode importNode(XdmNode node, boolean deep) throws DataModelException {
		if (node instanceof XdmDocument) {
			XdmElement root = ((XdmDocument) node).getDocumentElement();
			return root == null ? null : root.copyTo(this, deep);
		}
		return node.copyTo(this, deep);
	}

	@Override
	XdmNode copyTo(XdmDocument doc, boolean deep) {
		XdmElement root = getDocumentElement();
		return root == null ? null : root.copyTo(doc, deep);
	}

	/** The first element whose attribute id has that value, or null. */
	public XdmElement getElementById(String id) {
		if (id == null)
			return null;
		for (XdmNode n = getFirstChild(); n != null; n = next(n)) {
			if (n instanceof XdmElement && id.equals(((XdmElement) n).getAttributeValue("id")))
				return (XdmElement) n;
		}
		return null;
	}

	/** The node after n in document order (descendants first), or null. */
	static XdmNode next(XdmNode n) {
		if (n.first != null)
			return n.first;
		for (XdmNode c = n; c != null; c = c.parentNode) {
			if (c.nextSibling != null)
				return c.nextSibling;
		}
		return null;
	}

	void numberNodes(boolean force) {
		if (!force && numberedAt == changeCount)
			return;
		int i = 0;
		for (XdmNode n = this; n != null; n = next(n)) {
			n.documentOrder = i++;
			if (n instanceof XdmElement) {
				for (XdmAttribute a : ((XdmElement) n).attributes)
					a.documentOrder = i++;
			}
		}
		numberedAt = changeCount;
	}

	// ---- load ----

	/** Loads a file (a path, or a URL with a scheme); the children so far are replaced. */
	public void load(String path) throws IOException {
		if (path.indexOf(":/") > 1 && !new File(path).exists()) {
			URL url = new URL(path);
			try (InputStream in = url.openStream()) {
				parseAsIO(new InputSource(in), url.toString());
			}
			return;
		}
		File f = new File(path);
		try (InputStream in = new FileInputStream(f)) {
			parseAsIO(new InputSource(in), f.toURI().toString());
		}
	}

	/** Loads from a stream (left open). */
	public void load(InputStream in) throws IOException {
		parseAsIO(new InputSource(in), baseURI);
	}

	/** Loads from XML text; malformed XML gives XMLStreamException. */
	public void loadXml(String xml) throws IOException, XMLStreamException {
		parse(new InputSource(new StringReader(xml)), baseURI);
	}

	/** As parse, malformed XML given as IOException. */
	private void parseAsIO(InputSource source, String systemId) throws IOException {
		try {
			parse(source, systemId);
		} catch (XMLStreamException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private void parse(InputSource source, String systemId) throws IOException, XMLStreamException {
		removeAll();
		if (systemId != null)
			source.setSystemId(systemId);
		baseURI = systemId;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			TreeBuilder builder = new TreeBuilder();
			reader.setContentHandler(builder);
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
			reader.parse(source);
		} catch (SAXException e) {
			throw new XMLStreamException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new XMLStreamException(e.getMessage(), e);
		}
		changeCount++;
	}

	/** Builds the tree from SAX events. */
	private class TreeBuilder extends DefaultHandler2 {
		private XdmNode current = XdmDocument.this;
		private final Map<String, String> pending = new LinkedHashMap<String, String>();
		private int dtd;

		@Override
		public void startPrefixMapping(String prefix, String uri) {
			pending.put(prefix == null ? "" : prefix, uri == null ? "" : uri);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			int colon = qName.indexOf(':');
			XdmElement e = createElement(colon < 0 ? "" : qName.substring(0, colon), localName, uri);
			e.namespaces.putAll(pending);
			pending.clear();
			for (int i = 0; i < atts.getLength(); i++) {
				String q = atts.getQName(i);
				if (q.equals("xmlns") || q.startsWith("xmlns:"))
					continue;
				int c = q.indexOf(':');
				XdmAttribute a = new XdmAttribute(c < 0 ? "" : q.substring(0, c), atts.getLocalName(i), atts.getURI(i),
						atts.getValue(i), XdmDocument.this);
				a.parentNode = e;
				e.attributes.add(a);
			}
			current.appendChild(e);
			current = e;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			current = current.parentNode;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (current == XdmDocument.this)
				return;
			if (current.last instanceof XdmText)
				((XdmText) current.last).value += new String(ch, start, length);
			else
				current.appendChild(new XdmText(XdmDocument.this, new String(ch, start, length)));
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {
			characters(ch, start, length);
		}

		@Override
		public void comment(char[] ch, int start, int length) {
			if (dtd == 0)
				current.appendChild(new XdmComment(XdmDocument.this, new String(ch, start, length)));
		}

		@Override
		public void processingInstruction(String target, String data) {
			current.appendChild(new XdmProcessingInstruction(XdmDocument.this, target, data));
		}

		@Override
		public void startDTD(String name, String publicId, String systemId) {
			dtd++;
		}

		@Override
		public void endDTD() {
			dtd--;
		}
	}

	// ---- save ----

	/** Writes the document as UTF-8 XML to a file. */
	public void save(String path) throws IOException {
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			save(out);
		}
	}

	/** Writes the document as UTF-8 XML to the stream (flushed, left open). */
	public void save(OutputStream out) throws IOException {
		Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		save(w);
		w.flush();
	}

	public void save(Writer w) throws IOException {
		XdmWriter.write(this, w);
	}

	// ---- queries ----

	/** Evaluates an XPath/XQuery expression with this document as context item (Saxon-HE). */
	public ItemSequence selectItems(String expression) throws EvaluationException {
		XdmElement root = getDocumentElement();
		Map<String, String> ns = new LinkedHashMap<String, String>();
		if (root != null)
			ns.putAll(root.namespaces);
		return XdmQueries.evaluate(expression, ns, baseURI, this);
	}
}
