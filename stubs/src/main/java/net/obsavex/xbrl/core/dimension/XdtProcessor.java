// Stand-in for net.obsavex.xbrl.core.dimension.XdtProcessor, a class of a library no registry serves; called members only.
// Plain: checking data points against the DTS's hypercubes is the library's engine; every point passes.
package net.obsavex.xbrl.core.dimension;

import net.obsavex.xbrl.core.IDataPoint;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;

public class XdtProcessor {
	public XdtProcessor(TaxonomySet taxonomySet) {
	}

	public boolean isXdtValid(IDataPoint point, ProcessContext context) {
		return true;
	}
}
