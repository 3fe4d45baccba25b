package net.obsavex.cloud.word.template;

import java.io.InputStream;

import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;

import system.io.compression.ZipStream;

/**
 * Serves XML sources from a zip archive and falls back to the inherited resolution when no entry
 * matches.
 */
public class ZipResolver extends XbrlUrlResolver {

	private ZipStream zipStream;

	public ZipResolver(ZipStream zipStream) {
		this.zipStream = zipStream;
	}

	@Override
	protected void supportStream(InputSource source) {
		// A source that already has a byte stream is left as is.
		if (source.getByteStream() != null) {
			return;
		}
		String systemId = StringUtils.replace(source.getSystemId(), "://", "/");
		try {
			InputStream zipIs = zipStream.getEntry(systemId);
			if (zipIs != null) {
				source.setByteStream(zipIs);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.supportStream(source);
	}

}
