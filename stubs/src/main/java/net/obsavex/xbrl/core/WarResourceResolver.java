// Stand-in for net.obsavex.xbrl.core.WarResourceResolver, an interface of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import java.io.InputStream;

/**
 * Finds resources of the web application by URI.
 */
public interface WarResourceResolver {
	InputStream resolveAsStream(String uri);
}
