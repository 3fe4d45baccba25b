// Stand-in for the maker's org.xbrl.word.common.protocol.Xbrl2DbRequest (library not served by any registry): a request
// to load a validated XBRL instance into the database. XML: <xbrl2DbRequest xbrlInput="system id"/>.
package org.xbrl.word.common.protocol;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.processor.ProcessType;
import org.xbrl.word.report.ReportSetting;
import org.xml.sax.InputSource;

public class Xbrl2DbRequest extends WordRequest {
	private InputSource xbrlInput;

	@Override
	public ProcessType getProcessType() {
		return ProcessType.Xbrl2Db;
	}

	public void setReportSetting(ReportSetting reportSetting) {
	}

	public void setXbrlInput(InputSource xbrlInput) {
		this.xbrlInput = xbrlInput;
	}

	@Override
	protected String getXmlName() {
		return "xbrl2DbRequest";
	}

	@Override
	protected void writeXml(XMLStreamWriter w) throws XMLStreamException {
		writeAttribute(w, "xbrlInput", xbrlInput == null ? null : xbrlInput.getSystemId());
	}

	@Override
	protected void readXml(XMLStreamReader r) throws XMLStreamException {
		String systemId = r.getAttributeValue(null, "xbrlInput");
		xbrlInput = systemId == null ? null : new InputSource(systemId);
		skipElement(r);
	}
}
