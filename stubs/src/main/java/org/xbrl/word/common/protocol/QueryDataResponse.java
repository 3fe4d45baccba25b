// Stand-in for the maker's org.xbrl.word.common.protocol.QueryDataResponse (library not served by any registry): the
// answer to a data query. XML: <queryDataResponse rowCount pageCount><row><column name>value</column>...</row>...
package org.xbrl.word.common.protocol;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xbrl.word.common.WordResponse;

public class QueryDataResponse extends WordResponse {
	private TableData data;

	public void setDef(TableStruct def) {
	}

	public TableData getData() {
		return data;
	}

	public void setData(TableData data) {
		this.data = data;
	}

	@Override
	protected String getXmlName() {
		return "queryDataResponse";
	}

	@Override
	protected void writeXml(XMLStreamWriter w) throws XMLStreamException {
		if (data == null)
			return;
		writeAttribute(w, "rowCount", Integer.valueOf(data.getRowCount()));
		writeAttribute(w, "pageCount", Integer.valueOf(data.getPageCount()));
		for (Map<String, Object> row : data) {
			w.writeStartElement("row");
			for (Map.Entry<String, Object> cell : row.entrySet()) {
				w.writeStartElement("column");
				writeAttribute(w, "name", cell.getKey());
				if (cell.getValue() != null)
					w.writeCharacters(cell.getValue().toString());
				w.writeEndElement();
			}
			w.writeEndElement();
		}
	}
}
