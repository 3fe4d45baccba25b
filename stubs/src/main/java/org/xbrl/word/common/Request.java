// Stand-in for the maker's org.xbrl.word.common.Request (library not served by any registry): a request a processor
// handles. Requests that travel by handle (queued, answered later) can also take a handle, and have an error flag,
// the responses to give for an error or while waiting, and a JSON form; by default a request has none of them.
// (No getHandle() here: the project's query requests read their handle as String or as String[].)
package org.xbrl.word.common;

import java.io.IOException;

import org.xbrl.word.common.processor.ProcessType;

import com.fasterxml.jackson.databind.ObjectMapper;

public interface Request {
	ProcessType getProcessType();

	default void setHandle(String handle) {
	}

	default boolean isError() {
		return false;
	}

	/** The response telling the client about the error, or null when the request has none to give. */
	default Response createErrorResponse(Object error) {
		return null;
	}

	/** The response telling the client the request is still being processed, or null. */
	default Response createWaitingResponse(Object state) {
		return null;
	}

	/** The request as JSON (its bean properties). */
	default String toJson() throws IOException {
		return new ObjectMapper().writeValueAsString(this);
	}
}
