// Stand-in for the maker's org.xbrl.word.common.protocol.QueryDataResponse (library not served by any registry): the
// answer to a data query. XML: <queryDataResponse rowCount pageCount><row><column name>value</column>...</row>...
package org.xbrl.word.common.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xbrl.word.common.WordResponse;

public class QueryDataResponse extends WordResponse {
	private TableStruct def;
	private TableData data;

	public void setDef(TableStruct def) {
		this.def = def;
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

	@Override
	protected void readXml(XMLStreamReader r) throws XMLStreamException {
		data = new TableData();
		String rowCount = r.getAttributeValue(null, "rowCount");
		String pageCount = r.getAttributeValue(null, "pageCount");
		data.setRowCount(rowCount == null ? 0 : Integer.parseInt(rowCount));
		data.setPageCount(pageCount == null ? 0 : Integer.parseInt(pageCount));
		Map<String, Object> row = null;
		int depth = 1;
		while (depth > 0 && r.hasNext()) {
			int event = r.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				if (depth == 2 && "column".equals(r.getLocalName())) {
					String name = r.getAttributeValue(null, "name");
					row.put(name, r.getElementText());
				} else {
					depth++;
					if (depth == 2 && "row".equals(r.getLocalName())) {
						row = new LinkedHashMap<String, Object>();
						data.add(row);
					}
				}
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				depth--;
			}
		}
	}
}
