package net.obsavex.cloud.word.util;

import org.apache.shiro.authc.AuthenticationException;

/**
 * The login captcha did not match the one kept in the session.
 */
public class IncorrectCaptchaException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	public IncorrectCaptchaException(String message) {
		super(message);
	}
}
