// Stand-in for the maker's org.xbrl.word.common.ResourceResolver (library not served by any registry): finds a
// resource by name and opens it.
package org.xbrl.word.common;

import java.io.InputStream;

public interface ResourceResolver {
	/** The resource as a stream, or null when it is not found. */
	InputStream resolveAsStream(String uri);
}
