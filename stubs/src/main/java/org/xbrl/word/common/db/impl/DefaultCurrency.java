// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultCurrency (library not served by any registry): the row of
// a currency; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

import org.xbrl.word.common.db.IRow;

public class DefaultCurrency implements IRow {
	private String currencyCode;
	private String beginDate;
	private String endDate;
	private String currencyZh;

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getCurrencyZh() {
		return currencyZh;
	}

	public void setCurrencyZh(String currencyZh) {
		this.currencyZh = currencyZh;
	}
}
