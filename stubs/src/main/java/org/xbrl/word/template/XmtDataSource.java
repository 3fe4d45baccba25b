// Stand-in (named here) for the type org.xbrl.word.template.XmtTemplate.getDataSource() returns in the maker's library, which no registry serves; called members only.
package org.xbrl.word.template;

/** The data source settings of a template. */
public class XmtDataSource {
	private boolean dataSet;

	/** True when the template names a data set. */
	public boolean hasDataSet() {
		return this.dataSet;
	}
}
