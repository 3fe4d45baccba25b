// Stand-in for org.xbrl.word.template.XmtFile, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** A schema file of a DTS: where it is locally and officially, and its namespace. */
public class XmtFile {
	public String localFile;
	public String officialFile;
	public String namespaceURI;
	public String prefix;

	public XmtFile(XmtDts dts) {
	}
}
