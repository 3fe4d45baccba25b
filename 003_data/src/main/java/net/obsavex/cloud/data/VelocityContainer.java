/*
 * Wraps one Velocity template with an index id that serves as its log tag, and evaluates it with
 * itself as the context. It keeps ScriptContext savepoints tied back to it. An optional
 * "##velocity <digits>" header sets the sort order used by compareTo; because ## starts a Velocity
 * line comment, the header does not appear in the output.
 */
package net.obsavex.cloud.data;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.Int32;

public class VelocityContainer extends VelocityScope implements Comparable<VelocityContainer> {
	private static final Logger logger = LoggerFactory.getLogger(VelocityContainer.class);
	private final String script;
	private final String indexId;
	private List<ScriptContext> savepoints;
	private int order;

	public VelocityContainer(VelocityContext parent, String s, String indexId) {
		super(parent);
		this.script = s == null ? "" : s;
		this.indexId = indexId == null ? "" : indexId;
		// Reads the digits after the marker, skipping spaces before them and stopping at the first
		// space or other character after them; "##velocity 12 ..." gives order 12, while no digits
		// leave order at 0.
		if (script.startsWith("##velocity")) {
			StringBuilder sb = new StringBuilder();
			int length = "##velocity".length();
			int i = length;
			while (i < script.length()) {
				char ch = script.charAt(i);
				if (ch == ' ') {
					if (sb.length() != 0) {
						break;
					}
				} else {
					if ((ch >= '0') && (ch <= '9')) {
						sb.append(ch);
					} else {
						break;
					}
				}
				i++;
			}
			if (sb.length() > 0) {
				this.order = Int32.parse(sb.toString(), 0);
			}
			return;
		}
	}

	@Override
	public int hashCode() {
		return this.script.hashCode();
	}

	/**
	 * Matches on script and index id, while hashCode uses the script only; this stays consistent
	 * because equal objects always share a script.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof VelocityContainer)) {
			VelocityContainer other = (VelocityContainer) obj;
			return StringUtils.equals(this.script, other.script) && StringUtils.equals(this.indexId, other.indexId);
		}
		return false;
	}

	/**
	 * Returns the rendered text, or null when Velocity reports failure or throws; both cases are
	 * logged with the index id and script.
	 */
	public String evaluate() {
		try {
			StringWriter sw = new StringWriter();
			if (Velocity.evaluate(this, sw, this.indexId, this.script))
				return sw.toString();
			logger.warn(new StringBuilder().append("eval fail velocity ").append(this.indexId).append(" ")
					.append(this.script).toString());
		} catch (Exception e) {
			logger.error(new StringBuilder().append("eval velocity ").append(this.indexId).append(" ")
					.append(this.script).toString(), e);
		}
		return null;
	}

	public List<ScriptContext> getSavepoints() {
		return savepoints;
	}

	public void setSavepoints(List<ScriptContext> savepoints) {
		this.savepoints = savepoints;
	}

	public void addSavepoint(ScriptContext value) {
		if (value == null) {
			return;
		}
		if (savepoints == null) {
			savepoints = new ArrayList<>();
		}
		value.setContainer(this);
		savepoints.add(value);
	}

	/**
	 * When savepoints exist the value must not be null, since its container is cleared after
	 * removal.
	 */
	public void removeSavepoint(ScriptContext value) {
		if (savepoints != null) {
			savepoints.remove(value);
			value.setContainer(null);
		}
	}

	/**
	 * Sorts ascending by the header order; containers with the same order compare as 0 even when
	 * equals is false.
	 */
	@Override
	public int compareTo(VelocityContainer value) {
		return this.order - value.order;
	}
}
