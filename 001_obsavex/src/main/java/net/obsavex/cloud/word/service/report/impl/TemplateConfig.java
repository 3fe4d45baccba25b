/*
 * Template settings read from an INI file through IniReader. Keys come from the "xbrl" section
 * (concept white and black lists, naming patterns, locations) and the "common" section (comparison
 * and nil options). A readOnly flag makes setValue throw. updateCompareContext copies only the
 * comparison settings that are present into a CompareContext.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.versioning.CompareContext;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.util.IniReader;

import system.xml.XmlBoolean;

public class TemplateConfig extends IniReader {

	// 配置只读，不允许更新
	private boolean readOnly;

	/**
	 * Leaves readOnly false, as the file-loading constructors also do; only the boolean
	 * constructor can make the config read-only.
	 */
	public TemplateConfig() {
	}

	public TemplateConfig(boolean readonly) {
		this.readOnly = readonly;
	}

	public TemplateConfig(String filePath) throws IOException {
		this(filePath, "UTF-8");
	}

	public TemplateConfig(String filePath, String encode) throws IOException {
		super(filePath, encode);
	}

	@Override
	public void setValue(String section, String key, String val) {
		// In read-only mode the call throws before super.setValue, so no value is changed.
		if (readOnly)
			throw new RuntimeException("不支持的操作，不能执行更新操作");
		super.setValue(section, key, val);
	}

	/**
	 * Returns null when the key is missing or empty, otherwise the values separated by "|". For
	 * example, "a|b" gives [a, b] and "a" gives [a]. commons-lang split treats adjacent separators
	 * as one, so "a||b" also gives [a, b].
	 */
	private List<String> splitConceptList(String confKey) {
		String conceptValue = getValue("xbrl", confKey);
		if (StringUtils.isEmpty(conceptValue)) {
			return null;
		}
		List<String> conceptQnameList = new ArrayList<String>();
		if (conceptValue.indexOf("|") != -1) {
			for (String conceptId : StringUtils.split(conceptValue, "|")) {
				conceptQnameList.add(conceptId);
			}
		} else {
			conceptQnameList.add(conceptValue);
		}
		return conceptQnameList;
	}

	/**
	 * 白名单-概念
	 * 
	 * @return
	 */
	public List<String> getWhiteConcepts() {
		return splitConceptList("whiteConcepts");
	}

	/**
	 * 黑名单-概念
	 * 
	 * @return
	 */
	public List<String> getBlackConcepts() {
		return splitConceptList("blackConcepts");
	}

	/**
	 * 实体配置名称
	 * 
	 * @return
	 */
	public String getEntryLocation() {
		return getValue("xbrl", "entry_location");
	}

	/**
	 * 行业命名空间
	 * 
	 * @return
	 */
	public String getOccNamespaceURI() {
		return getValue("xbrl", "occ_namespaceURI");
	}

	/**
	 * 行业配置名称
	 * 
	 * @return
	 */
	public String getOccLocation() {
		return getValue("xbrl", "occ_location");
	}

	/**
	 * XBRL包的文件名格式
	 * 
	 * @return
	 */
	public String getZipFileNaming() {
		return getValue("xbrl", "zip_file_naming");
	}

	/**
	 * XBRL实例文件的名称及格式
	 * 
	 * @return
	 */
	public String getXbrlFileNaming() {
		return getValue("xbrl", "xbrl_file_naming");
	}

	public boolean isSaveNils() {
		String saveNils = getValue("common", "save-nils");
		// An empty value counts as false; any other value is parsed by XmlBoolean.
		if (saveNils != null && saveNils.length() == 0) {
			return false;
		}

		return XmlBoolean.valueOf(saveNils);
	}

	/**
	 * 比较情景
	 * 
	 * @return
	 */
	public String getCmpScenarioId() {
		return getValue("common", "cmp-scenario");
	}

	/**
	 * 比较类型
	 * 
	 * @return
	 */
	public String getCompareType() {
		return getValue("common", "cmp-type");
	}

	/**
	 * 最小精度比较模型
	 * 
	 * @return
	 */
	public String getMinPrecision() {
		return getValue("common", "min-precision");
	}

	/**
	 * 是否比较上一期数据
	 * 
	 * @return
	 */
	public String getComparisonPreviousPeriodData() {
		return getValue("common", "cmp-previous-period-data");
	}

	/**
	 * 是否比较数据
	 * 
	 * @return
	 */
	public Boolean isCompareData() {
		// Returns a Boolean so that an unset key (null) can be told apart from an explicit false.
		String value = getValue("common", "cmp-data");
		if (StringUtils.isEmpty(value)) {
			return null;
		}

		return XmlBoolean.valueOf(value);
	}

	/**
	 * 更新模板配置属性到比较上下文中
	 * 
	 * @param ctx
	 */
	public void updateCompareContext(CompareContext ctx) {
		// Only non-empty settings are written, so unset keys leave the context's existing values
		// alone. min-precision is parsed as a boolean.
		if (!StringUtils.isEmpty(getCompareType())) {
			ctx.setTemplateCmpType(getCompareType());
		}
		if (!StringUtils.isEmpty(getMinPrecision())) {
			ctx.setMinPrecision(XmlBoolean.valueOf(getMinPrecision()));
		}

		if (!StringUtils.isEmpty(getComparisonPreviousPeriodData())) {
			ctx.setComparisonPreviousPeriodData(XmlBoolean
					.valueOf(getComparisonPreviousPeriodData()));
		}
	}
}
