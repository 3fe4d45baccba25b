/*
 * Normalizes header labels to shared canonical strings held in the NameTable base. normalizeLabel
 * applies, in order, caller overrides or a fixed synonym table, removal of a leading numbering
 * prefix, and removal of every strip token. The constructor registers the synonym sources and the
 * default tokens.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import system.xml.NameTable;

class LabelNameTable extends NameTable {
	
	private Map<String, String> overrides;
	
	private final List<String> stripTokens = new ArrayList<String>(20);

	/**
	 * The identity comparisons in normalizeLabel only match when add returns the same objects as
	 * these registered literals.
	 */
	public LabelNameTable() {			
		add("年初余额");
		add("期初余额");
		add("本期");
		add("本期金额");
		add("上期金额");
		add("上年同期金额");
		add("上期");
		add("实收资本（或股本）");
		add("股本");
		add("一、上年期末余额");
		add("一、上年年末余额");
		add("二、本年期初余额");
		add("二、本年年初余额");
		add("本期发生额");
		add("上期发生额");
		
		String[] items = new String[] { "(元)", "（元）", "(元/股)", "-", "－",";","；","." ,"。",":","：" };
		for(String item : items){
			stripTokens.add(item);
		}		
	}
	
	public void addStripToken(String token){
		// Null, empty and already listed tokens are ignored; new tokens are removed after the
		// defaults.
		if(!StringUtils.isEmpty(token)){
			if(!stripTokens.contains(token)){
				stripTokens.add(token.intern());
			}
		}
	}

	public Map<String, String> getOverrides() {				
		return overrides;
	}
	
	public void setOverrides(Map<String, String> overrides){
		this.overrides = overrides;	
	}
	
	public String normalizeLabel(String label) {				
		label = add(label);
		
		String ret = null;
		// An override hit skips the built-in synonyms, but prefix and token stripping still apply.
		if(overrides != null){
			ret = overrides.get(label);
		}
		
		if(ret != null) {
			label = add(ret);
		}
		else {
			// 本期金额 -> 本期. 上年同期金额 -> 上期, 一、上年期末余额 -> 上年末, 二、本年期初余额 -> 二、本年年初余额。
			if ("本期金额" == label)
				label = "本期";
			else if ("年初余额" == label)
				label = "期初余额";
			else if ("上年同期金额" == label)
				label = "上期";
			else if ("上期金额" == label)
				label = "上期";
			else if ("本期发生额" == label)
				label = "本期";
			else if ("上期发生额" == label)
				label = "上期";
			else if ("实收资本（或股本）" == label)
				label = "股本";
			else if ("一、上年期末余额" == label)
				label = "上年末";
			else if ("一、上年年末余额" == label)
				label = "上年末";
			else if ("二、本年期初余额" == label)
				label = "二、本年年初余额";
		}		
		
		// 去除序号前缀，如 一、 1. (一) (1)
		if (label.length() > 3) {
			// For example, "一、营业收入" loses two characters, "(一)营业收入" three and "(12)营业收入" four. The
			// synonym "二、本年年初余额" ends as "本年年初余额".
			char c = label.charAt(1);
			if (c == '、' || c == '．' || c == '.' || c == ')' || c == '）') {
				label = add(label.substring(2));
			} else {
				char c0 = label.charAt(0), c2 = label.charAt(2);
				if (c0 == '（' || c0 == '(') {
					if (c2 == ')' || c2 == '）') {
						label = add(label.substring(3));
					} else if (label.length() > 4) {
						char c3 = label.charAt(3);
						if (c3 == ')' || c3 == '）') {
							label = add(label.substring(4));
						}
					}
				}
			}
		}

		// 去除标签内的杂质
		int n = 0,iMax = stripTokens.size();
		for (; n < iMax; n++) {
			String token = stripTokens.get(n);
			String a = StringUtils.remove(label, token);
			// StringUtils.remove returns the input itself when the token is absent, so a label is
			// re-registered only after a real removal, e.g. "营业收入（元）" to "营业收入".
			if (label != a) {
				// 这里有可能会产生语义错误。
				label = add(a);
			}
		}
		
		return label;
	}
}
