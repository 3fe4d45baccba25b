// Stand-in for the maker's org.xbrl.word.common.protocol.ValidateRequest (library not served by any registry): a
// request to validate the Word files of a bulletin. XML: <validateRequest requestId validateID bulletinID companyCode
// ...><attachment fileId fileName .../></validateRequest>.
package org.xbrl.word.common.protocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.ProcessType;

public class ValidateRequest extends WordRequest {
	private String validateID;
	private String bulletinID;
	private String bulletinTitle;
	private String companyCode;
	private int channel;
	private String deptCode;
	private String sourceSystem;
	private String typeCode;
	private String typeName;
	private String disclosureDate;
	private String msgFormatType;
	private String asyncActions;
	private boolean noCache;
	private boolean downgradeVerify;
	private final List<ValidateFileInfo> attachments = new ArrayList<ValidateFileInfo>();

	@Override
	public ProcessType getProcessType() {
		return ProcessType.WordValidate;
	}

	public String getValidateID() {
		return validateID;
	}

	public String getBulletinID() {
		return bulletinID;
	}

	public String getBulletinTitle() {
		return bulletinTitle;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	/** The channel the request came in by (set by the server when 0). */
	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getDisclosureDate() {
		return disclosureDate;
	}

	/** "HTML" or "JSON": the form of the messages in the response. */
	public String getMsgFormatType() {
		return msgFormatType;
	}

	/** Actions to start after validation, e.g. "XBRL2DB". */
	public String getAsyncActions() {
		return asyncActions;
	}

	/** Whether a cached response of an earlier validation must not be used. */
	public boolean isNoCache() {
		return noCache;
	}

	public void setNoCache(boolean noCache) {
		this.noCache = noCache;
	}

	/** Whether rule messages may be reported at a lower level (downgraded verification). */
	public boolean isDowngradeVerify() {
		return downgradeVerify;
	}

	public List<ValidateFileInfo> getAttachments() {
		return attachments;
	}

	/** Saved as check/<year>/<companyCode>/<bulletinID>/<validateID>_req.xml, where the redo handler looks. */
	@Override
	protected String getSaveFolder(String reportHome) {
		String dir = StorageGate.makePath(reportHome, "check");
		dir = StorageGate.makePath(dir, Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
		dir = StorageGate.makePath(dir, companyCode == null ? "" : companyCode);
		return StorageGate.makePath(dir, bulletinID == null ? "" : bulletinID);
	}

	@Override
	protected String getSaveName() {
		return validateID != null ? validateID : super.getSaveName();
	}

	@Override
	protected String getXmlName() {
		return "validateRequest";
	}

	@Override
	protected void writeXml(XMLStreamWriter w) throws XMLStreamException {
		writeAttribute(w, "validateID", validateID);
		writeAttribute(w, "bulletinID", bulletinID);
		writeAttribute(w, "bulletinTitle", bulletinTitle);
		writeAttribute(w, "companyCode", companyCode);
		writeAttribute(w, "channel", Integer.valueOf(channel));
		writeAttribute(w, "deptCode", deptCode);
		writeAttribute(w, "sourceSystem", sourceSystem);
		writeAttribute(w, "typeCode", typeCode);
		writeAttribute(w, "typeName", typeName);
		writeAttribute(w, "disclosureDate", disclosureDate);
		writeAttribute(w, "msgFormatType", msgFormatType);
		writeAttribute(w, "asyncActions", asyncActions);
		writeAttribute(w, "noCache", Boolean.valueOf(noCache));
		writeAttribute(w, "downgradeVerify", Boolean.valueOf(downgradeVerify));
		for (ValidateFileInfo f : attachments) {
			w.writeEmptyElement("attachment");
			writeAttribute(w, "fileId", f.getFileId());
			writeAttribute(w, "fileName", f.getFileName());
			writeAttribute(w, "fileTitle", f.getFileTitle());
			writeAttribute(w, "fileTypeId", f.getFileTypeId());
			writeAttribute(w, "filePath", f.getFilePath());
			writeAttribute(w, "fileSize", Integer.valueOf(f.getFileSize()));
			writeAttribute(w, "fileHash", f.getFileHash());
			writeAttribute(w, "xbrlReport", Boolean.valueOf(f.isXbrlReport()));
		}
	}

	@Override
	protected void readXml(XMLStreamReader r) throws XMLStreamException {
		validateID = r.getAttributeValue(null, "validateID");
		bulletinID = r.getAttributeValue(null, "bulletinID");
		bulletinTitle = r.getAttributeValue(null, "bulletinTitle");
		companyCode = r.getAttributeValue(null, "companyCode");
		channel = parseInt(r.getAttributeValue(null, "channel"), 0);
		deptCode = r.getAttributeValue(null, "deptCode");
		sourceSystem = r.getAttributeValue(null, "sourceSystem");
		typeCode = r.getAttributeValue(null, "typeCode");
		typeName = r.getAttributeValue(null, "typeName");
		disclosureDate = r.getAttributeValue(null, "disclosureDate");
		msgFormatType = r.getAttributeValue(null, "msgFormatType");
		asyncActions = r.getAttributeValue(null, "asyncActions");
		noCache = Boolean.parseBoolean(r.getAttributeValue(null, "noCache"));
		downgradeVerify = Boolean.parseBoolean(r.getAttributeValue(null, "downgradeVerify"));
		attachments.clear();
		readChildren(r, "attachment", e -> {
			ValidateFileInfo f = new ValidateFileInfo();
			f.setFileId(e.getAttributeValue(null, "fileId"));
			f.setFileName(e.getAttributeValue(null, "fileName"));
			f.setFileTitle(e.getAttributeValue(null, "fileTitle"));
			f.setFileTypeId(e.getAttributeValue(null, "fileTypeId"));
			f.setFilePath(e.getAttributeValue(null, "filePath"));
			f.setFileSize(parseInt(e.getAttributeValue(null, "fileSize"), 0));
			f.setFileHash(e.getAttributeValue(null, "fileHash"));
			f.setXbrlReport(Boolean.parseBoolean(e.getAttributeValue(null, "xbrlReport")));
			attachments.add(f);
		});
	}
}
