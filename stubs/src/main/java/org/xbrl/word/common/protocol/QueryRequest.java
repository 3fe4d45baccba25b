// Stand-in for the maker's org.xbrl.word.common.protocol.QueryRequest (library not served by any registry): a query of
// validation results, one row per queried validation. XML: <queryRequest><row queryId validateID bulletinID
// companyCode/>...</queryRequest>.
package org.xbrl.word.common.protocol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.processor.ProcessType;

public class QueryRequest extends WordRequest {
	private final List<QueryRow> rows = new ArrayList<QueryRow>();

	@Override
	public ProcessType getProcessType() {
		return ProcessType.WordQuery;
	}

	public List<QueryRow> getRows() {
		return rows;
	}

	@Override
	protected String getXmlName() {
		return "queryRequest";
	}

	@Override
	protected void writeXml(XMLStreamWriter w) throws XMLStreamException {
		for (QueryRow row : rows) {
			w.writeEmptyElement("row");
			writeAttribute(w, "queryId", row.getQueryId());
			writeAttribute(w, "validateID", row.getValidateID());
			writeAttribute(w, "bulletinID", row.getBulletinID());
			writeAttribute(w, "companyCode", row.getCompanyCode());
		}
	}

	@Override
	protected void readXml(XMLStreamReader r) throws XMLStreamException {
		rows.clear();
		readChildren(r, "row", e -> {
			QueryRow row = new QueryRow();
			row.setQueryId(e.getAttributeValue(null, "queryId"));
			row.setValidateID(e.getAttributeValue(null, "validateID"));
			row.setBulletinID(e.getAttributeValue(null, "bulletinID"));
			row.setCompanyCode(e.getAttributeValue(null, "companyCode"));
			rows.add(row);
		});
	}

	/** One queried validation. */
	public static class QueryRow {
		private String queryId;
		private String validateID;
		private String bulletinID;
		private String companyCode;

		public String getQueryId() {
			return queryId;
		}

		public void setQueryId(String queryId) {
			this.queryId = queryId;
		}

		public String getValidateID() {
			return validateID;
		}

		public void setValidateID(String validateID) {
			this.validateID = validateID;
		}

		public String getBulletinID() {
			return bulletinID;
		}

		public void setBulletinID(String bulletinID) {
			this.bulletinID = bulletinID;
		}

		public String getCompanyCode() {
			return companyCode;
		}

		public void setCompanyCode(String companyCode) {
			this.companyCode = companyCode;
		}
	}
}
