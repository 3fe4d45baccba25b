// Stand-in for net.obsavex.xbrl.db.storage.XdbConnection, a class of a library no registry serves; called members only.
// The connection settings the callers set; those they read back are kept (they open the java.sql connection
// themselves).
package net.obsavex.xbrl.db.storage;

public class XdbConnection {
	private String driverClass;
	private String url;
	private String userName;
	private String password;
	private String prodSchema;
	private boolean catalogUpperCase;

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setXdbSchema(String xdbSchema) {
	}

	public String getProdSchema() {
		return prodSchema;
	}

	public void setProdSchema(String prodSchema) {
		this.prodSchema = prodSchema;
	}

	public void setMySQLRowFormat(String mySQLRowFormat) {
	}

	public void setIdColumn(String idColumn) {
	}

	public void setSyncTables(boolean syncTables) {
	}

	public boolean isCatalogUpperCase() {
		return catalogUpperCase;
	}

	public void setCatalogUpperCase(boolean catalogUpperCase) {
		this.catalogUpperCase = catalogUpperCase;
	}

	public void setReportIdNecessary(boolean reportIdNecessary) {
	}

	public void setVarcharLengthInByte(boolean varcharLengthInByte) {
	}

	public void setVarcharAutoScale(Integer varcharAutoScale) {
	}

	public XdbSync createSync() {
		return new XdbSync(this);
	}

	public void setFastGetKey(boolean fastGetKey) {
	}

	public void setDataEncoder(IDataEncoder dataEncoder) {
	}
}
