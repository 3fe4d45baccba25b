// Stand-in for the maker's org.xbrl.word.common.channel.InputChannel (library not served by any registry): where a
// protocol request came from and where its response goes.
package org.xbrl.word.common.channel;

import java.io.IOException;

import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.WordResponse;
import org.xbrl.word.common.WordServerBase;

public interface InputChannel {
	/** Delivers the response of a request taken in through this channel. */
	void send(WordResponse response) throws IOException;

	/** Hands the request to the server and answers the client. */
	void process(WordServerBase server, WordRequest request) throws IOException;

	/** Whether a response is still wanted. */
	boolean isAlive();
}
