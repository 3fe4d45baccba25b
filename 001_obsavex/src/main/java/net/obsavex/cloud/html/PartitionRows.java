/*
 * Groups controls into rows by partition key and tracks which keys were read, so rows never
 * requested can be removed afterwards. getRows must be called for every key to keep before
 * removeUntouchedRows runs.
 */
package net.obsavex.cloud.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PartitionRows {
	private final String name;

	public PartitionRows(String partitionName) {
		this.name = partitionName;
	}

	public String getName() {
		return this.name;
	}

	private Map<String, List<HtmlControl>> rows = new HashMap<String, List<HtmlControl>>();

	private Set<String> touchedKeys = new HashSet<String>();

	public List<HtmlControl> getRows(String partitionKey) {
		// Marks the key as touched even when no rows exist for it; in that case null is returned.
		touchedKeys.add(partitionKey);
		return rows.get(partitionKey);
	}

	/**
	 * 删除未接触到的行。
	 * 
	 * @return 删除的行。
	 */
	public List<HtmlControl> removeUntouchedRows() {
		List<HtmlControl> deleteLst = new ArrayList<HtmlControl>();
		for (Map.Entry<String, List<HtmlControl>> e : rows.entrySet()) {
			if (!touchedKeys.contains(e.getKey())) {
				// Locked controls stay. Every other control is returned and detached from its
				// parent, while the map itself still holds it.
				for (HtmlControl control : e.getValue()) {
					// 锁定的控件保留，不删除
					if (control.isLocked(true))
						;
					else {
						deleteLst.add(control);
						HtmlControl parentControl = control.getParent();
						if (parentControl != null)
							parentControl.removeChild(control);
					}
				}
			}
		}
		return deleteLst;
	}

	public void addRow(String partitionKey, HtmlControl control) {
		List<HtmlControl> rowList = rows.get(partitionKey);
		if (rowList == null) {
			rowList = new ArrayList<HtmlControl>();
			rows.put(partitionKey, rowList);
		}
		rowList.add(control);
	}
}
