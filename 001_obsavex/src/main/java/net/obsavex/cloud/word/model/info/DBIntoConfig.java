/*
 * Loads database connection and SQL-dialect settings from SystemConfig into a single instance that
 * is created on first use. getInstance builds it, the private constructor runs init, and init
 * reads every key and fills gaps with fallbacks. The schema falls back to the user name, VARCHAR
 * length counting is chosen from the driver name when not configured, and the MySQL row format
 * defaults to dynamic. Setters change only this in-memory instance.
 */
package net.obsavex.cloud.word.model.info;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.util.ConfigUtil;

import org.apache.commons.lang3.StringUtils;

public class DBIntoConfig {
	/**
	 * Null until the first getInstance call; after that, every caller shares it.
	 */
	private static DBIntoConfig instance;
	/** 数据库驱动**/
	private String driverClass;
	/** 数据库URL**/
	private String url;
	/** 数据库用户名**/
	private String userName;
	/** 数据库密码**/
	private String password;
	/** 模式**/
	private String xdbSchema;
	
	private String prodSchema;
	
	private boolean traceWordCC;
	
	/** 是否转换目录表名及字段为大写**/
	private boolean catalogUpperCase;
	
	/** VARCHAR 字符个数限制是否为字节个数**/
	private boolean varcharLengthInByte;
	
	/**
	 * MySQL 行格式 REDUNDANT/COMPACT/DYNAMIC/COMPRESSED，默认 DYNAMIC.
	 */
	private String mySQLRowFormat;
	
	
	public boolean isCatalogUpperCase() {
		return catalogUpperCase;
	}

	public void setCatalogUpperCase(boolean catalogUpperCase) {
		this.catalogUpperCase = catalogUpperCase;
	}

	private DBIntoConfig() {
		this.init();
	}

	/**
	 * Because this method is public, a later call re-reads all keys into the same instance and
	 * overwrites any values set through setters.
	 */
	public void init() {
		SystemConfig config = SystemConfig.getInstance();
		driverClass = config.getString("xdb.driverClass");
		url = config.getString("xdb.url");

		userName = config.getString("xdb.userName");
		password = config.getString("xdb.password");
		xdbSchema = config.getString("xdb.schema");
		// An empty or missing xdb.schema uses the user name as the schema.
		if (StringUtils.isEmpty(xdbSchema)) {
			xdbSchema = this.userName;
		}
		
		traceWordCC = config.getBoolean("xdb.trace.wordcc", false);
		
		prodSchema = config.getString("xdb.schema.prod");

		catalogUpperCase = config.getBoolean("xdb.catalog.upper.case", false);
		
		// Example: a driver name containing postgresql becomes POSTGRESQL after upper-casing,
		// matches POSTGRE and counts characters, while a driver matching none of the three names
		// counts bytes.
		if (StringUtils.isEmpty(config.getString("xdb.varchar.length.bytes"))) {
			// 未配置时按驱动判断：PostgreSQL 与 MySQL 按字符计数，其余按字节计数。
			String drv = driverClass.toUpperCase();
			if (drv.contains("ORACLE"))
				varcharLengthInByte = true;
			else if (drv.contains("POSTGRE"))
				varcharLengthInByte = false;
			else if (drv.contains("MYSQL"))
				varcharLengthInByte = false;
			else
				varcharLengthInByte = true;
		}
		else {
			// When the key is set, its value is read through ConfigUtil with a default of false,
			// rather than through the SystemConfig instance used above.
			varcharLengthInByte = ConfigUtil.getBoolean("xdb.varchar.length.bytes", false);
		}

		// The lower-case default "dynamic" is returned as is by getMySQLRowFormat.
		mySQLRowFormat = config.getString("xdb.mysql.row.format", "dynamic");
	}

	public boolean isVarcharLengthInByte() {
		return varcharLengthInByte;
	}

	public void setVarcharLengthInByte(boolean varcharLengthInByte) {
		this.varcharLengthInByte = varcharLengthInByte;
	}

	/**
	 * Double-checked locking: once the instance exists, the outer null test skips the lock, and
	 * the inner test stops two threads that both saw null from building two instances.
	 */
	public static DBIntoConfig getInstance() {
		if (instance == null) {
			synchronized (DBIntoConfig.class) {
				if (instance == null)
					instance = new DBIntoConfig();
			}
		}
		return instance;
	}
	/** 获得驱动信息**/
	public String getDriverClass() {
		return driverClass;
	}
	/** 设置驱动信息**/
	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}
	/** 获得数据库Url信息**/
	public String getUrl() {
		return url;
	}
	/** 设置数据库Url信息**/
	public void setUrl(String url) {
		this.url = url;
	}
	/** 获得用户名**/
	public String getUserName() {
		return userName;
	}
	/** 设置数据库用户名**/
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/** 获得数据库密码**/
	public String getPassword() {
		return password;
	}
	/** 设置数据库密码**/
	public void setPassword(String password) {
		this.password = password;
	}
	/** 获得模式名**/
	public String getXdbSchema() {
		return xdbSchema;
	}

	public boolean isTraceWordCC() {
		return traceWordCC;
	}

	public void setTraceWordCC(boolean traceWordCC) {
		this.traceWordCC = traceWordCC;
	}

	/** 设置模式名**/
	public void setXdbSchema(String xdbSchema) {
		this.xdbSchema = xdbSchema;
	}

	/** 获取 prod 库的模式名 */
	public String getProdSchema() {
		return prodSchema;
	}

	/** 设置 prod 库的模式名 */
	public void setProdSchema(String prodSchema) {
		this.prodSchema = prodSchema;
	}

	public String getMySQLRowFormat() {
		return mySQLRowFormat;
	}
}
