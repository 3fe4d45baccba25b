/*
 * Holds three boolean outcomes of an authorization check: whether it was authorized, whether the
 * stock exists and whether the company exists.
 */
package net.obsavex.cloud.word.service.report;

public class TrusteeAuthorizeResult {
	
	/**
	 * All three start false, so a result with nothing set reads as unauthorized, with neither
	 * stock nor company found.
	 */
	private boolean authorized = false;
	private boolean stockExists = false;
	private boolean companyExists = false;
	
	public boolean isAuthorized() {
		return authorized;
	}
	public void setAuthorized(boolean isAuthorized) {
		this.authorized = isAuthorized;
	}
	public boolean isStockExists() {
		return stockExists;
	}
	public void setStockExists(boolean stockExists) {
		this.stockExists = stockExists;
	}
	public boolean isCompanyExists() {
		return companyExists;
	}
	public void setCompanyExists(boolean companyExists) {
		this.companyExists = companyExists;
	}

}
