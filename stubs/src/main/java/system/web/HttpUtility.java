// Stand-in for system.web.HttpUtility, a class of a library no registry serves; called members only.
// Conversions between file paths, file URIs and URI components.
package system.web;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class HttpUtility {

	private HttpUtility() {
	}

	private static boolean hasScheme(String s) {
		int colon = s.indexOf(':');
		// one letter before the colon is a Windows drive, not a scheme
		return colon > 1 && s.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.\\-]*");
	}

	/** A URI for a path (a file URI), or the text itself when it is a URI already; null for null. */
	public static String toUriString(String path) {
		if (path == null)
			return null;
		if (hasScheme(path))
			return path;
		return new File(path).getAbsoluteFile().toURI().toString();
	}

	/** The local path of a file URI (escapes decoded); other text is returned as it is; null for null. */
	public static String toLocalPath(String uri) {
		if (uri == null)
			return null;
		if (uri.regionMatches(true, 0, "file:", 0, 5)) {
			try {
				return new File(new URI(uri.replace(" ", "%20"))).getPath();
			} catch (Exception e) {
				String p = uri.substring(5);
				while (p.startsWith("//"))
					p = p.substring(1);
				return p;
			}
		}
		return uri;
	}

	/** Decodes %XX escapes (UTF-8); a '+' stays a '+'. */
	public static String decodeURIComponent(String s) {
		if (s == null)
			return null;
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** As JavaScript's encodeURIComponent: UTF-8 percent-escapes of all but A-Z a-z 0-9 - _ . ! ~ * ' ( ). */
	public static String encodeURIComponent(String s) {
		if (s == null)
			return null;
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
				.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
	}
}
