// Stand-in for org.xbrl.word.template.ConfigConnection, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** Database connection settings named in a template configuration. */
public class ConfigConnection {
	private String driverClassName;
	private String dbUrl;
	private String userName;
	private String passWord;

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public void setDBUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
}
