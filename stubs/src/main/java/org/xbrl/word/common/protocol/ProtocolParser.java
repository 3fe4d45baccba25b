// Stand-in for the maker's org.xbrl.word.common.protocol.ProtocolParser (library not served by any registry): reads a
// protocol request (XML) and makes the request object its root element names.
package org.xbrl.word.common.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.nio.charset.Charset;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xbrl.word.common.WordRequest;

public class ProtocolParser {
	private ProtocolParser() {
	}

	/**
	 * Reads the whole stream and parses it by its root element: validateRequest, queryRequest, queryDataRequest or
	 * xbrl2DbRequest. Anything else, or XML that does not parse, throws ProtocolException.
	 */
	public static WordRequest parseRequest(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			buffer.write(buf, 0, n);
		byte[] bytes = buffer.toByteArray();

		String root;
		String encoding;
		try {
			XMLInputFactory f = XMLInputFactory.newFactory();
			f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader r = f.createXMLStreamReader(new ByteArrayInputStream(bytes));
			try {
				encoding = r.getCharacterEncodingScheme();
				r.nextTag();
				root = r.getLocalName();
			} finally {
				r.close();
			}
		} catch (XMLStreamException e) {
			throw new ProtocolException("invalid request: " + e.getMessage());
		}

		WordRequest request;
		if ("validateRequest".equals(root))
			request = new ValidateRequest();
		else if ("queryRequest".equals(root))
			request = new QueryRequest();
		else if ("queryDataRequest".equals(root))
			request = new QueryDataRequest();
		else if ("xbrl2DbRequest".equals(root))
			request = new Xbrl2DbRequest();
		else
			throw new ProtocolException("unknown request: <" + root + ">");

		Charset charset = Charset.forName(encoding == null ? "UTF-8" : encoding);
		try {
			request.loadXml(new String(bytes, charset));
		} catch (XMLStreamException e) {
			throw new ProtocolException("invalid request: " + e.getMessage());
		}
		return request;
	}
}
