/*
 * Loads enumeration data types and their option entries from the database once, at construction,
 * and writes them into an XmtTemplate as select lists. Types are keyed by code and carry their
 * type ID as parentId. Dictionary entries are grouped by that same ID, which is what links a type
 * to its options. addOptions first refills existing selects whose id matches a type code, then
 * appends a new select for each type still unmatched. Matched codes are removed from typeByCode,
 * so a later call on the same processor skips them.
 */
package net.obsavex.cloud.word.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.service.BaseServiceI;
import net.obsavex.xbrl.excel.template.XmtOption;
import net.obsavex.xbrl.excel.template.XmtOptions;
import net.obsavex.xbrl.excel.template.XmtSelect;
import net.obsavex.xbrl.excel.template.XmtTemplate;

import org.apache.commons.lang3.StringUtils;

public class DataTypeProcessor {
	/**
	 * TYPE_CODE to DictItem(TYPE_NAME, TYPE_CODE, TYPE_ID).
	 */
	private Map<String, DictItem> typeByCode = new HashMap<String, DictItem>();

	/**
	 * PID to its entries, each DictItem(BLOCK_NAME, BLOCK_CODE, PID), in query order.
	 */
	private Map<String, List<DictItem>> optionsByParent = new HashMap<String, List<DictItem>>();

	public DataTypeProcessor(BaseServiceI service) {
		loadDataTypes(service);
	}

	private void loadDataTypes(BaseServiceI service) {
		try {
			// Without this table nothing is loaded, and addOptions then returns at once.
			if (!service.isTableExists("CR_DATA_TYPE"))
				return;

			List<?> list = service
					.findBySql2(
							"SELECT TYPE_ID, TYPE_CODE, TYPE_NAME FROM CR_DATA_TYPE WHERE IS_ENUM_TYPE = '1'",
							null, null, 2);
			// With no enum types the dictionary query is not run at all.
			if (list == null || list.size() == 0)
				return;
			for (Object o : list) {
				Map records = (Map) o;
				// A null column value throws here, and the catch below ends loading with the maps
				// holding whatever rows were read so far.
				String typeId = records.get("TYPE_ID").toString();
				String code = records.get("TYPE_CODE").toString();
				String text = records.get("TYPE_NAME").toString();
				typeByCode.put(code, new DictItem(text, code, typeId));
			}

			list = service
					.findBySql2(
							"SELECT PID, BLOCK_CODE, BLOCK_NAME FROM STK_BLOCK_DICT WHERE PID IS NOT NULL",
							null, null, 2);
			if (list == null || list.size() == 0)
				return;
			for (Object o : list) {
				Map records = (Map) o;
				String typeId = records.get("PID").toString();
				if (StringUtils.isEmpty(typeId))
					continue;
				String code = records.get("BLOCK_CODE").toString();
				String text = records.get("BLOCK_NAME").toString();
				// Creates each group's list on first use.
				List<DictItem> items = optionsByParent.get(typeId);
				if (items == null) {
					items = new ArrayList<DictItem>();
					optionsByParent.put(typeId, items);
				}
				items.add(new DictItem(text, code, typeId));
			}
		} catch (Exception e) {
		}
	}

	public void addOptions(XmtTemplate template) {
		// Both maps must be non-empty; otherwise the template is left untouched.
		if (typeByCode.size() == 0 || optionsByParent.size() == 0)
			return;
		XmtOptions options = template.getOptions();

		List<DictItem> items;
		for (XmtSelect select : (List<XmtSelect>) (List) options.getSelects()) {
			// Removing the code keeps it out of the second loop. With selects "A" and "B" and
			// types "A" and "C", A's select is refilled, B's is left alone, and C is appended as a
			// new select.
			DictItem item = typeByCode.remove(select.getId());
			if (item == null)
				continue;
			// A type with no entries leaves its select unchanged, but it has already been removed
			// from typeByCode.
			items = optionsByParent.get(item.parentId);
			if (items == null)
				continue;

			List<XmtOption> opts = new ArrayList<XmtOption>();
			for (DictItem sub : items) {
				XmtOption option = new XmtOption(select);
				option.setText(sub.text);
				option.setValue(sub.value);
				opts.add(option);
			}
			// Replaces the select's whole option list, not merging with the old one.
			select.setOptions(opts);
			template.setModified(true);
		}

		// Covers the types with no existing select; each new select takes the type code as id and
		// the type name as name.
		for (DictItem item : typeByCode.values()) {
			items = optionsByParent.get(item.parentId);
			if (items == null)
				continue;

			XmtSelect select = new XmtSelect(options);
			select.setId(item.value);
			select.setName(item.text);
			options.addSelect(select);
			template.setModified(true);

			List<XmtOption> opts = new ArrayList<XmtOption>();
			for (DictItem sub : items) {
				XmtOption option = new XmtOption(select);
				option.setText(sub.text);
				option.setValue(sub.value);
				opts.add(option);
			}
			select.setOptions(opts);
		}
	}

	/**
	 * parentId holds TYPE_ID for a type and PID for an entry; equal values join the two.
	 */
	class DictItem {
		String text, value, parentId;

		public DictItem(String text, String value, String parentId) {
			this.text = text;
			this.value = value;
			this.parentId = parentId;
		}
	}

}
