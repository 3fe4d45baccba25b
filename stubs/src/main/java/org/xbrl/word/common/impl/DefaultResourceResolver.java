// Stand-in for the maker's org.xbrl.word.common.impl.DefaultResourceResolver (library not served by any registry):
// finds a resource on the classpath, else as a file.
package org.xbrl.word.common.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.xbrl.word.common.ResourceResolver;

public class DefaultResourceResolver implements ResourceResolver {
	@Override
	public InputStream resolveAsStream(String uri) {
		if (uri == null || uri.length() == 0)
			return null;
		String name = uri.startsWith("/") ? uri.substring(1) : uri;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = DefaultResourceResolver.class.getClassLoader();
		InputStream in = loader.getResourceAsStream(name);
		if (in != null)
			return in;
		File file = new File(uri);
		if (file.isFile()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				return null;
			}
		}
		return null;
	}
}
