/*
 * Collects XBRL attribute values from HTML controls, grouped under a key made of a concept and its
 * period reference. addAttribute stores under the item's base concept, while removeAttribute and
 * hasAttribute look up by the item's concept. The two meet only when these concepts match.
 */
package net.obsavex.cloud.html.validation;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.html.HtmlControl;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.template.mapping.MapItemType;

/**
 * XBRL属性配置
 * <p>
 * 映射配置
 */

public class XbrlAttributeBuilder {
	private Map<String, Map<String, String>> attributesByConcept = new HashMap<String, Map<String, String>>();

	/**
	 * With a period reference the key is concept_periodRef, so "Assets" with "p1" gives
	 * "Assets_p1". Without one, the concept alone is the key.
	 */
	private String appendPeriodRef(String key, MapItemType item) {
		if (item.getPeriodRef() != null)
			key = new StringBuilder(String.valueOf(key)).append("_")
					.append(item.getPeriodRef()).toString();
		return key;
	}

	private String getControlValue(HtmlControl ctrl) {
		return ctrl.getValue();
	}

	/**
	 * Returns false only when the item has no attribute name. An empty control value stores
	 * nothing but still returns true. A repeated attribute name under the same key overwrites the
	 * earlier value.
	 */
	public boolean addAttribute(HtmlControl ctrl, MapItemType item) {
		String name = item.getAttributeName();
		if (name == null) // 未定义是属性，则不处理
			return false;

		String value = getControlValue(ctrl);
		if (StringUtils.isEmpty(value))
			return true;
		String key = appendPeriodRef(item.getBaseConcept(), item);
		Map<String, String> attr = attributesByConcept.get(key);
		if (attr == null) {
			attr = new HashMap<String, String>();
			attributesByConcept.put(key, attr);
		}
		attr.put(name, value);
		return true;
	}

	/**
	 * Returns the attribute map and drops it from the builder, or null when none was stored under
	 * the key.
	 */
	public Map<String, String> removeAttribute(MapItemType item) {
		String key = appendPeriodRef(item.getConcept(), item);
		return attributesByConcept.remove(key);
	}

	public boolean hasAttribute(MapItemType item) {
		String key = appendPeriodRef(item.getConcept(), item);
		return attributesByConcept.containsKey(key);
	}
}
