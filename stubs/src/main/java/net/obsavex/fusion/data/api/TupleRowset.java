// Stand-in for net.obsavex.fusion.data.api.TupleRowset, a class of a library no registry serves; called members only.
// Plain: the rows read for a tuple mapping, with a current (active) row, the first one by default.
package net.obsavex.fusion.data.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.xbrl.word.template.mapping.IMapInfo;

public class TupleRowset {

	private final DataBuilder dataBuilder;
	private final IMapInfo mapInfo;
	private final String concept;
	private final List<DynaBean> rows;
	private int activeIndex;
	private DataSourceType sourceType;
	private String[] hintTags = new String[0];

	public TupleRowset(DataBuilder dataBuilder, IMapInfo mapInfo, String concept, List<DynaBean> rows) {
		this.dataBuilder = dataBuilder;
		this.mapInfo = mapInfo;
		this.concept = concept;
		this.rows = rows == null ? new ArrayList<DynaBean>() : rows;
	}

	/** The current row, or null when there are no rows. */
	public DynaBean getActiveRow() {
		return activeIndex >= 0 && activeIndex < rows.size() ? rows.get(activeIndex) : null;
	}

	public void setSourceType(DataSourceType sourceType) {
		this.sourceType = sourceType;
	}

	public void setHintTags(String[] hintTags) {
		this.hintTags = hintTags == null ? new String[0] : hintTags;
	}
}
