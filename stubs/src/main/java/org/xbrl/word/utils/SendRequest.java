// Stand-in for the maker's org.xbrl.word.utils.SendRequest (library not served by any registry):
// a plain HTTP GET that answers the response body.
package org.xbrl.word.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SendRequest {
	private static final Logger logger = LoggerFactory.getLogger(SendRequest.class);

	private SendRequest() {
	}

	/** The body (UTF-8) of a GET of url; an empty string when the request fails. */
	public static String sendGet(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			try (InputStream in = connection.getInputStream()) {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			logger.error("GET " + url + " failed", e);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
