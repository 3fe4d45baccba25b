// Stand-in for net.obsavex.fusion.data.api.DataContext, a class of a library no registry serves; called members only.
// Plain: the stack of tuple row sets open while data is filled in, with the builder they belong to.
package net.obsavex.fusion.data.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;

import net.obsavex.fusion.data.utils.RowSetDynaWrapper;

public class DataContext {

	private final List<TupleRowset> rowsets = new ArrayList<TupleRowset>();
	private DataBuilder dataBuilder;

	public DataContext() {
	}

	public DataContext(DataBuilder dataBuilder) {
		this.dataBuilder = dataBuilder;
	}

	public DataBuilder getDataBuilder() {
		return dataBuilder;
	}

	/** Pushes a row set (the innermost one is the last). */
	public void add(TupleRowset rowset) {
		rowsets.add(rowset);
	}

	public int size() {
		return rowsets.size();
	}

	public TupleRowset get(int index) {
		return rowsets.get(index);
	}

	/** A copy holding the same row sets, so later pushes to either do not reach the other. */
	public DataContext createImage() {
		DataContext copy = new DataContext(dataBuilder);
		copy.rowsets.addAll(rowsets);
		return copy;
	}

	/**
	 * True when the active row of a row set in dc was read from element (the tuple context recorded
	 * with RowSetDynaWrapper.addTupleContext).
	 */
	public static boolean containsTupleContext(DataContext dc, Object element) {
		if (dc == null || element == null)
			return false;
		for (TupleRowset rs : dc.rowsets) {
			DynaBean row = rs == null ? null : rs.getActiveRow();
			if (row != null && RowSetDynaWrapper.getTupleContext(row) == element)
				return true;
		}
		return false;
	}
}
