/*
 * Collects, for each mapping item, the column names it may appear under; setName creates an item's
 * list on first use, with room for three names.
 */
package net.obsavex.cloud.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbrl.word.template.mapping.IMapInfo;

import system.util.FastList;

public class ColumnCache {

    private Map<IMapInfo, List<String>> columnNames = new HashMap<IMapInfo, List<String>>();

    public Map<IMapInfo, List<String>> getColumnNames() {
        return columnNames;
    }

    /**
     * Adds each item's lowercased name to its list, but only for items already in the map; calling
     * this twice adds the name twice.
     */
    public void fillDefault() {
        for (Map.Entry<IMapInfo, List<String>> kv : columnNames.entrySet()) {
            kv.getValue().add(kv.getKey().getName().toLowerCase());
        }
    }

    public void setName(IMapInfo item, String name) {
        List<String> list = columnNames.get(item);
        if (list == null) {
            list = new FastList(String.class, 3);
            columnNames.put(item, list);
        }
        list.add(name);
    }

}
