// Stand-in for the maker's org.xbrl.word.common.WordRequest (library not served by any registry): a protocol request
// (XML), with its trace and the input channels waiting for its response.
package org.xbrl.word.common;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xbrl.word.common.channel.InputChannel;
import org.xbrl.word.common.db.TraceInfo;
import org.xbrl.word.common.db.TraceMemo;
import org.xbrl.word.common.io.StorageGate;

import system.qizx.xdm.XdmDocument;

public abstract class WordRequest implements Request, TraceInfo {
	private String requestId;
	private final TraceMemo traceMemo = new TraceMemo();
	private final List<InputChannel> inputChannels = new CopyOnWriteArrayList<InputChannel>();
	private int saveTimes;

	/** Local name of the root element of this request's XML. */
	protected abstract String getXmlName();

	/** Writes the attributes and children of the root element. */
	protected abstract void writeXml(XMLStreamWriter writer) throws XMLStreamException;

	/** Reads the root element the reader stands on, up to its end. */
	protected abstract void readXml(XMLStreamReader reader) throws XMLStreamException;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public TraceMemo getTraceMemo() {
		return traceMemo;
	}

	@Override
	public int getSaveTimes() {
		return saveTimes;
	}

	public void addInputChannel(InputChannel channel) {
		if (channel != null && !inputChannels.contains(channel))
			inputChannels.add(channel);
	}

	public List<InputChannel> getInputChannels() {
		return inputChannels;
	}

	public String toXml() {
		StringWriter sw = new StringWriter();
		try {
			XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(sw);
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement(getXmlName());
			writeAttribute(w, "requestId", requestId);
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
			this.requestId = r.getAttributeValue(null, "requestId");
			readXml(r);
		} finally {
			r.close();
		}
	}

	public void load(XdmDocument doc) throws ProtocolException, XMLStreamException {
		loadXml(doc.getInnerXml());
	}

	/** Folder under the report home where save() writes the request. */
	protected String getSaveFolder(String reportHome) {
		return StorageGate.makePath(StorageGate.makePath(reportHome, "request"),
				Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
	}

	/** Name (without "_req.xml") under which save() writes the request. */
	protected String getSaveName() {
		return requestId != null ? requestId : UUID.randomUUID().toString();
	}

	/**
	 * Writes the request XML to <folder>/<name>_req.xml under the server's report home and records the folder (as
	 * "$SSE_REPORT_HOME/...") and file name in the trace. A request without an id gets one here, so that the file and
	 * the trace row written later (DBWriteService) carry the same id.
	 */
	public void save(WordServerBase server) throws IOException {
		String reportHome = server.getReportHome();
		if (reportHome == null || reportHome.length() == 0)
			throw new IOException("SSE_REPORT_HOME is not set");
		if (requestId == null)
			requestId = UUID.randomUUID().toString();
		File home = new File(reportHome).getCanonicalFile();
		File folder = new File(getSaveFolder(reportHome)).getCanonicalFile();
		String fileName = getSaveName() + "_req.xml";
		File file = new File(folder, fileName).getCanonicalFile();
		if (!file.getPath().startsWith(home.getPath() + File.separator))
			throw new IOException("request file outside the report home: " + file);
		folder.mkdirs();
		Files.write(file.toPath(), toXml().getBytes(StandardCharsets.UTF_8));
		saveTimes++;
		String relative = folder.getPath().substring(home.getPath().length()).replace('\\', '/');
		traceMemo.setValidateDir("$SSE_REPORT_HOME" + relative);
		traceMemo.setValidateReqFile(fileName);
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
