/*
 * Carries the success part of CmnServiceResponse: the user, a register number, a granting ticket
 * and a proxy-granting ticket. All four are strings, set and read through plain accessors.
 */
package net.obsavex.cloud.shiro.cascmn.protocol;

public class CmnAuthenticationSuccess {

	private String user;
	
	private String registerNo;
	
	private String grantingTicket;
	
	private String proxyGrantingTicket;
	
	public String getProxyGrantingTicket() {
		return proxyGrantingTicket;
	}

	public void setProxyGrantingTicket(String proxyGrantingTicket) {
		this.proxyGrantingTicket = proxyGrantingTicket;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getRegisterNo() {
		return registerNo;
	}

	public void setRegisterNo(String registerNo) {
		this.registerNo = registerNo;
	}

	public String getGrantingTicket() {
		return grantingTicket;
	}

	public void setGrantingTicket(String grantingTicket) {
		this.grantingTicket = grantingTicket;
	}

}
