/*
 * Marks and finds primary-key fields in word template mappings. A field counts as a key when its
 * main key code, or the key code of one of its extra actions, is "PK". The tuple helpers scan only
 * a tuple's direct MapItemType children to collect key items, check whether they are read-only, or
 * list read-only names. getPk2ControlMap then builds a composite key from those items for each
 * HTML control.
 */
package net.obsavex.cloud.word.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.html.HtmlControl;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.template.mapping.DefaultKeyAction;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;

public class PkMapInfoUtil {
	public static final String PK = "PK";
	public static final String PK_VIRTUAL_TABLE_PREFIX = "vpk";

	/**
	 * Checks the main key code first, then each extra action. A null or empty action array means
	 * false.
	 */
	public static boolean isPK(MapInfo map) {
		if (PK.equals(map.getKeyCode())) {
			return true;
		}

		DefaultKeyAction[] acts = map.getOtherActions();
		if (acts == null || acts.length == 0) {
			return false;
		}

		for (DefaultKeyAction act : acts) {
			if (PK.equals(act.getKeyCode())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Writes PK as the main key code only when the map has no key action and no key code.
	 * Otherwise it adds an extra action, so an existing key code is kept.
	 */
	public static void setPK(MapInfo map) {
		if (map.getKeyAction() == KeyActionType.None && StringUtils.isEmpty(map.getKeyCode())) {
			map.setKeyCode(PK);
		} else {
			DefaultKeyAction act = new DefaultKeyAction();
			act.setKeyCode(PK);
			map.addOtherKeyAction(act);
		}
	}

	/**
	 * Children that are nested tuples are not searched, and the key items keep their child order.
	 */
	public static List<MapItemType> getPKItems(MapTuple tupleMap) {
		List<MapItemType> pks = new ArrayList<MapItemType>();
		List<IMapInfo> mapInfos = tupleMap.getChildren();

		for (IMapInfo info : mapInfos) {
			if (info instanceof MapItemType) {
				MapItemType map = (MapItemType) info;
				if (isPK(map)) {
					pks.add(map);
				}
			}
		}

		return pks;
	}

	/**
	 * The first key item alone decides the result; later key items are never checked. It returns
	 * false when no key item exists.
	 */
	public static boolean hasReadOnlyPKItem(MapTuple tupleMap) {
		List<IMapInfo> mapInfos = tupleMap.getChildren();

		for (IMapInfo info : mapInfos) {
			if (info instanceof MapItemType) {
				MapItemType map = (MapItemType) info;
				if (isPK(map)) {
					return map.isReadOnly();
				}
			}
		}

		return false;
	}

	/**
	 * Collects names of all read-only items, whether they are keys or not.
	 */
	public static List<String> getReadOnlyItems(MapTuple tupleMap) {
		List<String> pks = new ArrayList<String>();
		List<IMapInfo> mapInfos = tupleMap.getChildren();

		for (IMapInfo info : mapInfos) {
			if (info instanceof MapItemType) {
				MapItemType map = (MapItemType) info;
				if (map.isReadOnly()) {
					pks.add(map.getName());
				}
			}
		}

		return pks;
	}

	/**
	 * Key：PK值；value：CC
	 */
	public static Map<String, HtmlControl> getPk2ControlMap(List<HtmlControl> tupleCCs, List<MapItemType> pkItems) {
		Map<String, HtmlControl> map = new HashMap<String, HtmlControl>();

		// For each control, the first non-empty value found for each key item is joined with "_"
		// in pkItems order: values "A", "" and "C" give "A_C". A control with no key value is
		// skipped, and a duplicate key keeps the last control.
		for (HtmlControl cc : tupleCCs) {
			String pkValue = "";
			for (MapItemType pk : pkItems) {
				List<HtmlControl> pkCCs = cc.getContentControlsFromName(pk.getName());
				if (pkCCs != null && pkCCs.size() > 0) {
					String value = pkCCs.get(0).getValue();
					if (!StringUtils.isEmpty(value)) {
						String hc = StringUtils.isEmpty(pkValue) ? "" : pkValue + "_";
						pkValue = hc + value;
					}
				}
			}
			if (!StringUtils.isEmpty(pkValue)) {
				map.put(pkValue, cc);
			}
		}

		return map;
	}

}
