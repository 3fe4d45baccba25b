/*
 * Builds index-warning listings for a block from stk_custom_indexs joined to its threshold rows in
 * stk_block_index_data stamped with report date 4000-01-01, and rewrites each row's warning text
 * for display. Both public queries choose the block either by block code through stk_block_dict
 * or, for "ALL", by block_id "_". Every returned row then passes through normalizePlaceholders,
 * which shortens $(KEY=NAME) or $(KEY:NAME) tokens to $(KEY). After that, $(STD_VALUE),
 * $(MIN_VALUE) and $(MAX_VALUE) take the row's thresholds and $(INDEX_VALUE) and $(BLOCK_VALUE)
 * the literal XX. Rows are maps keyed by the quoted column aliases and are changed in place.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.StkIndexData;
import net.obsavex.cloud.word.service.StkIndexDataServiceI;
import net.obsavex.cloud.word.util.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("stkIndexDataServiceImpl")
public class StkIndexDataServiceImpl extends BaseServiceImpl<StkIndexData> implements StkIndexDataServiceI{

	/**
	 * In this class it serves only native SQL queries, whose rows come back as Maps.
	 */
	@Autowired
	private BaseDaoI<StkIndexData> indexDataDao;

	@Override
	public Map<String, List<Map>> getIndexContent(String blockCode, String reportType) {
		Map<String, List<Map>> indexContent = new HashMap<String, List<Map>>();
		// Because the date and block conditions on d sit in the WHERE clause, only indexes that
		// have a threshold row for the chosen block are returned; getBlockIndex moves them into
		// the ON clause and keeps every index.
		String sql = "select t.index_code as \"indexCode\", t.index_label as \"indexLabel\" , t.index_expr_cn as \"indexExpr\" , t.warn_expr_cn as \"warnExpr\", t.warn_msg_expr_cn as \"warnMessage\" , d.threshold_value as \"stdValue\" ,"
		+"d.threshold_max_value as \"maxValue\", d. threshold_min_value as \"minValue\" from stk_custom_indexs t LEFT JOIN stk_block_index_data d ON  t.index_code = d.index_code left join stk_block_dict sbd on sbd.block_id=d.block_id"
		+" where d.report_mark_date=:reportMarkDate ";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportMarkDate", DateUtil.parseDate("4000-01-01", "yyyy-MM-dd"));
		// Any value other than the exact string "ALL", including null, filters by block code.
		if (!"ALL".equals(blockCode)) {
			sql = sql + " and sbd.block_code = :blockCode ";
			params.put("blockCode", blockCode);
		} else {
			sql = sql + " and d.block_id = :blockId ";
			params.put("blockId", "_");
		}
		sql = sql + " order by t.index_code ";
		List<Map> indexs = indexDataDao.findBySql(sql, params);
        if (indexs != null && indexs.size() > 0) {
            for (Map index : indexs) {
                // Null columns become empty strings so the replace calls below never see null; a
                // null threshold therefore makes its placeholder disappear from the message.
                String expr = index.get("warnExpr") != null ? index.get("warnExpr").toString() : "";
                String msg = index.get("warnMessage") != null ? index.get("warnMessage").toString() : "";
                String stdValue = index.get("stdValue") != null ? index.get("stdValue").toString() : "";
                String minValue = index.get("minValue") != null ? index.get("minValue").toString() : "";
                String maxValue = index.get("maxValue") != null ? index.get("maxValue").toString() : "";
                // warnExpr only has its placeholders shortened, while values go into warnMessage
                // alone; normalizing first matters because "$(STD_VALUE=name)" would not match the
                // literal "$(STD_VALUE)".
                index.put("warnExpr", normalizePlaceholders(expr));
                index.put("warnMessage", normalizePlaceholders(msg)
                        .replace("$(STD_VALUE)", stdValue)
                        .replace("$(MIN_VALUE)", minValue)
                        .replace("$(MAX_VALUE)", maxValue)
                        .replace("$(INDEX_VALUE)", "XX")
                        .replace("$(BLOCK_VALUE)", "XX"));
            }
        }
		// The list is stored unchanged under the single key indexContent, so callers get exactly
		// what findBySql returned.
		indexContent.put("indexContent", indexs);
		return indexContent;
	}
	
	
	/**
	 * 获取板块指标的详细信息
	 */
	@Override
	public List<Map> getBlockIndex(String blockCode, String reportType,List<String> indexCodes) {
		// Same columns as getIndexContent, but the date and block filters are part of the join
		// condition with d, so every index is listed, with null thresholds where no matching data
		// row exists.
		StringBuilder sb = new StringBuilder();
		sb.append("select t.index_code as \"indexCode\", t.index_label as \"indexLabel\" , t.index_expr_cn as \"indexExprCn\" , ");
		sb.append("t.warn_expr_cn as \"warnExprCn\", t.warn_msg_expr_cn as \"warnMsgExprCn\" , ");
		
		sb.append("d.threshold_value as \"stdValue\" ,");
		sb.append("d.threshold_max_value as \"maxValue\", d. threshold_min_value as \"minValue\" ");
		sb.append("from stk_custom_indexs t ");
		sb.append("LEFT OUTER JOIN stk_block_index_data d ON  t.index_code = d.index_code ");
		sb.append(" and d.report_mark_date=:reportMarkDate ");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportMarkDate", DateUtil.parseDate("4000-01-01", "yyyy-MM-dd"));
		if (!"ALL".equals(blockCode)) {
			// sbd is only joined below, so d's ON clause matches the block through a subquery
			// on stk_block_dict.
			sb.append(" and d.block_id in (select block_id from stk_block_dict where block_code = :blockCode) ");
			params.put("blockCode", blockCode);
		} else {
			sb.append(" and d.block_id = :blockId ");
			params.put("blockId", "_");
		}
		sb.append(" left join stk_block_dict sbd on sbd.block_id=d.block_id ");
		// "where 1=1" lets the optional index-code filter always begin with "and".
		sb.append(" where 1=1 ");
		// A null or empty indexCodes list adds no filter, so all indexes are returned.
		if (indexCodes != null && indexCodes.size() > 0) {
			sb.append(" and t.index_Code in(:indexCodes) ");
			params.put("indexCodes", indexCodes);
		}
		sb.append(" order by t.index_code ");
		List<Map> indexs = indexDataDao.findBySql(sb.toString(), params);
        if (indexs != null && indexs.size() > 0) {
            for (Map index : indexs) {
                String warnExprCn = index.get("warnExprCn") != null ? index.get("warnExprCn").toString() : "";
                String warnMsgExprCn = index.get("warnMsgExprCn") != null ? index.get("warnMsgExprCn").toString() : "";
                String stdValue = index.get("stdValue") != null ? index.get("stdValue").toString() : "";
                String minValue = index.get("minValue") != null ? index.get("minValue").toString() : "";
                String maxValue = index.get("maxValue") != null ? index.get("maxValue").toString() : "";
                // The warning expression is normalized, filled with thresholds and XX, then
                // normalized once more; the message below gets a single pass.
                index.put("warnExprCn", normalizePlaceholders(normalizePlaceholders(warnExprCn)
                        .replace("$(STD_VALUE)", stdValue)
                        .replace("$(MIN_VALUE)", minValue)
                        .replace("$(MAX_VALUE)", maxValue)
                        .replace("$(INDEX_VALUE)", "XX")
                        .replace("$(BLOCK_VALUE)", "XX")));
                index.put("warnMsgExprCn", normalizePlaceholders(warnMsgExprCn)
                        .replace("$(STD_VALUE)", stdValue)
                        .replace("$(MIN_VALUE)", minValue)
                        .replace("$(MAX_VALUE)", maxValue)
                        .replace("$(INDEX_VALUE)", "XX")
                        .replace("$(BLOCK_VALUE)", "XX"));
            }
        }
		return indexs;
	}

	/**
	 * 将$(KEY=NAME)形式的表达式转换为$(KEY)形式
	 */
	private String normalizePlaceholders(String exprCn) {
		// Null and empty input both give an empty string.
		if (StringUtils.isEmpty(exprCn)) {
			return "";
		}
		int start = exprCn.indexOf("$(");
		while (start != -1) {
			// A "$(" with no ")" after it gives end -1, which ends the scan.
			int end = exprCn.indexOf(")", start);
			if (end > start) {
				// Example: for "$(STD_VALUE=std)>0", start is 0, end is 15 and name is
				// "STD_VALUE=std"; after the rewrite to "$(STD_VALUE)>0", end becomes 15-3-1=11,
				// the new position of ')'.
				String name = exprCn.substring(start + 2, end);
				String[] array = StringUtils.split(name, '=');
				// A name without '=' is tried with ':' instead, and both separators give the same
				// result.
				if (array.length == 1) {
					array = StringUtils.split(name, ':');
				}
				// Only a name splitting into exactly two non-empty parts is rewritten; "$(KEY)",
				// "$()" or "$(A=B=C)" stay as they are and the scan moves past them.
				if (array.length == 2) {
					String srcKey = "$(" + name + ")";
					String tarKey = "$(" + array[0] + ")";
					// String.replace rewrites every identical token in the text at once, not only
					// the one found at start.
					exprCn = exprCn.replace(srcKey, tarKey);
					// the closing bracket moved left by the removed "=NAME" part
					end = end - array[1].length() - 1;
				}
			}
			// The next search starts from the adjusted closing bracket, so rewritten text is not
			// rescanned.
			start = end < 0 ? -1 : exprCn.indexOf("$(", end);
		}
		return exprCn;
	}

}
