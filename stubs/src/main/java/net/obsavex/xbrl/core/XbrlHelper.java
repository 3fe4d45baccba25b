// Stand-in for net.obsavex.xbrl.core.XbrlHelper, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class XbrlHelper {
	static final String STANDARD_LABEL_ROLE = "http://www.xbrl.org/2003/role/label";

	/**
	 * A StAX reader over the stream (no DTDs or external entities).
	 */
	public static XMLStreamReader createReader(InputStream stream) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		return factory.createXMLStreamReader(stream);
	}

	/**
	 * Whether the stream's root element is xbrli:xbrl; false for a null stream or one that is not XML.
	 */
	public static boolean isXbrlInstance(InputStream stream) {
		if (stream == null)
			return false;
		try {
			XMLStreamReader reader = createReader(stream);
			try {
				while (reader.hasNext()) {
					if (reader.next() == XMLStreamConstants.START_ELEMENT)
						return "xbrl".equals(reader.getLocalName()) && QNameConstants.XBRLI.equals(reader.getNamespaceURI());
				}
			} finally {
				reader.close();
			}
		} catch (XMLStreamException e) {
			return false;
		}
		return false;
	}

	/**
	 * The root xbrli:xbrl element of the document, or null.
	 */
	public static XbrlInstance getXbrlInstance(XbrlDocument document) {
		if (document == null)
			return null;
		XdmElement root = document.getDocumentElement();
		return root instanceof XbrlInstance ? (XbrlInstance) root : null;
	}

	/**
	 * The root link:linkbase element of the document, or null.
	 */
	public static Linkbase getLinkbase(IXbrlDocument document) {
		if (document instanceof XdmDocument) {
			XdmElement root = ((XdmDocument) document).getDocumentElement();
			if (root instanceof Linkbase)
				return (Linkbase) root;
		}
		return null;
	}

	/**
	 * The linkbases of the DTS that can be changed (those read as XML documents).
	 */
	public static List<Linkbase> getEditableLinkbases(TaxonomySet dts, QName linkName) {
		List<Linkbase> list = new ArrayList<Linkbase>();
		if (dts != null) {
			for (IXbrlDocument doc : dts.getDocuments()) {
				Linkbase linkbase = getLinkbase(doc);
				if (linkbase != null)
					list.add(linkbase);
			}
		}
		return list;
	}

	/**
	 * The standard label of the concept in that language (a language tag prefix such as "zh" matches
	 * "zh-CN"), or null.
	 */
	public static String getStandardLabel(TaxonomySet dts, XbrlConcept concept, String lang) {
		if (concept == null)
			return null;
		String found = null;
		for (Label label : concept.getLabels(dts)) {
			String role = label.getRole();
			if (role != null && !role.equals(STANDARD_LABEL_ROLE))
				continue;
			String l = label.getLang();
			if (lang == null || (l != null && (l.equalsIgnoreCase(lang) || l.startsWith(lang) || lang.startsWith(l)))) {
				found = label.getInnerText();
				if (lang == null || lang.equalsIgnoreCase(l))
					break;
			}
		}
		return found;
	}

	/**
	 * The label for the view: the standard label (else the prefixed name), or for LabelQName the label
	 * followed by the prefixed name in brackets.
	 */
	public static String getLabel(XbrlConcept concept, TaxonomySet dts, LabelView view, String lang) {
		if (concept == null)
			return null;
		String label = getStandardLabel(dts, concept, lang);
		if (view == LabelView.LabelQName)
			return label == null ? concept.getPrefixedName() : label + "[" + concept.getPrefixedName() + "]";
		return label == null ? concept.getPrefixedName() : label;
	}

	/**
	 * As getLabel in Chinese.
	 */
	public static String getLabel(XbrlConcept concept, TaxonomySet dts, LabelView view) {
		return getLabel(concept, dts, view, "zh");
	}

	/**
	 * Plain: a tuple's children are left in their order.
	 */
	public static void normalizeTuple(Fact tuple) {
	}
}
