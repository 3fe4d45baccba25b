/*
 * Contract for one pooled client: it sends a Request, can be cancelled, and reports a ClientStatus
 * that moves among Startting, Ready, Working and Stopped.
 */
package net.obsavex.http.client;

public interface Client  extends Lifecycle {
	long getId();
	
	ClientPool getClientPool();

	/**
	 * 远程主机名。
	 */
	String getRemoteHost();
	
	void  request(Request request);

	void cancel();
	
	void setRequest(Request request);
	
	Request getRequest();

	ClientStatus getStatus();

	void setStatus(ClientStatus status);

	void ready();

	public enum ClientStatus {
		Startting,
		Ready,
		Working, 
		Stopped
		 ;
	}
	
}
