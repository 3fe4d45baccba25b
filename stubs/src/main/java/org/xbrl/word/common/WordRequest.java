// Stand-in for the maker's org.xbrl.word.common.WordRequest (library not served by any registry): a protocol request
// (XML), with its trace and the input channels waiting for its response.
package org.xbrl.word.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xbrl.word.common.channel.InputChannel;
import org.xbrl.word.common.db.TraceInfo;
import org.xbrl.word.common.db.TraceMemo;
import org.xbrl.word.common.io.StorageGate;

public abstract class WordRequest extends XmlMessage implements Request, TraceInfo {
	private String requestId;
	private final TraceMemo traceMemo = new TraceMemo();
	private final List<InputChannel> inputChannels = new CopyOnWriteArrayList<InputChannel>();
	private int saveTimes;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public TraceMemo getTraceMemo() {
		return traceMemo;
	}

	@Override
	public int getSaveTimes() {
		return saveTimes;
	}

	public void addInputChannel(InputChannel channel) {
		if (channel != null && !inputChannels.contains(channel))
			inputChannels.add(channel);
	}

	public List<InputChannel> getInputChannels() {
		return inputChannels;
	}

	@Override
	void writeRootAttributes(XMLStreamWriter w) throws XMLStreamException {
		writeAttribute(w, "requestId", requestId);
	}

	@Override
	void readRootAttributes(XMLStreamReader r) {
		this.requestId = r.getAttributeValue(null, "requestId");
	}

	/** Folder under the report home where save() writes the request. */
	protected String getSaveFolder(String reportHome) {
		return StorageGate.makePath(StorageGate.makePath(reportHome, "request"),
				Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
	}

	/** Name (without "_req.xml") under which save() writes the request. */
	protected String getSaveName() {
		return requestId != null ? requestId : UUID.randomUUID().toString();
	}

	/**
	 * Writes the request XML to <folder>/<name>_req.xml under the server's report home and records the folder (as
	 * "$SSE_REPORT_HOME/...") and file name in the trace. A request without an id gets one here, so that the file and
	 * the trace row written later (DBWriteService) carry the same id.
	 */
	public void save(WordServerBase server) throws IOException {
		String reportHome = server.getReportHome();
		if (reportHome == null || reportHome.length() == 0)
			throw new IOException("SSE_REPORT_HOME is not set");
		if (requestId == null)
			requestId = UUID.randomUUID().toString();
		File home = new File(reportHome).getCanonicalFile();
		File folder = new File(getSaveFolder(reportHome)).getCanonicalFile();
		String fileName = getSaveName() + "_req.xml";
		File file = new File(folder, fileName).getCanonicalFile();
		if (!file.getPath().startsWith(home.getPath() + File.separator))
			throw new IOException("request file outside the report home: " + file);
		folder.mkdirs();
		Files.write(file.toPath(), toXml().getBytes(StandardCharsets.UTF_8));
		saveTimes++;
		String relative = folder.getPath().substring(home.getPath().length()).replace('\\', '/');
		traceMemo.setValidateDir("$SSE_REPORT_HOME" + relative);
		traceMemo.setValidateReqFile(fileName);
	}
}
