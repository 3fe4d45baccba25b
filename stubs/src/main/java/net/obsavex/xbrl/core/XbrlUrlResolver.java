// Stand-in for net.obsavex.xbrl.core.XbrlUrlResolver, a class of a library no registry serves; called members only.
// Finds the content of a URL: mapped files first, then mapped zip archives (by URL prefix), then local files
// and, for http(s) URLs, the copy under the cache base.
package net.obsavex.xbrl.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.xbrl.word.report.XbrlStorage;
import org.xml.sax.InputSource;

import system.io.compression.ZipStream;
import system.web.HttpUtility;

public class XbrlUrlResolver {
	/**
	 * Where copies of http(s) resources are looked for when no cache base is set.
	 */
	private static final String DEFAULT_CACHE_BASE = new File(System.getProperty("java.io.tmpdir"), "xbrl-cache").getPath();

	private String cacheBase = DEFAULT_CACHE_BASE;
	private final Map<String, byte[]> fileMappings = new HashMap<String, byte[]>();
	private final Map<String, ZipStream> zipMappings = new LinkedHashMap<String, ZipStream>();

	public String getCacheBase() {
		return cacheBase;
	}

	public void setCacheBase(String cacheBase) {
		this.cacheBase = cacheBase;
	}

	/**
	 * URLs starting with prefix are entries of the zip (the rest of the URL is the entry name).
	 */
	public void addZipMapping(String prefix, ZipStream zip) {
		zipMappings.put(prefix, zip);
	}

	/**
	 * Not kept; entries of a report storage are not looked up here.
	 */
	public void addZipMapping(String prefix, XbrlStorage storage) {
	}

	/**
	 * The URL's content is the stream's (read now).
	 */
	public void addFileMapping(String url, InputStream content) throws IOException {
		fileMappings.put(url, IOUtils.toByteArray(content));
	}

	/**
	 * The local path of a URL: a file URI's path, or for http(s) the path under the default cache base (host,
	 * then the URL path); other text is returned as it is.
	 */
	public static String toLocalPath(String url) {
		return toLocalPath(url, DEFAULT_CACHE_BASE);
	}

	private static String toLocalPath(String url, String base) {
		if (url == null)
			return null;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			String rest = url.substring(url.indexOf("//") + 2);
			return new File(base, rest.replace('/', File.separatorChar)).getPath();
		}
		return HttpUtility.toLocalPath(url);
	}

	/**
	 * An input source for the URL with its content when it is found (see supportStream); else one with the
	 * system id only.
	 */
	public InputSource resolveEntity(String publicId, String systemId, String baseURI) {
		InputSource source = new InputSource(systemId);
		source.setPublicId(publicId);
		if (systemId != null)
			supportStream(source);
		return source;
	}

	/**
	 * Gives the source (with a system id) its content: from a mapped file, a mapped zip, or a local file (for
	 * http(s), the copy under the cache base). Left without content when none is found.
	 */
	protected void supportStream(InputSource source) {
		String systemId = source.getSystemId();
		byte[] mapped = fileMappings.get(systemId);
		if (mapped != null) {
			source.setByteStream(new ByteArrayInputStream(mapped));
			return;
		}
		for (Map.Entry<String, ZipStream> e : zipMappings.entrySet()) {
			if (systemId.startsWith(e.getKey())) {
				InputStream in = e.getValue().getEntry(systemId.substring(e.getKey().length()));
				if (in != null) {
					source.setByteStream(in);
					return;
				}
			}
		}
		File file = new File(toLocalPath(systemId, cacheBase));
		if (file.isFile()) {
			try {
				source.setByteStream(new FileInputStream(file));
			} catch (IOException e) {
				// left without content
			}
		}
	}
}
