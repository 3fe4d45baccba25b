package net.obsavex.http.client;

/**
 * Something that is started before use and stopped when done (pools and their clients).
 */
public interface Lifecycle {

	void start();

	/**
	 * Ends use; NettyClientPool also fails its queued requests here.
	 */
	void stop();
}
