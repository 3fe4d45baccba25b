// Stand-in for the maker's org.xbrl.word.common.protocol.ValidateResponse (library not served by any registry): the
// result of a validate request. XML: <validateResponse validateID bulletinID companyCode validateResult>
// <summaryMessage/><attachment fileId ...><validateMessage/><validateHtml/><validateJson/></attachment>...
package org.xbrl.word.common.protocol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xbrl.word.common.WordResponse;

public class ValidateResponse extends WordResponse {
	private String validateID;
	private String bulletinID;
	private String companyCode;
	private ValidateResultType validateResult;
	private String summaryMessage;
	private final List<ValidateFileResult> attachments = new ArrayList<ValidateFileResult>();

	public void setValidateID(String validateID) {
		this.validateID = validateID;
	}

	public void setBulletinID(String bulletinID) {
		this.bulletinID = bulletinID;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public ValidateResultType getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(ValidateResultType validateResult) {
		this.validateResult = validateResult;
	}

	public String getSummaryMessage() {
		return summaryMessage;
	}

	public void setSummaryMessage(String summaryMessage) {
		this.summaryMessage = summaryMessage;
	}

	public List<ValidateFileResult> getAttachments() {
		return attachments;
	}

	@Override
	protected String getXmlName() {
		return "validateResponse";
	}

	@Override
	protected void writeXml(XMLStreamWriter w) throws XMLStreamException {
		writeAttribute(w, "validateID", validateID);
		writeAttribute(w, "bulletinID", bulletinID);
		writeAttribute(w, "companyCode", companyCode);
		writeAttribute(w, "validateResult", validateResult);
		writeTextElement(w, "summaryMessage", summaryMessage);
		for (ValidateFileResult f : attachments) {
			w.writeStartElement("attachment");
			writeAttribute(w, "fileId", f.getFileId());
			writeAttribute(w, "bulletinID", f.getBulletinID());
			writeAttribute(w, "fileTitle", f.getFileTitle());
			writeAttribute(w, "validateResult", f.getValidateResult());
			writeAttribute(w, "xbrlZipFile", f.getXbrlZipFile());
			writeAttribute(w, "fileHash", f.getFileHash());
			writeAttribute(w, "fileSize", Integer.valueOf(f.getFileSize()));
			writeTextElement(w, "validateMessage", f.getValidateMessage());
			writeTextElement(w, "validateHtml", f.getValidateHtml());
			writeTextElement(w, "validateJson", f.getValidateJson());
			w.writeEndElement();
		}
	}

	private static ValidateResultType toResultType(String value) {
		if (value == null || value.length() == 0)
			return null;
		try {
			return ValidateResultType.valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	protected void readXml(XMLStreamReader r) throws XMLStreamException {
		validateID = r.getAttributeValue(null, "validateID");
		bulletinID = r.getAttributeValue(null, "bulletinID");
		companyCode = r.getAttributeValue(null, "companyCode");
		validateResult = toResultType(r.getAttributeValue(null, "validateResult"));
		attachments.clear();
		ValidateFileResult current = null;
		int depth = 1;
		while (depth > 0 && r.hasNext()) {
			int event = r.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				String name = r.getLocalName();
				if (depth == 1 && "summaryMessage".equals(name)) {
					summaryMessage = r.getElementText();
				} else if (depth == 1 && "attachment".equals(name)) {
					depth++;
					current = new ValidateFileResult();
					current.setFileId(r.getAttributeValue(null, "fileId"));
					current.setBulletinID(r.getAttributeValue(null, "bulletinID"));
					current.setFileTitle(r.getAttributeValue(null, "fileTitle"));
					current.setValidateResult(toResultType(r.getAttributeValue(null, "validateResult")));
					current.setXbrlZipFile(r.getAttributeValue(null, "xbrlZipFile"));
					current.setFileHash(r.getAttributeValue(null, "fileHash"));
					current.setFileSize(parseInt(r.getAttributeValue(null, "fileSize"), 0));
					attachments.add(current);
				} else if (depth == 2 && "validateMessage".equals(name)) {
					current.setValidateMessage(r.getElementText());
				} else if (depth == 2 && "validateHtml".equals(name)) {
					current.setValidateHtml(r.getElementText());
				} else if (depth == 2 && "validateJson".equals(name)) {
					current.setValidateJson(r.getElementText());
				} else {
					depth++;
				}
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				depth--;
			}
		}
	}
}
