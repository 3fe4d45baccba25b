package net.obsavex.cloud.api;

/**
 * System User Interface
 */
public interface SystemUser {
	//用户编号
	String getId();

	//用户编号(字符串形式)
	String getIdStr();

	String getOrgId();
	
	//用户名
	String getUserName();
	
	//用户昵称
	String getNickName();
		
	//邮箱
	String getEmail();
	
	//电话号码 - 手机号码
	String getTelePhone();

	/**
	 * Returns a plain serializable user object. DefaultUser returns itself.
	 */
	SystemUser createPOJO();

}
