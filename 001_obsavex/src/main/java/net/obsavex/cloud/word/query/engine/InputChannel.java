/*
 * Query source: process submits a request to the server, send delivers its response, isAlive says
 * whether delivery is still wanted.
 */
package net.obsavex.cloud.word.query.engine;

import java.io.IOException;

import net.obsavex.cloud.word.query.QueryRequest;
import net.obsavex.cloud.word.query.QueryResponse;

public interface InputChannel {
	public void send(QueryResponse result) throws IOException;

	public void process(XdbQueryServer server, QueryRequest req)
			throws IOException;

	public boolean isAlive();
}
