// Stand-in for net.obsavex.fusion.data.utils.RowSetDynaBase, a class of a library no registry serves; called members only.
// Rows as DynaBeans: the columns (properties) and the rows, read from a JDBC result set (copied, so the
// result set can be closed) or added one by one.
package net.obsavex.fusion.data.utils;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

public class RowSetDynaBase implements DynaClass, Serializable {

	private static final long serialVersionUID = 1L;

	protected final boolean lowerCase;
	protected final Map<String, DynaProperty> properties = new LinkedHashMap<String, DynaProperty>();
	protected final List<DynaBean> rows = new ArrayList<DynaBean>();

	/** Copies the columns and rows of resultSet (none when it is null); lowerCase lower-cases column names. */
	public RowSetDynaBase(ResultSet resultSet, boolean lowerCase) throws SQLException {
		this.lowerCase = lowerCase;
		if (resultSet == null)
			return;
		ResultSetMetaData meta = resultSet.getMetaData();
		int n = meta.getColumnCount();
		String[] names = new String[n];
		for (int i = 1; i <= n; i++) {
			String label = meta.getColumnLabel(i);
			names[i - 1] = lowerCase ? label.toLowerCase() : label;
			properties.put(names[i - 1], new DynaProperty(names[i - 1], Object.class));
		}
		while (resultSet.next()) {
			DynaBean bean = newInstance();
			for (int i = 1; i <= n; i++)
				bean.set(names[i - 1], resultSet.getObject(i));
			rows.add(bean);
		}
	}

	/** The rows (live list). */
	public List<DynaBean> getRows() {
		return rows;
	}

	@Override
	public String getName() {
		return getClass().getName();
	}

	@Override
	public DynaProperty getDynaProperty(String name) {
		return name == null ? null : properties.get(name);
	}

	@Override
	public DynaProperty[] getDynaProperties() {
		return properties.values().toArray(new DynaProperty[0]);
	}

	/** A new, empty row of these columns (not added to the rows). */
	@Override
	public DynaBean newInstance() {
		return new Row(this);
	}

	/**
	 * A row: values by column name. Reading a name that is not a column gives null and setting one
	 * keeps the value; contains(name, key) tells whether the row has the column (or, for a Map value,
	 * the key).
	 */
	static class Row implements DynaBean, Serializable {

		private static final long serialVersionUID = 1L;

		private final RowSetDynaBase dynaClass;
		private final Map<String, Object> values = new LinkedHashMap<String, Object>();
		transient Object tupleContext;

		Row(RowSetDynaBase dynaClass) {
			this.dynaClass = dynaClass;
		}

		@Override
		public boolean contains(String name, String key) {
			Object v = values.get(name);
			if (v instanceof Map)
				return ((Map<?, ?>) v).containsKey(key);
			return values.containsKey(name) || dynaClass.getDynaProperty(name) != null;
		}

		@Override
		public Object get(String name) {
			// A name that is not a column gives null here, where the Commons BeanUtils DynaBean
			// contract throws IllegalArgumentException.
			return values.get(name);
		}

		@Override
		public Object get(String name, int index) {
			Object v = values.get(name);
			if (v instanceof List)
				return ((List<?>) v).get(index);
			if (v != null && v.getClass().isArray())
				return java.lang.reflect.Array.get(v, index);
			return null;
		}

		@Override
		public Object get(String name, String key) {
			Object v = values.get(name);
			return v instanceof Map ? ((Map<?, ?>) v).get(key) : null;
		}

		@Override
		public DynaClass getDynaClass() {
			return dynaClass;
		}

		@Override
		public void remove(String name, String key) {
			Object v = values.get(name);
			if (v instanceof Map)
				((Map<?, ?>) v).remove(key);
		}

		@Override
		public void set(String name, Object value) {
			// Any name is stored, column or not, with no type check; the DynaBean contract throws
			// IllegalArgumentException for a name that is not a property.
			values.put(name, value);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void set(String name, int index, Object value) {
			Object v = values.get(name);
			if (v instanceof List)
				((List<Object>) v).set(index, value);
			else if (v != null && v.getClass().isArray())
				java.lang.reflect.Array.set(v, index, value);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void set(String name, String key, Object value) {
			Object v = values.get(name);
			if (v instanceof Map)
				((Map<String, Object>) v).put(key, value);
		}
	}
}
