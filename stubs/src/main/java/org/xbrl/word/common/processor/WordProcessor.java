// Stand-in for the maker's org.xbrl.word.common.processor.WordProcessor (library not served by any registry): a
// processor of protocol requests, created and run by the server's request workers.
package org.xbrl.word.common.processor;

import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.WordResponse;

public interface WordProcessor {
	WordResponse process(WordRequest request);

	Response process(Request request);

	void setServerContext(ServerContext serverContext);

	ServerContext getServerContext();
}
