// Stand-in for net.obsavex.recognizer.Recognizer, a class of a library no registry serves; called members
// only. Plain: the rule engine that recognizes XBRL instances; keeps its rule source and parameters,
// recognizes nothing (every run gives an empty result).
package net.obsavex.recognizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlInstance;

public class Recognizer {

	private final String rulesUrl;
	private byte[] rules = new byte[0];
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	/** A recognizer for the rule (configuration) file at rulesUrl. */
	public Recognizer(String rulesUrl) {
		this.rulesUrl = rulesUrl;
	}

	/** A recognizer for the rule file at rulesUrl, read from the stream (read and closed). */
	public Recognizer(String rulesUrl, InputStream rules) {
		this.rulesUrl = rulesUrl;
		try (InputStream in = rules) {
			if (in != null)
				this.rules = in.readAllBytes();
		} catch (IOException e) {
			this.rules = new byte[0];
		}
	}

	/** Drops rule files cached by all recognizers; plain: none are cached. */
	public static void doClearCache() {
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Runs the rules against the instance (its file name as given); plain: an empty result. */
	public RecognitionResult process(XbrlInstance instance, String fileName) {
		return new RecognitionResult();
	}

	/** Runs the rules against the file; plain: an empty result. */
	public RecognitionResult process(String fileName) {
		return new RecognitionResult();
	}
}
