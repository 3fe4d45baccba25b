/*
 * Hibernate result transformer that turns each row into an insertion-ordered map from column alias
 * to value, whose get falls back to a case-insensitive alias match.
 */
package net.obsavex.cloud.word.config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.transform.AliasedTupleSubsetResultTransformer;

public class IgnoreCaseResultTransformer extends AliasedTupleSubsetResultTransformer
{
	private static final long serialVersionUID = 1L;
	public static final IgnoreCaseResultTransformer INSTANCE = new IgnoreCaseResultTransformer();
	
	static class IgnoreCaseHashMap extends LinkedHashMap<String, Object>
	{
		private final Map<String, String> keys;
		private static final long serialVersionUID = 1L;
		
		public IgnoreCaseHashMap(Map<String, String> keys, int size)
		{
			super(size);
			this.keys = keys;
		}
		
		@Override
		public Object get(Object key)
		{
			Object value = super.get(key);
			if (value == null) {
				// E.g. with alias "UserName" stored, get("username") upper-cases to "USERNAME",
				// maps back to "UserName" and retries. The fallback also runs when the stored
				// value is null.
				String k = key.toString().toUpperCase();
				
				// The upper-case index also serves an upper-case key for a lower-case alias.
				String value2 = keys.get(k);
				
				if (value2 != null && !value2.equals(key)) {
					value = super.get(value2);
				}
			}
			return value;
		}
	}

	public Object transformTuple(Object[] tuple, String[] aliases)
	{
		Map<String, String> keys = new HashMap<String, String>(aliases.length);
		
		for (int i = 0; i < aliases.length; i++) {
			String key = aliases[i];
			if(key == null) key = "";
			// Aliases that differ only in case share one index entry, and the later alias wins.
			keys.put(key.toUpperCase(), key);
		}
		
		Map result = new IgnoreCaseHashMap(keys, tuple.length);
		for (int i = 0; i < tuple.length; i++)
		{
			String alias = aliases[i];
			// Null aliases are kept out of the result map, though they are indexed as the empty
			// string.
			if (alias != null)
				result.put(alias, tuple[i]);
		}
		
		return result;
	}

	public boolean isTransformedValueATupleElement(String[] aliases, int tupleLength)
	{
		return false;
	}

	/**
	 * Deserialization yields the shared INSTANCE.
	 */
	private Object readResolve()
	{
		return INSTANCE;
	}
}
