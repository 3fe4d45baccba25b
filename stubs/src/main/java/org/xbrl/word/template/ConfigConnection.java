// Stand-in for org.xbrl.word.template.ConfigConnection, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** Database connection settings named in a template configuration. */
public class ConfigConnection {
	public void setDriverClassName(String driverClassName) {
	}

	public void setDBUrl(String dbUrl) {
	}

	public void setUserName(String userName) {
	}

	public void setPassWord(String passWord) {
	}
}
