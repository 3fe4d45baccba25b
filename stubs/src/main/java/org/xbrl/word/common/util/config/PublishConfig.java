// Stand-in for the maker's org.xbrl.word.common.util.config.PublishConfig (library not served by any registry): the
// publish configuration, the lists of taxonomy packages, Word templates, XBRL-to-database configs and config sets to
// publish. Read from an XML document whose elements <dts>, <word>, <xbrl> and <xbrlSet> (at any depth) are the entries.
package org.xbrl.word.common.util.config;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import system.qizx.xdm.XdmDocument;

public class PublishConfig {
	private List<DtsConfigInfo> dtsList = new ArrayList<DtsConfigInfo>();
	private List<WordTemplatesInfo> wordList = new ArrayList<WordTemplatesInfo>();
	private List<Xbrl2dbConfigInfo> xbrlList = new ArrayList<Xbrl2dbConfigInfo>();
	private List<Xbrl2dbSetConfigInfo> xbrlSetList = new ArrayList<Xbrl2dbSetConfigInfo>();

	public List<DtsConfigInfo> getDtsList() {
		return dtsList;
	}

	public List<WordTemplatesInfo> getWordList() {
		return wordList;
	}

	public List<Xbrl2dbConfigInfo> getXbrlList() {
		return xbrlList;
	}

	public void setXbrlList(List<Xbrl2dbConfigInfo> xbrlList) {
		this.xbrlList = xbrlList != null ? xbrlList : new ArrayList<Xbrl2dbConfigInfo>();
	}

	public List<Xbrl2dbSetConfigInfo> getXbrlSetList() {
		return xbrlSetList;
	}

	/** Adds the entries of the document to the lists. */
	public void load(XdmDocument doc) throws XMLStreamException {
		XMLInputFactory f = XMLInputFactory.newFactory();
		f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		XMLStreamReader r = f.createXMLStreamReader(new StringReader(doc.getInnerXml()));
		try {
			Xbrl2dbSetConfigInfo set = null;
			while (r.hasNext()) {
				int event = r.next();
				if (event == XMLStreamConstants.END_ELEMENT && "xbrlSet".equals(r.getLocalName())) {
					set = null;
					continue;
				}
				if (event != XMLStreamConstants.START_ELEMENT)
					continue;
				String name = r.getLocalName();
				if ("dts".equals(name)) {
					dtsList.add(readEntry(r, new DtsConfigInfo()));
				} else if ("word".equals(name)) {
					wordList.add(readEntry(r, new WordTemplatesInfo()));
				} else if ("xbrl".equals(name)) {
					Xbrl2dbConfigInfo xbrl = new Xbrl2dbConfigInfo();
					xbrl.setId(attr(r, "id"));
					xbrl.setLocation(attr(r, "location"));
					xbrl.setIndustryCode(attr(r, "industryCode"));
					xbrl.setUpdateTime(attr(r, "updateTime"));
					xbrl.setDescription(attr(r, "description"));
					xbrl.setAttachment(attr(r, "attachment"));
					xbrlList.add(xbrl);
				} else if ("xbrlSet".equals(name)) {
					set = new Xbrl2dbSetConfigInfo();
					set.setId(attr(r, "id"));
					set.setDescription(attr(r, "description"));
					set.setIndustryCode(attr(r, "industryCode"));
					set.setReportType(attr(r, "reportType"));
					set.setUseDefaultSet(attr(r, "useDefaultSet"));
					set.setVersion(attr(r, "version"));
					set.setDeptCode(attr(r, "deptCode"));
					set.setUpdateTime(attr(r, "updateTime"));
					xbrlSetList.add(set);
				} else if ("info".equals(name) && set != null && attr(r, "id") != null) {
					set.getInfoIdList().add(attr(r, "id"));
				}
			}
		} finally {
			r.close();
		}
	}

	private static <T extends PublishEntryInfo> T readEntry(XMLStreamReader r, T entry) {
		entry.setId(attr(r, "id"));
		entry.setName(attr(r, "name"));
		entry.setUpdateTime(attr(r, "updateTime"));
		entry.setVersion(attr(r, "version"));
		entry.setDescription(attr(r, "description"));
		entry.setAttachment(attr(r, "attachment"));
		return entry;
	}

	private static String attr(XMLStreamReader r, String name) {
		return r.getAttributeValue(null, name);
	}
}
