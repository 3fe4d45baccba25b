// Stand-in for the maker's org.xbrl.word.report.XbrlBuilderBase (library not served by any registry; not the
// project's html/validation/XbrlBuilderBase): the static tables its callers read, the tag attribute name and the
// Chinese currency names with their ISO 4217 codes.
package org.xbrl.word.report;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import system.qizx.xdm.IQName;

public abstract class XbrlBuilderBase {
	/** The attribute that carries a fact's tag. */
	public static final IQName obsavexTag = ReportConstants.ObsavexTag;

	private static final Map<String, String> currencyChineseCodeMap;

	static {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("人民币", "CNY");
		map.put("美元", "USD");
		map.put("港元", "HKD");
		map.put("港币", "HKD");
		map.put("欧元", "EUR");
		map.put("日元", "JPY");
		map.put("英镑", "GBP");
		map.put("澳元", "AUD");
		map.put("加元", "CAD");
		map.put("瑞士法郎", "CHF");
		map.put("新加坡元", "SGD");
		map.put("新台币", "TWD");
		map.put("澳门元", "MOP");
		map.put("韩元", "KRW");
		currencyChineseCodeMap = Collections.unmodifiableMap(map);
	}

	/** Chinese currency name to ISO 4217 code (人民币 to CNY, 美元 to USD, ...); read-only. */
	public static Map<String, String> getCurrencyChineseCodeMap() {
		return currencyChineseCodeMap;
	}
}
