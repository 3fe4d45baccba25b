/*
 * Shiro realm that checks logins against user records held in a Redis hash, and builds
 * authorization data from database roles and per-object grants. Login runs doGetAuthenticationInfo
 * in this order: an optional captcha check against the session, an account-exists check in Redis,
 * an optional mobile-code check, an organisation block list, and an account status check. It then
 * hands the stored password to Shiro for comparison. Authorization runs doGetAuthorizationInfo,
 * which turns role tokens into roles and turns permission tokens and object grants into string
 * permissions. clearAuthorization drops and rebuilds the cached authorization for one account, and
 * two empty protected hooks run at the end of each phase.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.base.SysPermission;
import net.obsavex.cloud.word.model.base.SysRole;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.base.SysUserInfo;
import net.obsavex.cloud.word.model.report.CrRoleObjectPermission;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.report.CrRoleObjectPermissionServiceI;
import net.obsavex.cloud.word.util.CaptchaUsernamePasswordMobileToken;
import net.obsavex.cloud.word.util.IncorrectAccessException;
import net.obsavex.cloud.word.util.IncorrectCaptchaException;
import net.obsavex.cloud.word.util.IncorrectMobileException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

/**
 * 系统安全认证实现类
 * 
 * 
 */
@Service
public class XbrlRealm extends AuthorizingRealm {

	/**
	 * 系统用户Service
	 * 
	 */
	@Autowired
	private SysUserServiceI sysUserService;

    @Autowired
    private CrRoleObjectPermissionServiceI crRoleObjectPermissionService;

	/**
	 * Used only to test whether a mobile-code key exists; the code values themselves are read
	 * through stringValueOps.
	 */
	@Autowired
	private RedisTemplate<String, String> stringRedisTemplate;

	public SysUserServiceI getSysUserService() {
		return sysUserService;
	}
	
	/**
	 * Hash view over the redisTemplate bean: the hash at REDIS_USER_PREFIX maps each login name to
	 * its SysUserInfo, and login accepts only names present there.
	 */
	@Resource(name = "redisTemplate")
    private HashOperations<String, String, SysUserInfo> userInfoHashOps;
	@Resource(name = "redisTemplate")
	private ValueOperations<String, String> stringValueOps;
	
	/**
	 * Captcha checking is skipped only when this property is exactly the lower-case string false;
	 * any other value, including False, keeps it on.
	 */
	@Value("${isCaptcha}")
    private String captchaEnabled;
	
	/**
	 * Read once when the realm is built, so configuration changes after startup do not reach
	 * login; null or empty means no organisation is blocked.
	 */
	private final String[] disabledOrgIds = SystemConfig.getInstance().getDisalbedOrgIDs();

	/**
	 * 权限检查
	 * 
	 */
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(
			PrincipalCollection principals) {
		// 获取当前登录的用户名,等价于(String)principals.fromRealm(this.getName()).iterator().next()
		String username = (String) super.getAvailablePrincipal(principals);
		SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();
		if (username != null) {
			// The name is lower-cased for this database lookup, while login checks the Redis hash
			// with the name as typed.
			SysUser user = sysUserService.getByUserName(username.toLowerCase());
			Set<SysRole> roles = user != null ? user.getSyroles() : null;
            if (roles != null && !roles.isEmpty()) {
                for (SysRole role : roles) {
                    // 添加角色
                    if (role.getToken() != null) {
                        // Role tokens are trimmed before use; a role without a token still
                        // contributes its permissions below.
                        authorizationInfo.addRole(role.getToken().trim());
                    }
                    Set<SysPermission> permissions = role.getSypermissions();
                    if (permissions != null && permissions.size() > 0) {
                        for (SysPermission p : permissions) {
                            // A permission counts only if it has a token and a non-blank URL; the
                            // URL text itself is never used, only how many |-separated parts it
                            // has.
                            if (p.getToken() != null && p.getUrl() != null && !StringUtils.isEmpty(p.getUrl().trim())) {
                                String[] arrs = p.getUrl().split("\\|");
                                for (int j = 0; j < arrs.length; j++) {
                                    // 添加权限
                                    String permission = p.getToken().trim();
                                    // The first part adds the full token and each later part adds
                                    // the token cut at its first ?, so token report:view?id=1 with
                                    // URL a|b yields report:view?id=1 and report:view; repeats
                                    // collapse because the permissions are kept in a set.
                                    authorizationInfo.addStringPermission(j == 0 ? permission : (permission.contains("?") ? permission.substring(0, permission.indexOf("?")) : permission));
                                }
                            }
                        }
                    }
                }
            }
			
			// Object grants are queried by user id even when no SysUser was found, in which case
			// an empty id is passed; each grant becomes permission:objectId, so permission edit on
			// object 42 gives edit:42.
			List<CrRoleObjectPermission> objectpermList = crRoleObjectPermissionService.getRoleObjectPermissionBy(user != null ? user.getId() : "");
			if (objectpermList != null) {
				for (CrRoleObjectPermission objectPerm : objectpermList) {
					authorizationInfo.addStringPermission(objectPerm.getPermission() + ":" + objectPerm.getObjectId());
				}	
			}
		}

		// 初始化SESSION
		doInitSessionAfterAuthorization();

		return authorizationInfo;
	}

	/**
	 * 登陆验证
	 * 
	 */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(
			AuthenticationToken authcToken) throws AuthenticationException {
		// The token is cast to UsernamePasswordToken; only the CaptchaUsernamePasswordMobileToken
		// subclass turns on the captcha and mobile-code checks.
		UsernamePasswordToken token = (UsernamePasswordToken)authcToken;
        CaptchaUsernamePasswordMobileToken larToken = null;
        if (authcToken instanceof CaptchaUsernamePasswordMobileToken) {
            larToken = (CaptchaUsernamePasswordMobileToken) authcToken;
            // 判断验证码是否正确
            String password = larToken.getCaptcha();
            // The typed captcha is compared case-insensitively with the KAPTCHA_SESSION_KEY
            // session attribute; a null captcha fails, and so does a missing session value.
            if (!StringUtils.equals(captchaEnabled, "false")) {
            	String sessionCode = (String) SecurityUtils.getSubject().getSession().getAttribute("KAPTCHA_SESSION_KEY");
            	if (password == null || !password.equalsIgnoreCase(sessionCode)) {
            		throw new IncorrectCaptchaException("验证码错误"); // 抛出验证码错误异常
            	}
            }
        }
		
		String username = token.getUsername();
		
		// 登录验证
		SimpleAuthenticationInfo info = null;
		// A blank username skips every check, returns null and does not run the session hook.
		if (username != null && !"".equals(username.trim())) {
            SysUserInfo sysUserInfo = null;
			// Existence is checked before the mobile code, so an unknown name fails with
			// UnknownAccountException even if its codes are also wrong.
			Boolean exists = this.userInfoHashOps.hasKey(RedisConstants.REDIS_USER_PREFIX, username);
			if (!exists) {
				throw new UnknownAccountException("未知账户");
			} else {
			    // 手机登录验证
                if (larToken != null) {
                    String mobileNo = larToken.getMobile();

                    // The code is checked when one was typed or one is stored for the user. Typed
                    // 123456 against stored 123456 passes. An empty entry with a stored code
                    // fails, and a typed code with nothing stored fails too. With neither present
                    // the check is skipped.
                    if (StringUtils.isNotEmpty(mobileNo) || stringRedisTemplate.hasKey(RedisConstants.REDIS_MOBILE_CODE_PREFIX + username)) {
                        String mobileNoRedis = stringValueOps.get(RedisConstants.REDIS_MOBILE_CODE_PREFIX + username);
                        if (!StringUtils.equals(mobileNo, mobileNoRedis)) {
                            throw new IncorrectMobileException("手机验证码错误");
                        }   
                    } 
                }
			    
				// If the hash field exists but holds null, info stays null and null is returned.
				sysUserInfo = userInfoHashOps.get(RedisConstants.REDIS_USER_PREFIX, username);
				if (sysUserInfo != null) {
                    // 增加系统配置-判断登录请求是否禁用
                    String orgId = sysUserInfo.getOrgId();
                    // Login is refused when the user's organisation id appears in the configured
                    // block list.
                    if (!StringUtils.isEmpty(orgId) && (disabledOrgIds != null && disabledOrgIds.length > 0 && ArrayUtils.contains(disabledOrgIds, orgId))) {
                        throw new IncorrectAccessException("当前访问被禁用，请使用其他网络");
                    }
                    
					String status = sysUserInfo.getStatus();
					// Only a null or empty status may log in: 9 is reported as locked, and any
					// other non-empty value as disabled.
					if(!StringUtils.isEmpty(status)){
						if("9".equals(status)){
							throw new LockedAccountException("账号已锁定，请联系支持人员");
						}else{
							throw new DisabledAccountException("未知账户, 请联系支持人员");
						}
					}
					// The stored password is returned as the credentials, and Shiro's configured
					// credentials matcher compares it with the submitted one.
					info = new SimpleAuthenticationInfo(sysUserInfo.getUserName(), sysUserInfo.getPwd(), getName());
				}
				
			}
			
			// 认证完成, 初始化SESSION
			initSessionAfterAuthentication(username);

		}
		return info;
	}
	
	/**
	 * Hook called with the username as typed whenever it is non-blank and no check threw, even if
	 * info is null; empty here.
	 */
	protected void initSessionAfterAuthentication(String accountId){
	    
	}
	
	/**
	 * Hook called at the end of every authorization lookup, including when no username is
	 * available; empty here.
	 */
	protected void doInitSessionAfterAuthorization(){
	    
	}
	
	/**
	 * Clearing first forces getAuthorizationInfo to run doGetAuthorizationInfo again, so role or
	 * permission changes for accountId take effect; with a cache configured the fresh result is
	 * stored again.
	 */
	public void clearAuthorization(String accountId){
		PrincipalCollection principals = new SimplePrincipalCollection();
		((SimplePrincipalCollection)principals).add(accountId, getName());
		clearCachedAuthorizationInfo(principals); //清空缓存
		getAuthorizationInfo(principals); //重新生成缓存
	}
	
	/**
	 * Exposes the protected getAuthorizationInfo, which reads the authorization cache before
	 * falling back to doGetAuthorizationInfo.
	 */
	public AuthorizationInfo getAuthor(PrincipalCollection principals) {
		return getAuthorizationInfo(principals);
	}
}
