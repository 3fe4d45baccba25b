// Stand-in for the maker's org.xbrl.word.server.channel.WordHttpInputChannel (library not served by any registry): the
// HTTP channel of protocol requests. process() queues the request on the server, waits for the response up to the
// server's sync wait timeout and writes it as XML; after the timeout it answers WAITING (the result can be queried).
package org.xbrl.word.server.channel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.WordResponse;
import org.xbrl.word.common.WordServerBase;
import org.xbrl.word.common.channel.HttpInputChannel;
import org.xbrl.word.common.exception.ServerException;
import org.xbrl.word.common.protocol.ValidateRequest;
import org.xbrl.word.common.protocol.ValidateResponse;
import org.xbrl.word.common.protocol.ValidateResultType;

public class WordHttpInputChannel extends HttpInputChannel {
	private volatile WordResponse response;

	public WordHttpInputChannel(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	@Override
	public void send(WordResponse res) throws IOException {
		Object sync = getSyncObject();
		synchronized (sync) {
			this.response = res;
			sync.notifyAll();
		}
	}

	@Override
	public void process(WordServerBase server, WordRequest request) throws IOException {
		request.addInputChannel(this);
		try {
			server.enqueRequest(request);
		} catch (ServerException e) {
			setAlive(false);
			write(createResponse(request, ValidateResultType.APP_EXCEPTION, e.getMessage()));
			return;
		}
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(server.getSyncWaitProcessTimeout());
		Object sync = getSyncObject();
		synchronized (sync) {
			while (response == null) {
				long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
				if (left <= 0)
					break;
				try {
					sync.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			// A response arriving later is not written: the channel is no longer alive.
			setAlive(false);
		}
		WordResponse res = response;
		write(res != null ? res : createResponse(request, ValidateResultType.WAITING, "processing, query the result later"));
	}

	private static WordResponse createResponse(WordRequest request, ValidateResultType type, String message) {
		ValidateResponse res = new ValidateResponse();
		if (request instanceof ValidateRequest) {
			ValidateRequest vr = (ValidateRequest) request;
			res.setValidateID(vr.getValidateID());
			res.setBulletinID(vr.getBulletinID());
			res.setCompanyCode(vr.getCompanyCode());
		}
		res.setValidateResult(type);
		res.setSummaryMessage(message);
		return res;
	}

	private void write(WordResponse res) throws IOException {
		HttpServletResponse http = getResponse();
		byte[] body = res.toXml().getBytes(StandardCharsets.UTF_8);
		http.setContentType("text/xml;charset=UTF-8");
		http.setContentLength(body.length);
		OutputStream out = http.getOutputStream();
		out.write(body);
		out.flush();
	}
}
