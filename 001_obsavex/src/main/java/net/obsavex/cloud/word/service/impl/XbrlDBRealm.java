/*
 * A Shiro realm that logs users in from the user service and builds their roles and permissions.
 * doGetAuthenticationInfo can first check a captcha against the session value. It then looks up
 * the user by lowercased, trimmed name and hands back the stored name and password for Shiro's
 * credential matcher to compare. doGetAuthorizationInfo collects role tokens, each role's
 * permission tokens, and per-object permissions. clearAuthorization drops one user's cached
 * authorization and loads it again.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.List;
import java.util.Set;

import net.obsavex.cloud.word.model.base.SysPermission;
import net.obsavex.cloud.word.model.base.SysRole;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.CrRoleObjectPermission;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.report.CrRoleObjectPermissionServiceI;
import net.obsavex.cloud.word.util.CaptchaUsernamePasswordMobileToken;
import net.obsavex.cloud.word.util.IncorrectCaptchaException;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 自定义授权认证
 * 
 */
@Service
public class XbrlDBRealm extends AuthorizingRealm {
    
    /**
	 * 注入用户服务类
	 */
	@Autowired
	private SysUserServiceI sysUserService;
	
	@Autowired
	private CrRoleObjectPermissionServiceI crRoleObjectPermissionService;
	
	@Value("${isCaptcha}")
	private String captchaEnabled;

	/**
	 * 对当前用户权限信息描述
	 */
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		// The principal is the stored user name set in doGetAuthenticationInfo, so the cast to
		// String holds for principals from this realm.
		String userName = (String) super.getAvailablePrincipal(principals);
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();

		if (userName != null) {
			// 根据用户名称获取他的所有角色集合
			Set<SysRole> roles = sysUserService.getUserRoles(userName.toLowerCase());

			for (SysRole role : roles) {
				// Roles and permissions with a null token are skipped, and tokens are trimmed so
				// stray spaces do not break matching.
				if (role.getToken() != null) {
					info.addRole(role.getToken().trim());
				}

				Set<SysPermission> sypermissions = role.getSypermissions();
				//遍历他的所有权限
				if (sypermissions != null && sypermissions.size() > 0) {
					for (SysPermission sypermission : sypermissions) {
						if (sypermission.getToken() != null) {
							info.addStringPermission(sypermission.getToken().trim());
						}
					}
				}
			}

			/**
			 * 对象权限相关
			 */
			SysUser user = sysUserService.getByUserName(userName);
			// Unlike the role lookup, this uses the name as given, without lowercasing.
			if (user != null) {
				List<CrRoleObjectPermission> crRoleObjectPermissionBy = crRoleObjectPermissionService.getRoleObjectPermissionBy(user.getId());
				crRoleObjectPermissionBy.forEach(crRoleObjectPermission -> {
					// Builds a Shiro wildcard permission: permission "view" with object id 42
					// becomes "view:42".
					info.addStringPermission(crRoleObjectPermission.getPermission() + ":" + crRoleObjectPermission.getObjectId());
				});
			}
		}

		// Without a principal an empty info is returned, granting nothing.
		return info;

	}

	/**
	 * 用户身份标识给定的凭证
	 */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) throws AuthenticationException {
		// The realm expects a UsernamePasswordToken; the captcha token is a subclass handled just
		// below.
		UsernamePasswordToken token = (UsernamePasswordToken) authcToken;
		SimpleAuthenticationInfo authcInfo = null;
		/**
		 * 校验验证码
		 */
		if (authcToken instanceof CaptchaUsernamePasswordMobileToken) {
			String captcha = ((CaptchaUsernamePasswordMobileToken)authcToken).getCaptcha();
			// The captcha is checked only while the isCaptcha setting is "true".
			if (StringUtils.equals(captchaEnabled,"true")){
				String sessionCode = (String) SecurityUtils.getSubject().getSession().getAttribute("KAPTCHA_SESSION_KEY");
				// A missing session code makes equalsIgnoreCase return false, so the login fails
				// with a captcha error.
				if (captcha == null || !captcha.equalsIgnoreCase(sessionCode)) {
					throw new IncorrectCaptchaException("验证码错误");
				}
			}
		}
		/**
		 * 校验用户名密码
		 */
		String userName = token.getUsername();

		if (userName != null && !"".equals(userName.trim())) {

			//从数据库获取对应用户名密码的用户
			SysUser user = sysUserService.getByUserName(userName.toLowerCase().trim());
			if (user != null) {
				// The principal is the name as stored, not as typed, and the password check is
				// left to Shiro's matcher.
				authcInfo = new SimpleAuthenticationInfo(user.getUserName(), user.getPwd(), getName());
			}
		}
		// Null for a blank or unknown name, which Shiro treats as a failed login.
		return authcInfo;
	}

	/**
	 * 更新用户授权信息缓存.
	 */
	public void clearAuthorization(String userName) {
		SimplePrincipalCollection principalCollection = new SimplePrincipalCollection();
		principalCollection.add(userName, getName());
		clearCachedAuthorizationInfo(principalCollection);
		// Reloading right after clearing fills the cache again with current roles and permissions.
		getAuthorizationInfo(principalCollection);
	}
}
