// Stand-in for the maker's org.xbrl.word.common.protocol.QueryDataRequest (library not served by any registry): a
// query of the rows of a data table or view, optionally paged. XML: <queryDataRequest tableName startdate enddate
// startPage rowCount/> with dates as yyyy-MM-dd.
package org.xbrl.word.common.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.processor.ProcessType;

public class QueryDataRequest extends WordRequest {
	private String tableName;
	private Date startdate;
	private Date enddate;
	private int startPage;
	private int rowCount;

	@Override
	public ProcessType getProcessType() {
		return ProcessType.WordQuery;
	}

	public String getTableName() {
		return tableName;
	}

	public Date getStartdate() {
		return startdate;
	}

	public Date getEnddate() {
		return enddate;
	}

	/** The page to return when rowCount is positive. */
	public int getStartPage() {
		return startPage;
	}

	/** Rows per page; 0 or less returns every row. */
	public int getRowCount() {
		return rowCount;
	}

	private static String format(Date d) {
		return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	private static Date parse(String s) throws XMLStreamException {
		if (s == null || s.length() == 0)
			return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new XMLStreamException("invalid date: " + s);
		}
	}

	@Override
	protected String getXmlName() {
		return "queryDataRequest";
	}

	@Override
	protected void writeXml(XMLStreamWriter w) throws XMLStreamException {
		writeAttribute(w, "tableName", tableName);
		writeAttribute(w, "startdate", format(startdate));
		writeAttribute(w, "enddate", format(enddate));
		writeAttribute(w, "startPage", Integer.valueOf(startPage));
		writeAttribute(w, "rowCount", Integer.valueOf(rowCount));
	}

	@Override
	protected void readXml(XMLStreamReader r) throws XMLStreamException {
		tableName = r.getAttributeValue(null, "tableName");
		startdate = parse(r.getAttributeValue(null, "startdate"));
		enddate = parse(r.getAttributeValue(null, "enddate"));
		startPage = parseInt(r.getAttributeValue(null, "startPage"), 0);
		rowCount = parseInt(r.getAttributeValue(null, "rowCount"), 0);
		skipElement(r);
	}

	@Override
	public String toString() {
		return "QueryDataRequest[tableName=" + tableName + ", startdate=" + format(startdate) + ", enddate="
				+ format(enddate) + ", startPage=" + startPage + ", rowCount=" + rowCount + "]";
	}
}
