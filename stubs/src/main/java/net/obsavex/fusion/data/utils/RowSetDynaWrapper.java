// Stand-in for net.obsavex.fusion.data.utils.RowSetDynaWrapper, a class of a library no registry serves; called members only.
// Rows as DynaBeans that are built one by one (columns first, then rows), each row remembering the
// tuple element it was read from.
package net.obsavex.fusion.data.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

public class RowSetDynaWrapper extends RowSetDynaBase {

	private static final long serialVersionUID = 1L;

	/** Copies the columns and rows of resultSet (none when it is null); lowerCase lower-cases column names. */
	public RowSetDynaWrapper(ResultSet resultSet, boolean lowerCase) throws SQLException {
		super(resultSet, lowerCase);
	}

	/** A column of that name (lower-cased when the row set lower-cases names) and type. */
	public DynaProperty createDynaProperty(String name, Class<?> type) {
		return new DynaProperty(lowerCase ? name.toLowerCase() : name, type);
	}

	/** Adds the columns (DynaProperty objects); a column of the same name is replaced. */
	public void addProperties(List<?> list) {
		for (Object o : list) {
			DynaProperty p = (DynaProperty) o;
			properties.put(p.getName(), p);
		}
	}

	/** A new, empty row of these columns (add it with add). */
	public DynaBean createDynaBean() {
		return newInstance();
	}

	public void add(DynaBean row) {
		rows.add(row);
	}

	/** Records the tuple element (fact, control, ...) the row was read from. */
	public static void addTupleContext(DynaBean row, Object element) {
		if (row instanceof Row)
			((Row) row).tupleContext = element;
	}

	/** The tuple element recorded for the row, or null. */
	public static Object getTupleContext(DynaBean row) {
		return row instanceof Row ? ((Row) row).tupleContext : null;
	}
}
