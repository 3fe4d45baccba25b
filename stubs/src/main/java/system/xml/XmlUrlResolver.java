// Stand-in for system.xml.XmlUrlResolver, a class of a library no registry serves; called members only.
// Resolves relative URIs against a base URI.
package system.xml;

import java.net.URI;

public class XmlUrlResolver {

	/** relativeUri resolved against baseUri (relativeUri itself when baseUri is null or it is absolute). */
	public URI resolveUri(URI baseUri, String relativeUri) {
		URI rel = URI.create(relativeUri.replace('\\', '/').replace(" ", "%20"));
		if (baseUri == null || rel.isAbsolute())
			return rel;
		return baseUri.resolve(rel);
	}
}
