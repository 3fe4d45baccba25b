// Stand-in for net.obsavex.xbrl.api.UnitsRegistryPlugin, an interface of a library no registry serves; called members only.
package net.obsavex.xbrl.api;

import net.obsavex.xbrl.core.TaxonomySet;
import system.qizx.api.QName;

/**
 * A units plugin, loaded by class name from the template configuration: the unit measures for an item type.
 */
public interface UnitsRegistryPlugin {
	UnitMeasures getMeasures(TaxonomySet dts, QName itemType, Object options);
}
