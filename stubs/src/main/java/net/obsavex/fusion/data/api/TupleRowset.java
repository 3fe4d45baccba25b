// Stand-in for net.obsavex.fusion.data.api.TupleRowset, a class of a library no registry serves; called members only.
// Plain: the rows read for a tuple mapping, with a current (active) row, the first one by default.
package net.obsavex.fusion.data.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.xbrl.word.template.mapping.IMapInfo;

public class TupleRowset {

	private final List<DynaBean> rows;

	public TupleRowset(DataBuilder dataBuilder, IMapInfo mapInfo, String concept, List<DynaBean> rows) {
		this.rows = rows == null ? new ArrayList<DynaBean>() : rows;
	}

	/** The current row (the first; no other is made current here), or null when there are no rows. */
	public DynaBean getActiveRow() {
		return rows.isEmpty() ? null : rows.get(0);
	}

	public void setSourceType(DataSourceType sourceType) {
	}

	public void setHintTags(String[] hintTags) {
	}
}
