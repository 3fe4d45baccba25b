/*
 * Loads one WorkScenario for each top-level "scenario" element of an XML config.
 * prepareWorkScenario then applies a chosen scenario to a DocumentMapping by replacing its ignore
 * rules and overriding item rules and key actions. It uses the config stored in the mapping's
 * "scenario" property, not this instance. That config's default scenario, id 0, is built as a
 * snapshot of the mapping's items that have a rule data API, so choosing id 0 later puts those
 * settings back.
 */
package net.obsavex.cloud.html.validation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapItemType;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WorkScenarioConfig {
	private List<WorkScenario> scenarios = new ArrayList<WorkScenario>();
	private final static Logger LOG = LoggerFactory
			.getLogger(WorkScenarioConfig.class);

	private WorkScenario defaultScenario;

	private String configFile;

	public WorkScenario getDefaultScenario() {
		return defaultScenario;
	}

	public List<WorkScenario> getScenarios() {
		return scenarios;
	}

	public void setDefaultScenario(WorkScenario defaultScenario) {
		this.defaultScenario = defaultScenario;
	}

	/**
	 * Linear search. The first scenario with the id wins, and null is returned when none matches.
	 */
	public WorkScenario getScenario(int id) {
		for (WorkScenario ws : scenarios) {
			if (ws.getId() == id)
				return ws;
		}
		return null;
	}

	public String getConfigFile() {
		return configFile;
	}

	/**
	 * Scenarios are appended, so a second load adds to the earlier list. Each scenario keeps the
	 * config path so it can resolve its mapping file.
	 */
	public void load(String workScenarioConfig) throws IOException {
		this.configFile = workScenarioConfig;
		XdmDocument doc = new XdmDocument();
		doc.load(workScenarioConfig);

		for (XdmNode node = doc.getDocumentElement().getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.isElement() == false)
				continue;
			if ("scenario".equalsIgnoreCase(node.getLocalName()) == false) {
				continue;
			}
			XdmElement se = (XdmElement) node;
			WorkScenario ws = new WorkScenario(workScenarioConfig);
			ws.load(se);
			scenarios.add(ws);
		}

	}

	/**
	 * Nothing happens unless the mapping's "scenario" property holds a WorkScenarioConfig.
	 */
	public void prepareWorkScenario(DocumentMapping mapping, int workScenarioId) {
		if (mapping == null || mapping.getProperty("scenario") == null)
			return;
		Object val = mapping.getProperty("scenario");
		if (val == null || (val instanceof WorkScenarioConfig) == false)
			return;
		WorkScenarioConfig wsc = (WorkScenarioConfig) val;
		WorkScenario ws = null;
		if (workScenarioId == 0) {
			// 默认场景，利用默认映射配置。
			ws = wsc.getDefaultScenario();
		} else {
			// The default snapshot is built on the first call with a non-zero id, before this
			// method has overridden anything, from clones of the items that have a rule data API.
			// Until then an id-0 call finds no default and leaves the mapping unchanged.
			if (wsc.getDefaultScenario() == null) {
				// 构建默认场景Scenario
				ws = new WorkScenario(wsc.getConfigFile());
				DocumentMapping scenarioMapping = new DocumentMapping();
				for (IMapInfo imi : (Collection<IMapInfo>) (Collection) mapping.getAllMapping().values()) {
					MapItemType mit = imi instanceof MapItemType ? (MapItemType) imi
							: null;
					if (mit != null && mit.hasRuleDataApi()) {
						IMapInfo clonedT = mit.clone();
						if (clonedT != null) {
							scenarioMapping.appendChild(clonedT);
						}
					}
				}
				ws.setScenarioMapping(scenarioMapping);
				wsc.setDefaultScenario(ws);
			}
			// An unknown id gives null, and the mapping keeps its current ignore rules and items.
			ws = wsc.getScenario(workScenarioId);
		}
		if (ws != null) {
			// Ignore rules are replaced, not merged. The default scenario has none, so id 0 clears
			// them.
			mapping.getIgnoreRules().clear();
			mapping.getIgnoreRules().addAll(ws.getIgnoreRules());
			if (ws.getScenarioMapping() != null) {
				// 覆盖Rule信息及重置数据采集指令及采集指令参数：keyaction->parameter
				DocumentMapping sm = ws.getScenarioMapping();
				HashSet extras = new HashSet<>(sm
						.getAllMapping().values());
				for (IMapInfo ii : (Collection<IMapInfo>) (Collection) mapping.getAllMapping().values()) {
					MapItemType item = ii instanceof MapItemType ? (MapItemType) ii
							: null;
					if (item != null) {
						// Scenario items are matched to mapping items by name.
						MapItemType sitem = sm.getItem(item.getName());
						if (sitem != null) {
							extras.remove(sitem);

							// Simple rules, complex rules and compare type are copied as they are,
							// null included. The two key actions are only added when the scenario
							// item has them and are never removed here.
							item.setSimpleRules(sitem.getSimpleRules());
							item.setComplexRules(sitem.getComplexRules());
							item.setCompareType(sitem.getCompareType());
							if (sitem.hasKeyAction(KeyActionType.SetValue)) {
								item.addKeyActionType(KeyActionType.SetValue,
										sitem.getKeyCode(KeyActionType.SetValue));
							}
							if (sitem.hasKeyAction(KeyActionType.SetValue2)) {
								item.addKeyActionType(KeyActionType.SetValue2,
										sitem.getKeyCode(KeyActionType.SetValue2));
							}
						} else {
							// 覆盖模式场景下，对未配置的映射项不做处理;
							String rule = ws.getScenarioMappingRule();
							// The "Cover" match is case-sensitive.
							if (StringUtils.isNotEmpty(rule)
									&& StringUtils.equals(rule, "Cover")) {
								continue;
							}
							// 增量模式下，对未配置的映射项取消所有的校验规则，指令集和指令参数信息
							item.setSimpleRule(null);
							item.setComplexRules(null);
							item.setCompareType(null);
							item.removeKeyActionType(KeyActionType.SetValue);
							item.removeKeyActionType(KeyActionType.SetValue2);
							item.setKeyCode(null);
						}
					}
				}
			}
		}
	}
}
