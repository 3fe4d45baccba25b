/*
 * Looks up rule items by registration id, by template, by item-id lists and by related chapters or
 * industry codes, passing HQL and named parameters to the inherited find. Comma-separated id
 * strings go through splitIdList, which also strips single-quote wrapping, while the model lookups
 * split item ids on "|". Both findByItemModelIds variants start from the requested items and widen
 * the result to other items in the same chapter or industry. The list variant also drops
 * duplicates by rule id and sorts with RuleItemComparator.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.model.report.CrRuleItem;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrRuleItemServiceI;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import system.lang.Int32;

/**
 * 规则项表 服务实现类
 */
@Service
public class CrRuleItemServiceImpl extends BaseServiceImpl<CrRuleItem> implements CrRuleItemServiceI {

	@Override
	public List<CrRuleItem> findByTemplateId(String regId) {
		String hql = "from CrRuleItem ot where ot.regId = :regId";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("regId", regId);
		return find(hql, params);
	}

	@Override
	public List<CrRuleItem> findByItemIds(String itemIds) {
		String sql = "from CrRuleItem ot where ot.itemId in(:itemIds)";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("itemIds", splitIdList(itemIds));
		return find(sql, params);
	}

	/**
	 * Splits on commas, trims each piece and strips one pair of surrounding single quotes, turning
	 * doubled quotes inside back into one; for example, "'a', 'b''c', d" gives [a, b'c, d]. Null
	 * input gives an empty list, and a piece of only spaces becomes an empty string.
	 */
	private static List<String> splitIdList(String ids) {
		List<String> values = new ArrayList<String>();
		String[] parts = StringUtils.split(ids, ",");
		if (parts == null) {
			return values;
		}
		for (String part : parts) {
			String v = part.trim();
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1).replace("''", "'");
			}
			values.add(v);
		}
		return values;
	}

	@Override
	public List<CrRuleItem> findAllItems(String templateId) {
		// Selects items whose regId belongs to any registered rule of the template, ordered by
		// item code.
		String hql = " select a from CrRuleItem as a where a.regId in(select b.regId from CrRegisteredRule b where b.templateId=:templateId) order by a.itemCode";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("templateId", templateId);
		return find(hql, params);
	}

	/**
	 * Loads every item in each distinct chapter of the requested items, keyed by item id. When
	 * blockCodes is non-empty, each chapter query also filters on industry codes, and blockCodes
	 * grows by the current item's quoted industry code, so later chapters include earlier codes;
	 * for example, "A" plus an item of industry "B" gives [A, B].
	 */
	@Override
	public List<CrRuleItem> findByItemModelIds(String itemIds, String blockCodes) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<CrRuleItem> lst;
		Map<String, String> ruleIdMap = new HashMap<String, String>();
		Map<String, CrRuleItem> ruleItemsMap = new HashMap<String, CrRuleItem>();

		String hql = "from CrRuleItem ot where ot.itemId in(:itemIds)";
		String[] vlist = StringUtils.split(itemIds, "|");
		params.put("itemIds", Arrays.asList(vlist));
		lst = find(hql, params);
		params.clear();
		// 如果所属章不存在，则查询所属章下的所有项
		if (lst != null && lst.size() > 0) {
			for (CrRuleItem iitem : lst) {
				String ch = iitem.getItemChapter();
				String itemId = iitem.getItemId();
				// ruleIdMap serves only as a set of chapters already queried.
				if (!ruleIdMap.containsKey(ch)) {
					ruleIdMap.put(ch, ch);
					String strSql = "from CrRuleItem ot where ot.itemChapter = :itemChapter";
					if (StringUtils.isEmpty(blockCodes)) {
						strSql.concat(
								new StringBuilder(" and industryCode =").append(blockCodes).append(" order by itemModule")
										.toString());
					} else {
						blockCodes = blockCodes.concat(new StringBuilder(",'").append(iitem.getIndustryCode()).append("'")
								.toString());

						strSql = strSql.concat(" and industryCode in (:industryCodes)  order by itemModule");
					}

					Map<String, Object> maps = new HashMap<String, Object>();
					maps.put("itemChapter", ch);
					if (!StringUtils.isEmpty(blockCodes))
						maps.put("industryCodes", splitIdList(blockCodes));
					List<CrRuleItem> listTemp = find(strSql, maps);
					if (listTemp != null && !listTemp.isEmpty()) {
						CrRuleItem irule = null;
						for (Iterator iterator = listTemp.iterator(); iterator.hasNext();) {
							irule = (CrRuleItem) iterator.next();
							ruleItemsMap.put(irule.getItemId(), irule);
						}
					}

				}
			}
		}
		// If any chapter query returned rows, the result is the map's values in HashMap order,
		// which can leave out requested items that their chapter query filtered away. Otherwise
		// the initial find result is returned unchanged.
		if (!ruleItemsMap.isEmpty()) {
			lst = new ArrayList<CrRuleItem>();
			Set<String> keyssSet = ruleItemsMap.keySet();
			for (String key : keyssSet) {
				lst.add(ruleItemsMap.get(key));
			}
		}
		return lst;
	}
	
	/**
	 * Orders first by numeric industry code, and an item whose code yields -1 from Int32.parse
	 * sorts before one that has a code. Next comes numeric rule id when both parse, then item code
	 * text, and an empty item code on either side counts as equal. For example, codes 3 and 5 give
	 * 3 - 5 = -2.
	 */
	static class RuleItemComparator implements Comparator{
		public int compareItems(CrRuleItem i1, CrRuleItem i2) {
			int industryCode1 = Int32.parse(i1.getIndustryCode( ),-1) ;
			int industryCode2 = Int32.parse(i2.getIndustryCode( ),-1) ;
			if(industryCode1 != -1 && industryCode2 != -1){
				return industryCode1 - industryCode2 ;
			}else if(industryCode1 != -1){
				return 1 ;
			}else if(industryCode2 != -1){
				return -1 ;
			}
			int ruleId1 = Int32.parse(i1.getRuleId( ),-1) ;
			int ruleId2 = Int32.parse(i2.getRuleId( ),-1) ;
			if(ruleId1 != -1 && ruleId2 != -1){
				return ruleId1 - ruleId2 ;
			}
			
			String itemCode1 = i1.getItemCode( ) ;
			String itemCode2 = i2.getItemCode( ) ;
			if(StringUtils.isEmpty(itemCode1) || StringUtils.isEmpty(itemCode2)){
				return 0 ;
			}
			
			return itemCode1.compareTo(itemCode2) ;
		}
		
		/**
		 * The raw Comparator casts both arguments, so only CrRuleItem instances can be sorted with
		 * it.
		 */
		@Override
        public int compare(Object o1, Object o2) {
			return compareItems((CrRuleItem)o1, (CrRuleItem)o2);
        }
	}
	
	/**
	 * An item with an industry code, or with item code R2015_R4_001, triggers loading of its own
	 * industry and of every block code. Each item's chapter is loaded as well. industs holds codes
	 * and chapters already queried so each is fetched once, and a chapter equal to an earlier code
	 * is skipped. blockCodes must be non-null once any item qualifies.
	 */
	@Override
	public List<CrRuleItem> findByItemModelIds(String itemIds, List<String> blockCodes) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<CrRuleItem> lst = new ArrayList<CrRuleItem>();
		Map<String, CrRuleItem> ruleItemsMap = new HashMap<String, CrRuleItem>();
		// 已查询过的行业代码和章节共用一个集合
		Set<String> industs = new HashSet<>();

		String hql = "from CrRuleItem ot where ot.itemId in(:itemIds)";
		String[] vlist = StringUtils.split(itemIds, "|");
		params.put("itemIds", Arrays.asList(vlist));
		List<CrRuleItem> templist = find(hql, params);
		params.clear();
		// 如果所属章不存在，则查询所属章下的所有项
		if (templist != null && templist.size() > 0) {
			// The requested items go in before the map is filled, so two of them sharing a rule id
			// both stay in the result, while later loads skip any rule id already present.
			lst.addAll(templist);
			for (CrRuleItem crRuleItem : templist) {
				ruleItemsMap.put(crRuleItem.getRuleId(), crRuleItem);
			}
			for (int i = 0; i < templist.size(); i++) {
				CrRuleItem rule = templist.get(i);
				List<CrRuleItem> listTemp;
				if(!StringUtils.isEmpty(rule.getIndustryCode( )) || "R2015_R4_001".equals(rule.getItemCode())){
					if(!StringUtils.isEmpty(rule.getIndustryCode( )) && !industs.contains(rule.getIndustryCode( ))){
						industs.add(rule.getIndustryCode());
						String strSql = "from CrRuleItem ot where ot.industryCode = :ind";
						Map<String, Object> maps = new HashMap<String, Object>();
						maps.put("ind", rule.getIndustryCode());
						listTemp = find(strSql, maps);
						for (CrRuleItem iitem : listTemp) {
							if(ruleItemsMap.containsKey(iitem.getRuleId( )))
								continue ;
							ruleItemsMap.put(iitem.getRuleId( ),iitem);
							lst.add(iitem);
						}
						
					}
					
					for(String code : blockCodes){
						if(industs.contains(code)){
							continue ;
						}
						industs.add(code);
						
						String strSql = "from CrRuleItem ot where ot.industryCode = :ind";
						Map<String, Object> maps = new HashMap<String, Object>();
						maps.put("ind", code);
						listTemp = find(strSql, maps);
						for (CrRuleItem iitem : listTemp) {
							if(ruleItemsMap.containsKey(iitem.getRuleId( )))
								continue ;
							ruleItemsMap.put(iitem.getRuleId( ),iitem);
							lst.add(iitem);
						}
					}
				}
				
				String ch  =rule.getItemChapter( ) ;
				if(StringUtils.isEmpty(ch) || industs.contains(ch)){
					continue ;
				}
				
				industs.add(ch) ;
				
				String strSql = "from CrRuleItem ot where ot.itemChapter = :ch";
				Map<String, Object> maps = new HashMap<String, Object>();
				maps.put("ch", ch);
				listTemp = find(strSql, maps);
				for (CrRuleItem iitem : listTemp) {
					if(ruleItemsMap.containsKey(iitem.getRuleId( )))
						continue ;
					ruleItemsMap.put(iitem.getRuleId( ),iitem);
					lst.add(iitem);
				}
			}
		}
		
		if(!lst.isEmpty( )){
			Collections.sort(lst, new RuleItemComparator( ));
		}
		
		return lst;
	}

}
