package net.obsavex.cloud.word.util;

import org.apache.shiro.authc.AuthenticationException;

/**
 * Login is disabled for the user's organisation.
 */
public class IncorrectAccessException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	public IncorrectAccessException(String message) {
		super(message);
	}
}
