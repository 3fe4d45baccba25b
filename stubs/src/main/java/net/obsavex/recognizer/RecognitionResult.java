// Stand-in for net.obsavex.recognizer.RecognitionResult, a class of a library no registry serves; called
// members only. Plain: the files, metadata and named results a recognition produced.
package net.obsavex.recognizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecognitionResult {

	private final List<ResultFile> resultFiles = new ArrayList<ResultFile>();
	private final Map<String, String> metaData = new LinkedHashMap<String, String>();
	private final Map<String, Object> processResults = new LinkedHashMap<String, Object>();

	/** The result files (live list). */
	public List<ResultFile> getResultFiles() {
		return resultFiles;
	}

	/** Metadata found by the rules (live map). */
	public Map<String, String> getMetaData() {
		return metaData;
	}

	/** The named result, or null. */
	public Object getProcessResult(String name) {
		return processResults.get(name);
	}

	/** The named result as text, or null. */
	public String getProcessResultAsString(String name) {
		Object v = processResults.get(name);
		return v == null ? null : v.toString();
	}
}
