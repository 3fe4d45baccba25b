// Stand-in for the maker's org.xbrl.word.report.IXbrlBuilder (library not served by any registry):
// an instance builder as Word process listeners see it; implemented by the project's XbrlBuilderBase.
package org.xbrl.word.report;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;

public interface IXbrlBuilder extends IBuilder {

	String getPeriodStartDate();

	String getPeriodEndDate();

	void sendMessage(XbrlMessage message);

	/** The instance an ExtendBuilder creates for the build is handed to the builder through this. */
	void setXbrlInstance(XbrlInstance instance);

	/** The DTS the created instance refers to. */
	void setTaxonomySet(TaxonomySet taxonomySet);
}
