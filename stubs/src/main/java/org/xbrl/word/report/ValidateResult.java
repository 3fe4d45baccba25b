// Stand-in for the maker's org.xbrl.word.report.ValidateResult (library not served by any registry):
// collects the messages of a validation (grouped by rule type under an XbrlErrorRoot), the error tags and rules,
// and gives them back as counts, text, HTML or JSON.
package org.xbrl.word.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.error.VerificationReportBuilder;

public class ValidateResult {
	private final XbrlErrorRoot root = new XbrlErrorRoot();
	private final Set<String> errorTags = new LinkedHashSet<String>();
	private final Set<String> errorAssertionIds = new LinkedHashSet<String>();
	private final Map<String, List<XbrlMessage>> errorRules = new LinkedHashMap<String, List<XbrlMessage>>();
	private boolean traceErrorTags;
	private String instanceFile;
	private String stopMessage;
	private boolean started;
	private String validateSectionName;

	/** Adds a message under the group of its rule type (an empty type for none). */
	public void addError(XbrlMessage message, String ruleType) {
		addErrorWithReturn(message, ruleType);
	}

	/** As addError, and returns the entry made for the message. */
	public XbrlError addErrorWithReturn(XbrlMessage message, String ruleType) {
		String groupName = ruleType != null ? ruleType : "";
		XbrlError group = null;
		for (XbrlError g : root.getChildren()) {
			if (groupName.equals(g.getDescription())) {
				group = g;
				break;
			}
		}
		if (group == null) {
			group = new XbrlError(groupName, null, null);
			root.getChildren().add(group);
		}
		String tag = message.getTag() != null ? message.getTag().toString() : null;
		XbrlError error = new XbrlError(message.getMessage(), message.getLevel(), tag);
		group.getChildren().add(error);
		if (traceErrorTags && !StringUtils.isEmpty(tag)
				&& (message.getLevel() == MsgLevel.Error || message.getLevel() == MsgLevel.Fatal)) {
			errorTags.add(tag);
		}
		return error;
	}

	public void addErrorAssertionId(String assertionId) {
		errorAssertionIds.add(assertionId);
	}

	public Set<String> getErrorAssertionId() {
		return errorAssertionIds;
	}

	public void addErrorRule(String rule, XbrlMessage message) {
		List<XbrlMessage> list = errorRules.get(rule);
		if (list == null) {
			list = new ArrayList<XbrlMessage>();
			errorRules.put(rule, list);
		}
		list.add(message);
	}

	public Map<String, List<XbrlMessage>> getErrorRules() {
		return errorRules;
	}

	public void addProcessResult(String name, String value) {
	}

	public void addProcessResult(String name, boolean value) {
	}

	/** Whether the tags of error messages are recorded (see getErrorTags). */
	public void traceErrorTags(boolean trace) {
		this.traceErrorTags = trace;
	}

	public Set<String> getErrorTags() {
		return errorTags;
	}

	public XbrlErrorRoot getRoot() {
		return root;
	}

	public void setExtraInfoType(String extraInfoType) {
	}

	public String getInstanceFile() {
		return instanceFile;
	}

	public void setInstanceFile(String instanceFile) {
		this.instanceFile = instanceFile;
	}

	public void setStopMessage(String stopMessage) {
		this.stopMessage = stopMessage;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	/** The section the validation is limited to; null for the whole report. */
	public String getValidateSectionName() {
		return validateSectionName;
	}

	public void setReportBuilder(VerificationReportBuilder reportBuilder) {
	}

	public void setReport(IReport report) {
	}

	/** Number of error and fatal messages. */
	public int getError() {
		return root.getTotal().getErrorCount();
	}

	public boolean hasFatalError() {
		return hasLevel(MsgLevel.Fatal);
	}

	public boolean hasError() {
		return hasLevel(MsgLevel.Error);
	}

	public boolean hasWarning() {
		return hasLevel(MsgLevel.Warning);
	}

	private boolean hasLevel(MsgLevel level) {
		for (XbrlError e : messages()) {
			if (e.getLevel() == level) {
				return true;
			}
		}
		return false;
	}

	private List<XbrlError> messages() {
		List<XbrlError> list = new ArrayList<XbrlError>();
		for (XbrlError group : root.getChildren()) {
			list.addAll(group.getChildren());
		}
		return list;
	}

	/** One line with the stop message, if any, and the message counts. */
	public String getTotalMessage() {
		XbrlErrorRoot.Total total = root.getTotal();
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(stopMessage)) {
			sb.append(stopMessage).append(' ');
		}
		sb.append("errors: ").append(total.getErrorCount()).append(", warnings: ").append(total.getWarningCount())
				.append(", infos: ").append(total.getInfoCount());
		return sb.toString();
	}

	/** The total line, then one line per message: "[level] description". */
	public String toText() {
		StringBuilder sb = new StringBuilder(getTotalMessage());
		for (XbrlError e : messages()) {
			sb.append("\r\n[").append(e.getLevel()).append("] ").append(e.getDescription());
		}
		return sb.toString();
	}

	public String toHtml() {
		StringBuilder sb = new StringBuilder("<div><p>").append(StringEscapeUtils.escapeHtml4(getTotalMessage()))
				.append("</p><ul>");
		for (XbrlError e : messages()) {
			sb.append("<li>[").append(e.getLevel()).append("] ")
					.append(StringEscapeUtils.escapeHtml4(e.getDescription())).append("</li>");
		}
		return sb.append("</ul></div>").toString();
	}

	/** The root (groups, messages, error pages, totals) as JSON; XbrlErrorRoot.fromJson reads it back. */
	public String toJson() {
		return root.toJson();
	}

	/** The same JSON as toJson: groups, their messages and the totals. */
	public String toJson3Class() {
		return root.toJson();
	}
}
