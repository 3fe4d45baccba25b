/*
 * Holds a plain user record and resolves the current operator from the Shiro subject bound to the
 * running thread. Both findOpUser variants first check ThreadContext, so threads with no bound
 * subject are skipped. They then read the SystemUser stored under the session attribute "SysUser",
 * but only for an authenticated subject. Any Throwable is swallowed, leaving the caller's data as
 * it was.
 */
package net.obsavex.cloud.api;

import java.io.Serializable;

import javax.persistence.Transient;

import net.obsavex.cloud.word.service.report.QViewParams;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

//默认“用户”类。

public class DefaultUser implements Serializable, SystemUser {
	private static final long serialVersionUID = 1L;

	//用户编号
	private String id;
	private String orgId;
	//用户名
	private String userName;
	//用户昵称
	private String nickName;
	//邮箱
	private String email;
	//手机号码
	private String telePhone;
	
	@Override
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getTelePhone() {
		return telePhone;
	}

	public void setTelePhone(String telePhone) {
		this.telePhone = telePhone;
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Transient
	@Override
	public String getIdStr() {
		return id;
	}
	
	@Override
	public String getOrgId() {
		return orgId;
	}
	
	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getNickName() {
		return nickName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * Returns this same instance rather than building a new object.
	 */
	@Override
	public SystemUser createPOJO() {
		return this;
	}
	
	/**
	 * Fills params only when it is non-null and its user name is empty; the value written as user
	 * name is the session user's nick name.
	 */
	public static void findOpUser(QViewParams params) {
		if (params == null || !StringUtils.isEmpty(params.getUserName())) {
			return;
		}
		try {
			//判断是否系统内部线程内获的到Subject对象
			if (ThreadContext.getSubject() == null) {
				return;
			}
			Subject subject = SecurityUtils.getSubject();
			//判断用户是否已经成功登录
			if (subject.isAuthenticated()) {
				Object object = subject.getSession().getAttribute("SysUser");
				SystemUser sysUser = object instanceof SystemUser ? (SystemUser) object
						: null;
				if (sysUser != null) {
					params.setUserId(sysUser.getId());
					params.setUserName(sysUser.getNickName());
				}
			}
		} catch (Throwable e) {
			return;
		}
	}
	
	/**
	 * Always returns a new DefaultUser whose fields stay null when no authenticated session user
	 * is found; userName receives the session user's nick name and nickName stays unset.
	 */
	public static SystemUser findOpUser() {
		DefaultUser sysUser = new DefaultUser();
		try {
			//判断是否系统内部线程内获的到Subject对象
			if (ThreadContext.getSubject() == null) {
				return sysUser;
			}
			Subject subject = SecurityUtils.getSubject();
			//判断用户是否已经成功登录
			if (subject.isAuthenticated()) {
				Object object = subject.getSession().getAttribute("SysUser");
				SystemUser user = object instanceof SystemUser ? (SystemUser) object : null;
				if (user != null) {
					sysUser.setId(user.getId());
					sysUser.setUserName(user.getNickName());
					sysUser.setOrgId(user.getOrgId());
				}
			}
		} catch (Throwable e) {
		}
		return sysUser;
	}
}
