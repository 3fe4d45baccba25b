/*
 * Builds a list of product codes from database records and indexes them by internal code and by
 * registration code. Column roles come from the first record's dynamic class. The first column is
 * the internal code, the second is the registration code, and a column named prod_code is the
 * external code; a missing role falls back to the previous column. getProdList makes the same
 * column choice but collects only external codes.
 */
package net.obsavex.cloud.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.lang3.StringUtils;

public class ProdCollection extends ArrayList<ProdCode> {
	private static final long serialVersionUID = 1L;
	private Map<String, ProdCode> innerCodes;
	private Map<String, ProdCode> regCodes;

	/**
	 * Leaves both indexes null, so every lookup returns null.
	 */
	public ProdCollection() {

	}

	/**
	 * 按注册代码查找产品
	 * 
	 * @param regCode
	 * @return
	 */
	public ProdCode findByRegCode(String regCode) {
		if (regCode == null || regCodes == null) {
			return null;
		}
		return regCodes.get(regCode);
	}

	/**
	 * 按内部代码查找产品
	 * 
	 * @param innerCode
	 * @return
	 */
	public ProdCode findByInnerCode(String innerCode) {
		if (innerCode == null || innerCodes == null) {
			return null;
		}
		return innerCodes.get(innerCode);
	}

	/** 初始化 */
	public ProdCollection(List<DynaBean> prodList) {
		if (prodList == null || prodList.size() == 0) {
			return;
		}
		innerCodes = new HashMap<String, ProdCode>(prodList.size());// 内部证券代码映射
		regCodes = new HashMap<String, ProdCode>(prodList.size());// 注册代码映射
		// Example: columns (stock_code, reg_code, prod_code) give the three roles directly. A
		// single column (code) makes all three codes equal. Two columns (a, b) use b for both the
		// registration code and the external code.
		DynaClass pd = prodList.get(0).getDynaClass();
		String prodKey1 = pd.getDynaProperties()[0].getName();
		String prodKey2 = prodKey1;
		if (pd.getDynaProperties().length > 1) {
			prodKey2 = pd.getDynaProperties()[1].getName();
		}
		String prodKey3 = prodKey2;
		if (pd.getDynaProperties().length > 2) {
			DynaProperty dp = pd.getDynaProperty("prod_code");
			if (dp != null) {
				prodKey3 = dp.getName();
			}
		}
		boolean dif1 = !StringUtils.equals(prodKey1, prodKey2);
		boolean dif2 = !StringUtils.equals(prodKey1, prodKey3);
		for (DynaBean pb : prodList) {
			Object o = pb.get(prodKey1);
			// Records with no internal code are skipped. A null registration or external value
			// falls back to the internal code.
			if (o == null) {
				continue;
			}
			String inv = o.toString();
			String reg = inv;
			if (dif1) {
				Object r = pb.get(prodKey2);
				if (r != null) {
					reg = r.toString();
				}
			}
			String prc = inv;
			if (dif2) {
				Object pp = pb.get(prodKey3);
				if (pp != null) {
					prc = pp.toString();
				}
			}
			ProdCode pd2 = new ProdCode(inv, prc, reg, pb);
			this.add(pd2);
			// A repeated code replaces the earlier index entry, while the list keeps every record.
			innerCodes.put(inv, pd2);
			regCodes.put(reg, pd2);
		}
	}

	/**
	 * 从数据库记录获取上报使用的有效证券集合.
	 * 
	 * @param prodList
	 * @return
	 */
	public static Set<String> getProdList(List<DynaBean> prodList) {
		Set<String> set = new HashSet<>();
		if (prodList == null || prodList.size() == 0) {
			return set;
		}
		DynaClass pd = prodList.get(0).getDynaClass();
		String prodKey1 = pd.getDynaProperties()[0].getName();
		String prodKey2 = prodKey1;
		if (pd.getDynaProperties().length > 1) {
			prodKey2 = pd.getDynaProperties()[1].getName();
		}
		String prodKey3 = prodKey2;
		if (pd.getDynaProperties().length > 2) {
			DynaProperty dp = pd.getDynaProperty("prod_code");
			if (dp != null) {
				prodKey3 = dp.getName();
			}
		}
		// Only external codes are collected, and duplicates collapse in the set.
		boolean dif2 = !StringUtils.equals(prodKey1, prodKey3);
		for (DynaBean pb : prodList) {
			Object o = pb.get(prodKey1);
			if (o == null) {
				continue;
			}
			String inv = o.toString();
			String prc = inv;
			if (dif2) {
				Object pp = pb.get(prodKey3);
				if (pp != null) {
					prc = pp.toString();
				}
			}
			set.add(prc);
		}

		return set;
	}
}
