// Stand-in for the maker's org.xbrl.word.common.WordResponse (library not served by any registry): a protocol
// response, written as XML to the client.
package org.xbrl.word.common;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.ProtocolException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmDocument;

public abstract class WordResponse implements Response {
	/** Local name of the root element of this response's XML. */
	protected abstract String getXmlName();

	/** Writes the attributes and children of the root element. */
	protected abstract void writeXml(XMLStreamWriter writer) throws XMLStreamException;

	/** Reads the root element the reader stands on, up to its end. */
	protected abstract void readXml(XMLStreamReader reader) throws XMLStreamException;

	public String toXml() {
		StringWriter sw = new StringWriter();
		try {
			XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(sw);
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement(getXmlName());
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
			readXml(r);
		} finally {
			r.close();
		}
	}

	public void load(XdmDocument doc) throws ProtocolException, XMLStreamException {
		loadXml(doc.getInnerXml());
	}

	/** A StAX input factory that reads no DTD and no external entity (requests come from clients). */
	protected static XMLInputFactory newInputFactory() {
		XMLInputFactory f = XMLInputFactory.newFactory();
		f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return f;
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
}
