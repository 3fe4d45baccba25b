// Stand-in for net.obsavex.recognizer.Recognizer, a class of a library no registry serves; called members
// only. Plain: the rule engine that recognizes XBRL instances; keeps neither its rule source nor its
// parameters and recognizes nothing (every run gives an empty result).
package net.obsavex.recognizer;

import java.io.IOException;
import java.io.InputStream;

import net.obsavex.xbrl.core.XbrlInstance;

public class Recognizer {

	/** A recognizer for the rule (configuration) file at rulesUrl. */
	public Recognizer(String rulesUrl) {
	}

	/** A recognizer for the rule file at rulesUrl, given as the stream (closed here). */
	public Recognizer(String rulesUrl, InputStream rules) {
		try (InputStream in = rules) {
		} catch (IOException e) {
		}
	}

	/** Drops rule files cached by all recognizers; plain: none are cached. */
	public static void doClearCache() {
	}

	public void addParameter(String name, String value) {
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
