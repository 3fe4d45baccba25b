package net.obsavex.http.client;

/**
 * The answer to a Request: its body bytes.
 */
public class Response {

	private final byte[] body;

	public Response(byte[] body) {
		// A null body becomes an empty array, so getBody never returns null.
		this.body = body != null ? body : new byte[0];
	}

	public byte[] getBody() {
		return body;
	}
}
