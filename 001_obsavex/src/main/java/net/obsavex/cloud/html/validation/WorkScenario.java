/*
 * Describes one reporting scenario read from a scenario element: its id, name, mapping rule,
 * ignored rule ids, and a mapping file path resolved against the directory of the config file. The
 * DocumentMapping is loaded on the first getScenarioMapping call unless setScenarioMapping
 * supplied one.
 */
package net.obsavex.cloud.html.validation;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.StringHelper;

import system.io.Path;
import system.lang.Int32;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WorkScenario {

	private int scenarioId;

	private String scenarioMappingFile;
	private Set<String> ignoreRules = new HashSet<String>();
	private String configFile;
	/** 报告场景中文名 */
	private String scenarioName;
	/** 场景匹配规则：覆盖模式为“Cover” */
	private String scenarioMappingRule;
	/**
	 * 根据配置，针对不同的报告场景指定对应DocumentMapping信息
	 */
	private DocumentMapping scenarioMapping;

	public WorkScenario(String configFile) {
		this.configFile = configFile;
	}

	public int getId() {
		return scenarioId;
	}

	public String getScenarioMappingFile() {
		return scenarioMappingFile;
	}

	public Set<String> getIgnoreRules() {
		return ignoreRules;
	}

	public void setScenarioMapping(DocumentMapping scenarioMapping) {
		this.scenarioMapping = scenarioMapping;
	}

	/**
	 * The file path is resolved next to the config file. When the file does not exist, null is
	 * returned and the load is tried again on the next call. A load failure prints the stack trace
	 * and returns null.
	 */
	public DocumentMapping getScenarioMapping() {
		if (scenarioMapping == null) {
			// 按需加载
			try {
				DocumentMapping scenarioMapping = new DocumentMapping();
				String file = Path.combine(new File(configFile).getParent(),
						scenarioMappingFile);
				if (new File(file).exists()) {
					scenarioMapping.load(file);
					this.scenarioMapping = scenarioMapping;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return scenarioMapping;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	public String getScenarioMappingRule() {
		return scenarioMappingRule;
	}

	public void load(XdmElement element) {

		// -1 is passed to Int32.parse as the fallback value for the id.
		scenarioId = Int32.parse(element.getAttributeValue("id"), -1);
		scenarioName = element.getAttributeValue("scenarioName");
		scenarioMappingRule = element.getAttributeValue("scenarioMappingRule");
		for (XdmNode el = element.getFirstChild(); el != null; el = el
				.getNextSibling()) {
			if (el.isElement() == false)
				continue;
			XdmElement e = (XdmElement) el;
			String localname = e.getLocalName();
			// Child element names are matched case-insensitively. A later scenarioMapping element
			// overwrites an earlier one.
			if ("scenarioMapping".equalsIgnoreCase(localname)) {
				scenarioMappingFile = e.getInnerText();
			} else if ("ignoreRule".equalsIgnoreCase(localname)) {
				// StringUtils.split returns null for null text and drops empty segments, so "a||b"
				// gives two ids. Each segment is reduced by getRuleIdPrefix before it goes into
				// the set, and several ignoreRule elements add to the same set.
				String[] segs = StringUtils.split(e.getInnerText(), '|');
				if (segs != null) {
					for (String s : segs) {
						ignoreRules.add(StringHelper.getRuleIdPrefix(s));
					}
				}
			}
		}
	}
}
