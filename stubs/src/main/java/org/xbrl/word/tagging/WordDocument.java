// Stand-in for org.xbrl.word.tagging.WordDocument, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.commons.io.IOUtils;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.MapItemType;
import org.xml.sax.InputSource;

import system.qizx.xdm.IQName;
import system.util.Pair;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * A Word (.docx) document as an XML tree: open reads the package with POI and loads its main part
 * (word/document.xml) into this document, whose paragraphs, tables, rows, cells, content controls and
 * styles become the typed elements of this package. savePackage writes the tree back into the
 * package. Plain stand-in for the rest: the template and mapping are empty ones kept for callers.
 */
public class WordDocument extends XdmDocument implements IWordDocument {
	private static final long serialVersionUID = 1L;

	/** Namespace of WordprocessingML. */
	public static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	static final String R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	static final String GBC_NS = "http://www.obsavex.net";

	public static final IQName t = IQName.get(W_NS, "t");
	public static final IQName r = IQName.get(W_NS, "r");
	public static final IQName val = IQName.get(W_NS, "val");
	public static final IQName sdt = IQName.get(W_NS, "sdt");
	public static final IQName tbl = IQName.get(W_NS, "tbl");
	public static final IQName type = IQName.get(W_NS, "type");
	public static final IQName styleId = IQName.get(W_NS, "styleId");
	public static final IQName instrText = IQName.get(W_NS, "instrText");
	public static final IQName xmlSpace = IQName.get("http://www.w3.org/XML/1998/namespace", "space");
	public static final IQName drawing = IQName.get(W_NS, "drawing");
	public static final IQName picPic = IQName.get("http://schemas.openxmlformats.org/drawingml/2006/picture", "pic");
	public static final IQName embed = IQName.get(R_NS, "embed");
	public static final IQName obsavexTag = IQName.get(GBC_NS, "tag");
	public static final IQName obsavexDec = IQName.get(GBC_NS, "dec");
	public static final IQName gbcId = IQName.get(GBC_NS, "id");
	public static final IQName gbcAddr = IQName.get(GBC_NS, "addr");

	private OPCPackage pkg;
	private PackagePart mainPart;
	private XmtTemplate template = new XmtTemplate();
	private DocumentMapping mapping = new DocumentMapping();
	private WordDocument stylesDocument;
	private boolean stylesLoaded;
	private final WordBindingDocument bindingDocument = new WordBindingDocument();

	public WordDocument() {
		this.mapping.setTemplate(this.template);
	}

	public WordDocument(OPCPackage pkg) {
		this();
		this.pkg = pkg;
	}

	/** Word elements become the typed elements of this package; others plain elements. */
	@Override
	public XdmElement createElement(String prefix, String localName, String namespaceURI) {
		if (W_NS.equals(namespaceURI)) {
			switch (localName) {
			case "p":
				return new WdParagraph(prefix, localName, namespaceURI, this);
			case "tbl":
				return new WdTable(prefix, localName, namespaceURI, this);
			case "tr":
				return new WdRow(prefix, localName, namespaceURI, this);
			case "tc":
				return new WdCell(prefix, localName, namespaceURI, this);
			case "sdt":
				return new WdContentControl(prefix, localName, namespaceURI, this);
			case "style":
				return new WdStyle(prefix, localName, namespaceURI, this);
			default:
				break;
			}
		}
		return super.createElement(prefix, localName, namespaceURI);
	}

	/** An element from a prefixed name ("w:sdtContent") and namespace. */
	public XdmElement createElement(String qualifiedName, String namespaceURI) {
		int colon = qualifiedName.indexOf(':');
		return createElement(colon < 0 ? "" : qualifiedName.substring(0, colon), qualifiedName.substring(colon + 1),
				namespaceURI);
	}

	// ---- open and save ----

	public WordDocument open(String path) {
		return open(path, WdOpenOption.All);
	}

	public WordDocument open(String path, WdOpenOption option) {
		try (InputStream in = new FileInputStream(path)) {
			return open(path, OPCPackage.open(in), option);
		} catch (IOException | InvalidFormatException e) {
			throw openFailed(path, e);
		}
	}

	public WordDocument open(InputSource source, WdOpenOption option) {
		if (source.getByteStream() == null)
			return open(source.getSystemId(), option);
		try {
			return open(source.getSystemId(), OPCPackage.open(source.getByteStream()), option);
		} catch (IOException | InvalidFormatException e) {
			throw openFailed(source.getSystemId(), e);
		}
	}

	/** Loads the main part of the package; the options are not told apart. */
	public WordDocument open(String systemId, OPCPackage pkg, WdOpenOption option) {
		this.pkg = pkg;
		try {
			PackageRelationshipCollection rels = pkg.getRelationshipsByType(PackageRelationshipTypes.CORE_DOCUMENT);
			if (rels.size() == 0)
				throw new ValidateException("No Word document part: " + systemId);
			this.mainPart = pkg.getPart(rels.getRelationship(0));
			setBaseURI(systemId);
			try (InputStream in = this.mainPart.getInputStream()) {
				load(in);
			}
		} catch (IOException e) {
			throw openFailed(systemId, e);
		}
		return this;
	}

	private static ValidateException openFailed(String path, Exception cause) {
		ValidateException e = new ValidateException("Cannot open Word document " + path + ": " + cause.getMessage());
		e.initCause(cause);
		return e;
	}

	/** Closes the package without saving it. */
	public void close() {
		if (this.pkg != null) {
			this.pkg.revert();
			this.pkg = null;
			this.mainPart = null;
		}
	}

	/** Not kept; the tree is written as it is. */
	public void setOutputIndent(boolean outputIndent) {
	}

	/** The part name and bytes of the image the relationship id names; null when there is none. */
	public Pair<String, byte[]> getImage(String relationshipId) {
		if (this.mainPart == null || relationshipId == null)
			return null;
		try {
			PackageRelationship rel = this.mainPart.getRelationship(relationshipId);
			if (rel == null)
				return null;
			PackagePart part = this.mainPart.getRelatedPart(rel);
			try (InputStream in = part.getInputStream()) {
				return new Pair<String, byte[]>(part.getPartName().getName(), IOUtils.toByteArray(in));
			}
		} catch (IOException | InvalidFormatException e) {
			return null;
		}
	}

	/** The binding document of the template; none is kept here. */
	public WordBindingDocument getBindingDocument() {
		return this.bindingDocument;
	}

	public OPCPackage getPackage() {
		return this.pkg;
	}

	/** Writes this tree into the main part and the package to the stream; nothing without a package. */
	public void savePackage(OutputStream out) {
		if (this.pkg == null || this.mainPart == null)
			return;
		try {
			try (OutputStream os = this.mainPart.getOutputStream()) {
				save(os);
			}
			this.pkg.save(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void savePackage(String path) throws IOException {
		try (OutputStream out = new FileOutputStream(path)) {
			savePackage(out);
		}
	}

	/** True when the .docx has a tagged content control. */
	public static boolean isXbrlReport(InputSource source) {
		WordDocument doc = new WordDocument();
		try {
			doc.open(source, WdOpenOption.All);
			for (WdContentControl cc : doc.getContentControls()) {
				if (cc.getTag() != null && !cc.getTag().isEmpty())
					return true;
			}
		} catch (RuntimeException e) {
			return false;
		} finally {
			doc.close();
		}
		return false;
	}

	/** The style with that id from the package's styles part; null when there is none. */
	WdStyle getStyle(String id) {
		if (!this.stylesLoaded) {
			this.stylesLoaded = true;
			if (this.mainPart != null) {
				try {
					PackageRelationshipCollection rels = this.mainPart
							.getRelationshipsByType(PackageRelationshipTypes.STYLE_PART);
					if (rels.size() > 0) {
						PackagePart part = this.mainPart.getRelatedPart(rels.getRelationship(0));
						WordDocument styles = new WordDocument();
						try (InputStream in = part.getInputStream()) {
							styles.load(in);
						}
						this.stylesDocument = styles;
					}
				} catch (IOException | InvalidFormatException e) {
					this.stylesDocument = null;
				}
			}
		}
		return this.stylesDocument != null ? WdStyle.find(this.stylesDocument, id) : null;
	}

	/** The outline level of the style with that id; 9 (body text) when it has none or is unknown. */
	int getStyleLevel(String id) {
		WdStyle style = getStyle(id);
		return style != null ? style.getLevel() : 9;
	}

	// ---- settings kept for callers ----

	public XmtTemplate getTemplate() {
		return this.template;
	}

	public void setTemplate(XmtTemplate template) {
		this.template = template;
	}

	public DocumentMapping getMapping() {
		return this.mapping;
	}

	public void setMapping(DocumentMapping mapping) {
		this.mapping = mapping;
	}

	public void setAutoSaveBeforeClose(boolean autoSaveBeforeClose) {
	}

	public void setAxisInitialized(boolean axisInitialized) {
	}

	public void addNewTagControls(WdContentControl control) {
	}

	/** Lookups read the tree each time; there is no cache to reset. */
	public void resetCache() {
	}

	/** Lookups read the tree each time; there is nothing to cache. */
	public void cacheCellControls() {
	}

	/** Numbers the nodes again in document order. */
	public void updateOrders() {
		getDocumentOrder(true);
	}

	// ---- reading the tree ----

	/** The w:body element; null before a document is loaded. */
	XdmElement getBody() {
		XdmElement root = getDocumentElement();
		return root != null ? child(root, "body") : null;
	}

	/** The paragraphs and tables of the body, looking into content controls and custom XML around them. */
	public List<TopVisualElement> getTopVisualElements() {
		List<TopVisualElement> list = new ArrayList<TopVisualElement>();
		XdmElement body = getBody();
		if (body != null)
			collectTop(body, list);
		return list;
	}

	private static void collectTop(XdmElement e, List<TopVisualElement> list) {
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof TopVisualElement)
				list.add((TopVisualElement) n);
			else if (n instanceof XdmElement)
				collectTop((XdmElement) n, list);
		}
	}

	public List<WdTable> getTables() {
		return descendants(this, WdTable.class);
	}

	public List<WdContentControl> getContentControls() {
		return descendants(this, WdContentControl.class);
	}

	/** The content controls with that tag (raw list: callers read it as controls of either type). */
	@SuppressWarnings("rawtypes")
	public List getContentControlsFromName(String tag) {
		return controlsNamed(this, tag);
	}

	/** The content controls with that tag inside the table. */
	@SuppressWarnings("rawtypes")
	public List getContentControlsFromName(String tag, WdTable table) {
		return controlsNamed(table != null ? table : this, tag);
	}

	private static List<WdContentControl> controlsNamed(XdmNode scope, String tag) {
		List<WdContentControl> list = new ArrayList<WdContentControl>();
		for (WdContentControl cc : descendants(scope, WdContentControl.class)) {
			if (tag != null && tag.equals(cc.getTag()))
				list.add(cc);
		}
		return list;
	}

	/** The first content control with that tag; null when there is none. */
	public WdContentControl getContentControlFromName(String tag) {
		List<WdContentControl> list = controlsNamed(this, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The first content control with that tag inside the element; null when there is none. */
	public WdContentControl getContentControlFromName(String tag, XdmElement scope) {
		List<WdContentControl> list = controlsNamed(scope != null ? scope : this, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The first control with that tag of that class; null when there is none. */
	public IWordControl getTypedControlFromName(String tag, Class<?> type) {
		for (WdContentControl cc : controlsNamed(this, tag)) {
			if (type == null || type.isInstance(cc))
				return cc;
		}
		return null;
	}

	/** True when a content control with that tag is inside the anchor (in the document without one). */
	public boolean containsContentControl(String tag, WdContentControl anchor) {
		return !controlsNamed(anchor != null ? anchor : this, tag).isEmpty();
	}

	/** Same as getContentControlFromName. */
	public WdContentControl getRealContentControl(String tag) {
		return getContentControlFromName(tag);
	}

	@Override
	public IContentControl getContentControl(String tag, IContentControl parent) {
		XdmNode scope = parent instanceof XdmElement ? (XdmElement) parent : this;
		List<WdContentControl> list = controlsNamed(scope, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	/** A new content control (not yet in the tree) with that tag and an empty content. */
	public WdContentControl createContentControl(String tag) {
		WdContentControl cc = (WdContentControl) createElement("w", "sdt", W_NS);
		cc.appendChild(createElement("w", "sdtPr", W_NS));
		cc.appendChild(createElement("w", "sdtContent", W_NS));
		cc.setTag(tag);
		return cc;
	}

	public WdContentControl createContentControl(MapItemType item) {
		return createContentControl(item.getName());
	}

	/** The header references of the document's sections. */
	public List<WdHeaderReference> getHeaders() {
		List<WdHeaderReference> list = new ArrayList<WdHeaderReference>();
		for (XdmElement e : descendants(this, XdmElement.class)) {
			if (W_NS.equals(e.getNamespaceURI()) && "headerReference".equals(e.getLocalName()))
				list.add(new WdHeaderReference(e.getAttributeValue(type), e.getAttributeValue(R_NS, "id")));
		}
		return list;
	}

	/** True when a field code or a content control gallery marks a table of contents. */
	public boolean hasTOC() {
		for (XdmElement e : descendants(this, XdmElement.class)) {
			if (!W_NS.equals(e.getNamespaceURI()))
				continue;
			if ("instrText".equals(e.getLocalName()) && e.getInnerText().trim().startsWith("TOC"))
				return true;
			if ("fldSimple".equals(e.getLocalName()) && String.valueOf(e.getAttributeValue(W_NS, "instr")).trim()
					.startsWith("TOC"))
				return true;
			if ("docPartGallery".equals(e.getLocalName())
					&& "Table of Contents".equals(e.getAttributeValue(val)))
				return true;
		}
		return false;
	}

	/** As acceptRevisions(); the flag is not told apart here. */
	public void acceptRevisions(boolean keepFormat) {
		acceptRevisions();
	}

	/** Accepts tracked changes: deleted and moved-away content goes, inserted and moved-to content stays. */
	public void acceptRevisions() {
		for (XdmElement e : descendants(this, XdmElement.class)) {
			if (!W_NS.equals(e.getNamespaceURI()) || e.getParentNode() == null)
				continue;
			switch (e.getLocalName()) {
			case "del":
			case "moveFrom":
			case "rPrChange":
			case "pPrChange":
			case "tblPrChange":
			case "trPrChange":
			case "tcPrChange":
			case "sectPrChange":
				e.getParentNode().removeChild(e);
				break;
			case "ins":
			case "moveTo":
				XdmNode parent = e.getParentNode();
				while (e.getFirstChild() != null)
					parent.insertBefore(e.getFirstChild(), e);
				parent.removeChild(e);
				break;
			default:
				break;
			}
		}
	}

	// ---- helpers for the typed elements ----

	/** The first child element in the Word namespace with that local name; null when there is none. */
	static XdmElement child(XdmElement e, String localName) {
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement && localName.equals(n.getLocalName()) && W_NS.equals(n.getNamespaceURI()))
				return (XdmElement) n;
		}
		return null;
	}

	/** The child with that local name, made (with prefix w) when there is none. */
	static XdmElement ensureChild(XdmElement e, String localName, boolean first) {
		XdmElement c = child(e, localName);
		if (c == null) {
			c = e.getOwnerDocument().createElement("w", localName, W_NS);
			if (first && e.getFirstChild() != null)
				e.insertBefore(c, e.getFirstChild());
			else
				e.appendChild(c);
		}
		return c;
	}

	/** The w:val of the element found by the path of child names; null when any step is missing. */
	static String wVal(XdmElement e, String... path) {
		XdmElement c = e;
		for (String name : path) {
			c = child(c, name);
			if (c == null)
				return null;
		}
		return c.getAttributeValue(val);
	}

	/** The elements of that class below the node, in document order. */
	static <T> List<T> descendants(XdmNode node, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		collect(node, cls, list);
		return list;
	}

	private static <T> void collect(XdmNode node, Class<T> cls, List<T> list) {
		for (XdmNode n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (cls.isInstance(n))
				list.add(cls.cast(n));
			collect(n, cls, list);
		}
	}

	/** The nearest ancestor of that class; null when there is none. */
	static <T> T ancestor(XdmNode node, Class<T> cls) {
		for (XdmNode n = node.getParentNode(); n != null; n = n.getParentNode()) {
			if (cls.isInstance(n))
				return cls.cast(n);
		}
		return null;
	}

	/** The text of the w:t elements below the node (tabs as tab characters, breaks as line breaks). */
	static String wordText(XdmNode node) {
		StringBuilder sb = new StringBuilder();
		appendWordText(node, sb);
		return sb.toString();
	}

	private static void appendWordText(XdmNode node, StringBuilder sb) {
		for (XdmNode n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement && W_NS.equals(n.getNamespaceURI())) {
				String name = n.getLocalName();
				if ("t".equals(name)) {
					sb.append(n.getInnerText());
					continue;
				}
				if ("tab".equals(name) && n.getParentNode() != null && "r".equals(n.getParentNode().getLocalName())) {
					sb.append('\t');
					continue;
				}
				if ("br".equals(name) || "cr".equals(name)) {
					sb.append('\n');
					continue;
				}
				if ("instrText".equals(name) || "delText".equals(name))
					continue;
			}
			appendWordText(n, sb);
		}
	}

	/** The document of the node when it is a Word document; null otherwise. */
	static WordDocument wordDocumentOf(XdmNode node) {
		XdmDocument doc = node instanceof XdmDocument ? (XdmDocument) node : node.getOwnerDocument();
		return doc instanceof WordDocument ? (WordDocument) doc : null;
	}
}
