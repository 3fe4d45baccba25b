/*
 * Wraps an HTTP session for permission checks; havePermission answers false for every resource
 * URL.
 */
package net.obsavex.cloud.word.util;

import javax.servlet.http.HttpSession;

/**
 * Session相关的工具
 * 
 * 
 */
public class SecurityUtil {
	private HttpSession session;

	public SecurityUtil(HttpSession session) {
		this.session = session;
	}

	public boolean havePermission(String resUrl) {
		return false;
	}
}
