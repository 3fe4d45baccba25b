/*
 * Holds one product record with its internal, external and registration codes, and delegates
 * property reads to the wrapped dynamic bean.
 */
package net.obsavex.cloud.html;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;

public class ProdCode {
	private final String stockCode;// 内部证券代码
	private final String prodCode;// 外部证券代码
	private final String regCode;// 注册代码
	private DynaBean prod;

	public ProdCode(String stockCode, String prodCode, String regCode, DynaBean prod) {
		this.prod = prod;
		this.stockCode = stockCode;
		this.prodCode = prodCode;
		this.regCode = regCode;
	}

	public String getStockCode() {
		return stockCode;
	}

	public String getProdCode() {
		return prodCode;
	}

	/**
	 * Reads any column of the underlying record by name, not just the three codes.
	 */
	public Object get(String name) {
		return prod.get(name);
	}

	public DynaClass getDynaClass() {
		return prod.getDynaClass();
	}

	public String getRegCode() {
		return regCode;
	}

	public DynaBean getProd() {
		return prod;
	}
}
