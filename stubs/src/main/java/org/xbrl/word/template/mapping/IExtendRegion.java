// Stand-in for org.xbrl.word.template.mapping.IExtendRegion, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.List;

/** A mapping node whose content repeats: it names the virtual tuples it extends. */
public interface IExtendRegion extends IMapInfo {
	List<VirtualTuple> getTupleRef();
}
