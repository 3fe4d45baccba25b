/*
 * Result handle for a request. It holds a FutureStatus, can be cancelled, and lets Listeners learn
 * of completion or failure. success, timeOut and exception are the calls that report an outcome,
 * and fireEvent passes a Complete or Exception event with its data.
 */
package net.obsavex.http.client;

public interface Future {
	 
	
	public static interface Listener {
		/**
		 * 完成。
		 */
		void complete(Object response);

		/**
		 * 异常。
		 */
		void exception(Throwable ex);
	}
	
	public enum EventType {
		Complete, Exception;
	}
	
	public enum FutureStatus {
		Pendding, Running, Canceled, Error,Timeout,Success;
	} 

	FutureStatus getStatus();

	void setStatus(FutureStatus value);

	/**
	 * 取消执行,
	 */
	public void cancel();
	
	
	public void addListener(Future.Listener listener);
	
	
	/**
	 * 激发进度事件.
	 */
	public  void fireEvent(EventType event,Object data);
	/**
	 * success.
	 */
	void success(Object response);
	/**
	 * TimeOut.
	 */
	void timeOut();
	
	 void exception(Throwable e);
}
