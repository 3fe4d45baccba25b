package net.obsavex.cloud.word.util;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * Login token that carries, besides user name and password, the captcha typed by the user and the
 * mobile verification code.
 */
public class CaptchaUsernamePasswordMobileToken extends UsernamePasswordToken {

	private static final long serialVersionUID = 1L;

	private final String captcha;

	private final String mobile;

	/**
	 * captcha and mobile are stored as given, null included; nothing in this token checks them.
	 */
	public CaptchaUsernamePasswordMobileToken(String username, String password, boolean rememberMe, String host,
			String captcha, String mobile) {
		super(username, password, rememberMe, host);
		this.captcha = captcha;
		this.mobile = mobile;
	}

	public String getCaptcha() {
		return captcha;
	}

	public String getMobile() {
		return mobile;
	}
}
