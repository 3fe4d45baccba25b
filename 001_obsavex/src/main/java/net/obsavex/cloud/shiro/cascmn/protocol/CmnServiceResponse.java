/*
 * Wraps one validation outcome as a success part and a failure part. Both start as null, and only
 * the parts that were set, by a caller or from parsed data, are non-null.
 */
package net.obsavex.cloud.shiro.cascmn.protocol;

public class CmnServiceResponse {
	
	private CmnAuthenticationSuccess authenticationSuccess;
	
	private CmnAuthenticationFailure authenticationFailure;

	public CmnAuthenticationSuccess getAuthenticationSuccess() {
		return authenticationSuccess;
	}

	public void setAuthenticationSuccess(
			CmnAuthenticationSuccess authenticationSuccess) {
		this.authenticationSuccess = authenticationSuccess;
	}

	public CmnAuthenticationFailure getAuthenticationFailure() {
		return authenticationFailure;
	}

	public void setAuthenticationFailure(
			CmnAuthenticationFailure authenticationFailure) {
		this.authenticationFailure = authenticationFailure;
	}

}
