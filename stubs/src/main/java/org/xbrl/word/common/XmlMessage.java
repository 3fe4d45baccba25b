// Shared base (package-private, no type of the maker's library) of the stand-ins WordRequest and WordResponse: a
// protocol message written as and read from XML.
package org.xbrl.word.common;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.ProtocolException;
import java.util.function.Consumer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmDocument;

abstract class XmlMessage {
	/** Local name of the root element of this message's XML. */
	protected abstract String getXmlName();

	/** Writes the attributes and children of the root element. */
	protected abstract void writeXml(XMLStreamWriter writer) throws XMLStreamException;

	/** Reads the root element the reader stands on, up to its end (by default it is skipped). */
	protected void readXml(XMLStreamReader reader) throws XMLStreamException {
		skipElement(reader);
	}

	/** Writes the attributes of the root element that come before writeXml's (none by default). */
	void writeRootAttributes(XMLStreamWriter w) throws XMLStreamException {
	}

	/** Reads the attributes of the root element that writeRootAttributes wrote. */
	void readRootAttributes(XMLStreamReader r) {
	}

	public String toXml() {
		StringWriter sw = new StringWriter();
		try {
			XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(sw);
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement(getXmlName());
			writeRootAttributes(w);
			writeXml(w);
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		}
		return sw.toString();
	}

	public void loadXml(String xml) throws ProtocolException, XMLStreamException {
		XMLStreamReader r = newInputFactory().createXMLStreamReader(new StringReader(xml));
		try {
			r.nextTag();
			if (!getXmlName().equals(r.getLocalName()))
				throw new ProtocolException("expected <" + getXmlName() + ">, found <" + r.getLocalName() + ">");
			readRootAttributes(r);
			readXml(r);
		} finally {
			r.close();
		}
	}

	public void load(XdmDocument doc) throws ProtocolException, XMLStreamException {
		loadXml(doc.getInnerXml());
	}

	/** A StAX input factory that reads no DTD and no external entity (requests come from clients). */
	private static XMLInputFactory newInputFactory() {
		XMLInputFactory f = XMLInputFactory.newFactory();
		f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return f;
	}

	/** Reads up to the end of the element the reader stands on. */
	protected static void skipElement(XMLStreamReader r) throws XMLStreamException {
		readChildren(r, null, null);
	}

	/**
	 * Reads up to the end of the element the reader stands on; child (when given) is called, standing on it, for each
	 * child element of that name (to read its attributes).
	 */
	protected static void readChildren(XMLStreamReader r, String name, Consumer<XMLStreamReader> child)
			throws XMLStreamException {
		int depth = 1;
		while (depth > 0 && r.hasNext()) {
			int event = r.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				depth++;
				if (child != null && depth == 2 && name.equals(r.getLocalName()))
					child.accept(r);
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				depth--;
			}
		}
	}

	protected static void writeAttribute(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
		if (value != null)
			w.writeAttribute(name, value.toString());
	}

	protected static void writeTextElement(XMLStreamWriter w, String name, String text) throws XMLStreamException {
		if (text != null) {
			w.writeStartElement(name);
			w.writeCharacters(text);
			w.writeEndElement();
		}
	}

	protected static int parseInt(String value, int defaultValue) {
		if (value == null || value.length() == 0)
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
