// Stand-in for org.xbrl.word.template.mapping.IItemRegion, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.List;

/** A region whose count of entries is reported as a fact of a concept. */
public interface IItemRegion extends IMapInfo {
	String getCountConcept();

	String getPeriodRef();

	List<AxisValue> getAxisValues();
}
