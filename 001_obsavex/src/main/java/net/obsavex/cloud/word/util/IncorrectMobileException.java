package net.obsavex.cloud.word.util;

import org.apache.shiro.authc.AuthenticationException;

/**
 * The mobile verification code did not match the one sent to the user.
 */
public class IncorrectMobileException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	public IncorrectMobileException(String message) {
		super(message);
	}
}
