// Stand-in for org.xbrl.word.tagging.WdColumn, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.Fact;

import system.qizx.api.QName;

/** A grid column of a table and the tuple facts callers put on it. */
public class WdColumn {
	private final List<Fact> tupleInfos = new ArrayList<Fact>();

	public WdColumn(WdTable table, int index) {
	}

	public void AddTupleInfo(Fact fact) {
		this.tupleInfos.add(fact);
	}

	/** The tuple fact put on the column with that name; null when there is none. */
	public Fact GetTuple(QName name) {
		for (Fact f : this.tupleInfos) {
			if (name != null && name.equals(f.getNodeName()))
				return f;
		}
		return null;
	}
}
