/*
 * Parses column type text of the form NAME(precision,scale) into a type, a precision and a scale,
 * and remembers each successful parse in a shared map. It returns null when the input is blank,
 * has fewer than two parts, or has a type name whose lookup fails. It also returns null for a
 * non-numeric or below-one precision, or a non-numeric or negative scale.
 */
package net.obsavex.cloud.word.model.info;

import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.cloud.word.query.ColumnType;

import org.apache.commons.lang.StringUtils;

public class ColumnTypeInfo {
	private ColumnType type;
	private int precision;
	private int scale;

	public ColumnType getType() {
		return type;
	}

	public void setType(ColumnType type) {
		this.type = type;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	
	/**
	 * Keyed by the upper-cased, trimmed text. Entries are never removed and failed parses are not
	 * stored, so bad input is parsed again on every call.
	 */
	private static ConcurrentHashMap<String, ColumnTypeInfo> cache = new ConcurrentHashMap<>();

	public static ColumnTypeInfo valueOf(String columnTypeInfoStr) {
		if (StringUtils.isBlank(columnTypeInfoStr))
			return null;

		columnTypeInfoStr = columnTypeInfoStr.toUpperCase().trim();

		ColumnTypeInfo info = cache.get(columnTypeInfoStr);
		if (info != null)
			return info;

		// Each of '(', ',' and ')' acts as a separator and empty tokens are dropped. So "T(10,2)"
		// gives T, 10 and 2, while "T(20)" gives T and 20, and the scale stays 0.
		String[] ss = StringUtils.split(columnTypeInfoStr, "(,)");
		if (ss.length < 2)
			return null;
		if (StringUtils.isBlank(ss[0]) || StringUtils.isBlank(ss[1]))
			return null;

		ColumnType type = null;
		try {
			type = ColumnType.valueOf(ss[0].trim());
		} catch (Exception e) {
			return null;
		}
		if (type == null)
			return null;
		
		int precision = 0;
		try {
			precision = Integer.valueOf(ss[1].trim());
		} catch (Exception e) {
			return null;
		}
		if (precision < 1)
			return null;

		int scale = 0;
		if (ss.length > 2 && StringUtils.isNotBlank(ss[2])) {
			try {
				scale = Integer.valueOf(ss[2].trim());
			} catch (Exception e) {
				return null;
			}
			if (scale < 0)
				return null;
		}

		info = new ColumnTypeInfo();
		info.setType(type);
		info.setPrecision(precision);
		info.setScale(scale);

		// Two threads parsing the same new text may both build an entry; the later put wins, and
		// both objects hold equal values.
		cache.put(columnTypeInfoStr, info);

		return info;
	}
}
