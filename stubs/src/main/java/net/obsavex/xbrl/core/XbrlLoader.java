// Stand-in for net.obsavex.xbrl.core.XbrlLoader, a class of a library no registry serves; called members only.
// Plain loader: an XBRL instance document is read (its facts, contexts and units become the XBRL element
// classes) and kept by URL; a schema document's global element declarations become the active DTS's concepts.
// Taxonomy discovery (imports, linkbases) and validation are the library's engine and are not done. Load
// failures go to the handler context as messages.
package net.obsavex.xbrl.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchema;

public class XbrlLoader {
	private static final TaxonomySet XBRL_CORE = new TaxonomySet();
	private static final String XS = "http://www.w3.org/2001/XMLSchema";

	private HandlerContext handlerContext = new HandlerContext();
	private TaxonomySet activeDTS;
	private final Map<String, XbrlDocument> documents = new HashMap<String, XbrlDocument>();

	/**
	 * A loader whose DTS is dts (a new one when null).
	 */
	public static XbrlLoader create(TaxonomySet dts) {
		XbrlLoader loader = new XbrlLoader();
		loader.activeDTS = dts;
		return loader;
	}

	/**
	 * The DTS of the XBRL specification schemas (shared).
	 */
	public static TaxonomySet getXbrlCore() {
		return XBRL_CORE;
	}

	public HandlerContext getHandlerContext() {
		return handlerContext;
	}

	public void setHandlerContext(HandlerContext handlerContext) {
		this.handlerContext = handlerContext;
	}

	public TaxonomySet getActiveDTS() {
		if (activeDTS == null)
			activeDTS = new TaxonomySet();
		return activeDTS;
	}

	/**
	 * The instance document loaded from that URL, or null.
	 */
	public XbrlDocument getDocument(String url) {
		return documents.get(url);
	}

	public void load(String url) {
		load(handlerContext.getXmlResolver().resolveEntity("", url, ""));
	}

	/**
	 * As load(url), messages going to ctx; the rules are not run.
	 */
	public void load(String url, String[] rules, HandlerContext ctx) {
		if (ctx != null)
			this.handlerContext = ctx;
		load(url);
	}

	public void load(InputSource source) {
		XbrlDocument doc = read(source, getActiveDTS());
		if (doc != null && source.getSystemId() != null)
			documents.put(source.getSystemId(), doc);
	}

	/**
	 * Reads the instance document of the source with dts as its DTS; null when it cannot be read.
	 */
	public XbrlDocument buildInstance(InputSource source, TaxonomySet dts) {
		return read(source, dts);
	}

	private XbrlDocument read(InputSource source, TaxonomySet dts) {
		String url = source.getSystemId();
		if (url != null && source.getByteStream() == null && source.getCharacterStream() == null)
			source = handlerContext.getXmlResolver().resolveEntity(source.getPublicId(), url, "");
		InputStream in = source.getByteStream();
		if (in == null) {
			message("文档未找到：" + url);
			return null;
		}
		XbrlDocument doc = new XbrlDocument(url, null);
		try {
			try {
				doc.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			message("文档加载失败：" + url + " " + e.getMessage());
			return null;
		}
		doc.setBaseURI(url);
		if (XbrlHelper.getXbrlInstance(doc) == null) {
			// a taxonomy document: its URL is kept, as the entry of the DTS, and a schema's global element
			// declarations become the DTS's concepts (its imports and linkbases are not followed)
			if (dts != null && dts.getEntryFile() == null)
				dts.setEntryFile(url);
			if (dts != null)
				readSchema(doc, url, dts);
			return null;
		}
		doc.setSchemas(dts);
		return doc;
	}

	private static void readSchema(XbrlDocument doc, String url, TaxonomySet dts) {
		XdmElement root = doc.getDocumentElement();
		if (root == null || !XS.equals(root.getNamespaceURI()) || !"schema".equals(root.getLocalName()))
			return;
		XbrlSchema schema = new XbrlSchema(url);
		schema.setTargetNamespace(root.getAttributeValue("targetNamespace"));
		for (Map.Entry<String, String> ns : root.getNamespaceDeclarations().entrySet())
			schema.getNamespaceContext().addMapping(ns.getKey(), ns.getValue());
		for (XdmElement e : root.elements()) {
			if (!XS.equals(e.getNamespaceURI()) || !"element".equals(e.getLocalName()) || e.getAttributeValue("name") == null)
				continue;
			XbrlConcept c = new XbrlConcept(schema, true);
			c.setName(e.getAttributeValue("name"));
			c.setId(e.getAttributeValue("id"));
			c.setAbstract("true".equals(e.getAttributeValue("abstract")));
			c.setNillable("true".equals(e.getAttributeValue("nillable")));
			c.setSubstitutionGroup(qname(e, e.getAttributeValue("substitutionGroup")));
			c.setSchemaTypeName(qname(e, e.getAttributeValue("type")));
			String period = e.getAttributeValue(QNameConstants.XBRLI, "periodType");
			if (period != null)
				c.setPeriodType("instant".equals(period) ? PeriodType.Instant : PeriodType.Duration);
		}
		dts.addDocument(schema);
	}

	private static QName qname(XdmElement e, String prefixed) {
		if (prefixed == null)
			return null;
		int i = prefixed.indexOf(':');
		String ns = e.getNamespaceOfPrefix(i < 0 ? "" : prefixed.substring(0, i));
		return IQName.get(ns == null ? "" : ns, prefixed.substring(i + 1));
	}

	private void message(String text) {
		handlerContext.sendMessage(new XbrlMessage("LOAD", text, MsgLevel.Fatal, null));
	}

	/**
	 * Plain: the instance is not validated (no messages).
	 */
	public void validateInstance(XbrlInstance instance) {
	}

	/**
	 * The XBRL specification schema of that namespace; none are kept here (null).
	 */
	public static XmlSchema getCoreSchema(String namespaceURI) {
		return null;
	}
}
