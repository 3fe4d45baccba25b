package net.obsavex.http.client;

/**
 * The answer to a Request: HTTP status code and body bytes.
 */
public class Response {

	private final int status;

	private final byte[] body;

	public Response(int status, byte[] body) {
		this.status = status;
		this.body = body != null ? body : new byte[0];
	}

	public int getStatus() {
		return status;
	}

	public byte[] getBody() {
		return body;
	}
}
