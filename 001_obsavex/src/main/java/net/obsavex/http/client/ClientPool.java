package net.obsavex.http.client;

/**
 * Pool of clients connected to one remote host and port. Clients come back through addClient and
 * leave through removeClient or clientExit.
 */
public interface ClientPool  extends Lifecycle{

	/**
	 * 获取用于同步的对象。
	 */
	public Object getSyncObject();

	/**
	 * 当前连接池是否处于池模式。
	 */
	boolean isPooling();

	/**
	 * 远程主机名。
	 */
	String getRemoteHost();

	/**
	 * 远程主机端口。
	 */
	int getRemotePort();

	/**
	 * 是否为安全连接。
	 */
	boolean isSecureRequest();
    /**
     * 连接数量。
     */
    int getSize();

	
	/**
	 * 发出请求,并返回请求响应结果.
	 */
    RequestFuture request(Request request);
	
	/**
	 * 将client返回到连接池
	 */
	void addClient(Client client);

	void removeClient(Client client);

	/**
	 * 发出请求,并返回请求响应结果.
	 * @param request 请求.
	 * @param timeOut 超时
	 */
	RequestFuture requestWithTimeOut(Request request, int timeOut);

	/**
	 * AbstractClient.stop() calls this.
	 */
	void clientExit(Client client);

	/**
	 * 安排延迟执行任务。
	 */
	void schedule(Runnable target, int timeOut);
}
