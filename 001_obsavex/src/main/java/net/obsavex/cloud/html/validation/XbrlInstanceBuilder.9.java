package net.obsavex.cloud.html.validation;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.word.service.report.impl.TemplateConfig;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.MatchResult;
import org.xbrl.word.template.XmtOption;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.utils.CellValue;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.message.MessageLevel;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
	private static final Logger logger2 = Logger.getLogger(XbrlInstanceBuilder.class);

	private Map<String, String> notes;

	private HashMap<String, XdmElement> _groupFacts;

	/**
	 * 应用枚举值类型的规范化值转换。
	 */
	private void applyEnumNormalization() {
		try {
			// The taxonomy meta is looked up on this taxonomy set first, then on its base set.
			Object meta = getTaxonomySet().getProperty("__META");
			if (meta == null && getTaxonomySet().getBaseTaxonomySet() != null) {
				meta = getTaxonomySet().getBaseTaxonomySet().getProperty("__META");
			}

			if (meta == null || !(meta instanceof TaxonomyMeta))
				return;

			if (factsByName == null)
				return;

			TaxonomyMeta tm = (TaxonomyMeta) meta;
			if (tm != null) {
				for (Map.Entry<QName, QName> e : tm.getConceptEnumTypes().entrySet()) {
					QName enumname = e.getKey();
					List<Fact> items = factsByName.get(enumname);
					if (items == null || items.size() <= 0)
						continue;

					EnumType et = tm.getConceptEnumType(e.getValue());
					if (et == null)
						continue;
					for (Fact fact : items) {
						String oldValue = fact.getInnerText();
						String newValue = et.normalize(oldValue);
						if (!StringUtils.equals(oldValue, newValue)) {
							fact.setInnerText(newValue);
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private String getDefaultOptionValue(DocumentMapping mapping, MapItemType item) {
		XmtSelect setting = mapping.getTemplate().getOptions().getSelectById(item.getSelectOptions());
		if (setting != null) {
			List<XmtOption> list = setting.getOptions();
			for (int i = 0; i < list.size(); i++) {
				XmtOption opt = list.get(i);
				if (opt == null)
					continue;
				if (opt.isDefault()) {
					return opt.getValue();
				}
			}
			return null;
		}
		return null;
	}

	private void mergeOtherTags(Fact factItem, Fact controlFact) {
		if (factItem == null || controlFact == null)
			return;

		String oldTag = controlFact.getAttributeValue(tagName);
		// Nothing is merged when the control fact has no tag or carries the same tag as the
		// target.
		if (StringUtils.isEmpty(oldTag) || oldTag.equals(factItem.getAttributeValue(tagName))) {
			return;
		}

		String tagValue = factItem.getAttributeValue(obsavexOtherTags);
		String otherTag = controlFact.getAttributeValue(obsavexOtherTags);

		String id = controlFact.getAttributeValue(idName);
		// Entries are stored as "tag!id" joined by "|": the new entry comes after the existing
		// other tags of the target, followed by those of the control fact.
		String newTag = oldTag + "!" + id;
		if (StringUtils.isEmpty(tagValue)) {
			tagValue = newTag;
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(tagValue);
			sb.append("|");
			sb.append(newTag);
			tagValue = sb.toString();
		}

		if (!StringUtils.isEmpty(otherTag)) {
			StringBuilder sb = new StringBuilder();
			sb.append(tagValue);
			sb.append("|");
			sb.append(otherTag);
			tagValue = sb.toString();
		}

		factItem.setAttribute(obsavexOtherTags, tagValue);
	}

	String getTemplateDirectory() {
		StringBuilder sb = new StringBuilder();
		sb.append(_report.getTemplatePath());
		sb.append(File.separator);
		return sb.toString();
	}

	TemplateConfig loadTemplateConfig(String templateDir) {
		String templateConfig = StorageGate.makePath(templateDir, "template.ini");
		try {
			return new TemplateConfig(templateConfig);
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or unreadable template.ini falls back to a default configuration instead
			// of failing.
			return new TemplateConfig(true);
		}
	}

	public CellValue getCellValue(String baseValue, XdmElement instance, IContentControl item, XdmElement tagNode) {
		return getCellValue(baseValue, instance, item);
	}

	private void putTagValue(String name, String value) {
		if (notes == null)
			notes = new HashMap<String, String>();

		// The map is created even when the pair is rejected; null names and empty values are never
		// stored.
		if (name == null || StringUtils.isEmpty(value))
			return;

		notes.put(name, value);
	}

	/*
	 * 根据映射项与取值生成事实，并追加到实例中。
	 */
	@Override
	boolean matchOption(String value, String elName, HtmlControl itemData, MapItemType mapItem, XdmElement node,
			XmtSelect choice, MatchResult choiceResult) {
		ContentOutControlInfo diffInfo = new ContentOutControlInfo();

		XdmElement _instance = (node == null ? instance : node);
		XbrlConcept pConcept = null;
		if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
			pConcept = this.getTaxonomySet().getConcept(mapItem.getParentConcept());
		}
		XbrlConcept dangConcept = null;
		if (mapItem.isSerialConcept() && itemData != null && serialContext != null) {
			XbrlConcept dang = serialContext.GetConcept(itemData);
			if (dang != null) {
				dangConcept = dang;
			}
		}

		// 如果是扩展单元，不需要直接指定名称。
		if (mapItem.getExtendConcept() != null) {
			mapItem.setConcept(null);
			elName = null;
		}

		if (StringUtils.isEmpty(elName) && mapItem.getExtendConcept() != null) {
			XbrlConcept c = this.getExtendBuilder().BuildConcept(mapItem.getExtendConcept(), mapItem);
			if (c != null) {
				elName = c.getPrefixedName();
			}
		}

		if (!StringUtils.isEmpty(elName)) {
			XbrlConcept concept = dangConcept == null ? _dts.getConcept(elName) : dangConcept;
			if (concept == null) {
				reportMissingElement(elName, mapItem.getName());
				return false;
			}

			QName qName = concept.getQName();

			String nameSpace = qName.getNamespaceURI();
			String sampleValue = value;
			String newValue = value;
			boolean isNil = false;
			// 格式化后是否适用
			boolean isApp = true;

			/* 格式化数值 */
			if (concept != null && !StringUtils.isEmpty(sampleValue)) {
				// The trimmed value is used only when it is empty; otherwise the untrimmed value
				// goes to formatting.
				String tempValue = CLRString.trim(sampleValue);
				if (StringUtils.isEmpty(tempValue)) {
					newValue = tempValue;
				}
				// 自动进行格式化处理
				newValue = formatValue(newValue, concept, mapItem, itemData, _isApp);
				isApp = _isApp.isApp();
			}

			if (StringUtils.isEmpty(newValue)) {
				newValue = "";
				isNil = true;
				// 如果任意，同时没有一个数据，则不创建元素。
				if (mapItem.isOptional() && mapItem.getSetDbAction() == null)
					return false;
			}

			GenericMutable<BigDecimal> outValue = new GenericMutable<BigDecimal>();
			// 数值类型需要提取数值
			if (concept.isSimpleNumeric()) {
				newValue = resolveNumericValue(itemData, newValue, mapItem, _instance, outValue);
			}
			this.parseCurrency(nameSpace);

			Fact tmpFact = instance.createFact(qName);
			// 前缀信息
			if (!StringUtils.isEmpty(newValue) && !StringUtils.isEmpty(mapItem.getPrefix())) {
				StringBuilder sb = new StringBuilder();
				sb.append(mapItem.getPrefix());
				sb.append(newValue);
				newValue = sb.toString();
			}

			// 后缀信息
			if (!StringUtils.isEmpty(newValue) && !StringUtils.isEmpty(mapItem.getSuffix())) {
				StringBuilder sb = new StringBuilder();
				sb.append(newValue);
				sb.append(mapItem.getSuffix());
				newValue = sb.toString();
			}

			// 针对数值进行过滤策略。
			String outValue2 = DataFixer.FilterValue(concept, newValue);
			tmpFact.setInnerText(outValue2);
			if (newValue == null || newValue.length() == 0) {
				tmpFact.setNil(true);
			}

			if (concept != null) {
				// contextRef, period type, decimals, unitRef
				ContextBuilder ctxBuilder = getContextBuilder(getMapping());
				String ctxId = null;
				try {
					ctxId = ctxBuilder.build(concept, mapItem);
				} catch (Exception e) {
					logger2.error("build select sub value context", e);
				}
				if (!StringUtils.isEmpty(ctxId)) {
					tmpFact.setAttribute("contextRef", ctxId);
				}

				try {
					// A default context is chosen from the period type only when the builder
					// produced none or failed.
					if (StringUtils.isEmpty(tmpFact.getAttributeValue(QNameConstants.contextRef))) {
						switch (concept.getPeriodType()) {
						case Instant:
							tmpFact.setContextRef(ctxIdThisPeriodEnd);
							break;
						case Duration:
							tmpFact.setContextRef(ctxIdThisPeriod);
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					logger2.error("process select sub value context", e);
				}

				if (concept.isNumeric()) {
					// decimals are written only for non-nil numeric facts.
					if (!isNil) {
						tmpFact.setAttribute("decimals", resolveDecimals(tmpFact.getInnerText(), outValue.value, mapItem));
					}

					// 单位处理
					bindUnit(tmpFact, mapItem, concept, _instance);

					this.normalizeMonetaryValue(tmpFact, outValue2, concept);
				}
				if (isNil)
					tmpFact.setNil(true);

				// 虚拟父元素处理。策略：如果当前作用域节点就是父元素，则直接作为其子节点，反之需要获取或创建一个虚拟父节点。
				if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
					{
						XbrlConcept parentConcept = _dts.getConcept(mapItem.getParentConcept());
						// When the current scope element already is the parent concept, the fact
						// is added directly; otherwise the first existing parent fact is reused or
						// a new one is created at the instance root.
						if (parentConcept == null || _instance == null || !_instance.getNodeName().equals(parentConcept.getQName()))// 如果ParentHint与作用域名称相同，则不再创建虚拟父节点。
						{
							if (parentConcept != null) {
								QName pQN = parentConcept.getQName();
								Object p = null;
								List<Fact> items = this.factsByName.get(pQN);

								if (items != null && items.size() != 0) {
									p = items.get(0);
								} else {
									Fact fp = instance.createFact(pQN);
									instance.appendChild(fp);
									registerFact(fp);
									p = fp;
								}
								_instance = (XdmElement) p;
							} else {
								logger2.error("虚拟父元素不存在：" + mapItem.getParentConcept());
							}
						}
					}
				} else {
					// 显示指定嵌套关系
					MapTuple parent = mapItem.getParent() instanceof MapTuple ? (MapTuple) mapItem.getParent() : null;
					if (parent != null) {
						XbrlConcept parentConcept = _dts.getConcept(parent.getConcept());
						if (parentConcept != null) {
							// Tuple parents are cached by tuple name in _groupFacts, so all items
							// of one tuple share a single wrapper within this builder.
							if (!_instance.getLocalName().equals(parentConcept.getName())) {
								// 查询或创建父元素
								if (_groupFacts == null)
									_groupFacts = new HashMap<String, XdmElement>();
								XdmElement nl = _groupFacts.get(parent.getName());
								if (nl == null) {
									Fact fp = instance.createFact(parentConcept.getQName());
									fp.setTag(parent.getName());
									nl = fp;
									_instance.appendChild(nl);
									_groupFacts.put(parent.getName(), nl);
									// 外包的同时需要创建子项
									for (IMapInfo schi : parent.getChildren()) {
										if (schi instanceof MapItemType) {
											MapItemType schms = (MapItemType) schi;
											String defValue = schms.getDefaultValue();
											if (!StringUtils.isEmpty(defValue)) {
												HtmlControl ctable = new HtmlControl();
												ctable.setValue(defValue);
												ctable.setTag(schms.getName());
												this.buildFactFromControl(schms, mapping, nl, ctable);
											}
										}
									}
								}
								_instance = nl;
							}
						}
					}
				}

				_instance.appendChild(tmpFact);
				if (diffInfo.IsDiff) {
					diffInfo.TargetFact = tmpFact;
					this.reportDiff(diffInfo);
				}
				cacheRuleItem(mapItem);

				/**
				 * 规则：如果数值类型为MonetaryItemType，则展开为多个事实进行输出。
				 */
				Fact[] facts;
				// Monetary facts are expanded into several facts; the inapplicable flag is then
				// recorded only if the expansion returned the original fact alone.
				if (concept.isMonetaryItem()) {
					facts = this.expandFacts(tmpFact, tmpFact.getInnerText(), concept, outValue.value, mapItem);
				} else {
					facts = new Fact[] { tmpFact };
					if (!isApp) {
						this.__inapplicableFacts.add(tmpFact);
					}
				}

				for (Fact fact : facts) {
					if (!isApp && facts.length == 1 && tmpFact == fact) {
						this.__inapplicableFacts.add(fact);
					}

					this.applyConceptControl(fact, mapItem, concept, itemData);
				}

				// The tag attribute is removed only after the concept control has been applied,
				// which may still read it.
				tmpFact.removeAttributeNode(WordDocument.obsavexTag);

				return true;
			}
		}

		return false;
	}

	/**
	 * 提取数值
	 * 
	 * @param mapItem
	 * @param itemData
	 * @param newValue
	 * @param node
	 * @param outValue
	 */
	String resolveNumericValue(HtmlControl itemData, String newValue, MapItemType mapItem, XdmElement node,
			GenericMutable<BigDecimal> outValue) {
		String fixedNumberValue;

		// 不应用子项选择条件
		String oldValue = null;
		if (mapItem == null) {
			fixedNumberValue = normalizeValue(itemData, newValue, mapItem, node, outValue);
		} else {
			// The select options are cleared so that normalization extracts the raw number without
			// applying option choices, and the finally block restores them even if normalization
			// throws.
			try {

				oldValue = mapItem.getSelectOptions();
				mapItem.setSelectOptions(null);

				fixedNumberValue = normalizeValue(itemData, newValue, mapItem, node, outValue);
			} finally {
				mapItem.setSelectOptions(oldValue);
			}
		}

		return fixedNumberValue;
	}

	void reportMissingElement(String eleName, String tag) {
		StringBuilder sb = new StringBuilder();
		sb.append("元素未找到：");
		sb.append(eleName);
		XbrlMessage msg = new XbrlMessage();
		msg.setTag(tag);
		msg.setMessage(sb.toString());
		msg.setId("0");
		// In degrade mode a missing element is only a warning.
		msg.setLevel(degradeMode ? MessageLevel.Warning : MessageLevel.Error);
		this.sendMessage(msg);
	}

	private static String normalizeDecimals2(Fact tmpFact, int scale) {
		String targetValue = tmpFact.getInnerText();
		// An empty value with a positive scale stays empty rather than becoming a string of zeros.
		if (StringUtils.isEmpty(targetValue) && scale > 0) {
			return "";
		}
		String oldValue = targetValue;

		int dotPos = targetValue.indexOf(".");
		if (dotPos == -1) {
			// A value without a dot gets exactly scale zeros, e.g. "12" with scale 2 becomes
			// "12.00". With scale 0 leftPad still yields "0", so "12" becomes "12.0".
			targetValue += "." + StringUtils.leftPad("0", scale, '0');
		} else
		{
			// dd is the number of missing decimal places. Example: "12.3" with scale 2 has one
			// digit after the dot, so dd = 1 and one zero is appended, giving "12.30"; "12.345"
			// gives dd = -1 and is rounded half up to "12.35".
			int dd = scale - (targetValue.length() - 1 - dotPos);
			if (dd > 0) {
				targetValue += StringUtils.leftPad("0", dd, '0');
			}
			// 如果小数位多于指定位数，则进行四舍五入。
			else if (dd < 0) {
				BigDecimal bigV = new BigDecimal(targetValue);
				bigV = bigV.setScale(scale, RoundingMode.HALF_UP);
				targetValue = bigV.toPlainString();
			}
		}

		// Reference comparison is intended: targetValue is a new object only when one of the
		// branches above changed it, so the fact is rewritten only then.
		if (targetValue != oldValue) {
			tmpFact.setInnerText(targetValue);
		}

		return targetValue;
	}

	private static boolean containsItem(Object itemValue, String compareStr) {
		if (itemValue == null) {
			return false;
		}

		// The stored value is a comma separated list and the match is exact per element, so "A,B"
		// contains "B" but not " B".
		for (String item : itemValue.toString().split(",")) {
			if (item.equals(compareStr)) {
				return true;
			}
		}

		return false;
	}

	/*
	 * 符合以下条件才进行匹配（取PRECISION_VALUE）： 
	 * 1.PRODUCT_TYPE不能为空；
	 * 2.REPORT_TYPE不能为空；
	 * 3.FUND_CLASS包含axis的occref的值；
	 * 4.PERIOD包含periodref的值
	 * 
	 * 匹配权重 1.同时符合4个条件的为第一权重 2.只符合条件1,2,3的为第二权重 3.只符合条件1,2,4的为第三权重 4.只符合条件1,2的为第四权重 
	 * 5.只符合条件2,3,4的为第五权重 6.只符合条件2,3的为第六权重 7.只符合条件1的为第七权重 8.只符合条件2的为第八权重 
	 * 9.任何条件都不符合的为第九权重
	 * 
	 * 描述： 
	 * 1.一条数据符合某个权重，则会跳过之前所有校验对比，去取这个权重的值 
	 * 2.若符合条件的数据中出现多个相同权重的，则随机取值 
	 * 3.若这批相同权重的数据中有的值为-1，则忽略取值
	 */
	private static String selectFactValue(MapItemType item, List<Map> lists) {
		String factValue = "";
		if (lists != null) {
			String fundClass = "";
			if (item.getAxisValues() != null) {
				// Only the first axis value supplies the fund class; further axis values are not
				// consulted.
				fundClass = ((AxisValue) item.getAxisValues().get(0)).getOccRef();
			}
			// Without a period reference the rows are matched against "本期".
			String period = StringUtils.isEmpty(item.getPeriodRef()) ? "本期" : item.getPeriodRef();

			Map<String, String> valueMaps = new HashMap<String, String>();
			for (Map map : lists) {
				// Rows must carry CONCEPT_ID, since a missing key throws here.
				if (map.get("CONCEPT_ID").equals(item.getConcept())) {
					// 第一权重
					if (map.get("PRODUCT_TYPE") != null && map.get("REPORT_TYPE") != null
							&& containsItem(map.get("FUND_CLASS"), fundClass) && containsItem(map.get("PERIOD"), period)) {
						putPrecisionValue("1", map, valueMaps);
					}
					// 第二权重
					else if (map.get("PRODUCT_TYPE") != null && map.get("REPORT_TYPE") != null
							&& containsItem(map.get("FUND_CLASS"), fundClass)) {
						putPrecisionValue("2", map, valueMaps);
					}
					// 第三权重
					else if (map.get("PRODUCT_TYPE") != null && map.get("REPORT_TYPE") != null
							&& containsItem(map.get("PERIOD"), period)) {
						putPrecisionValue("3", map, valueMaps);
					}
					// 第四权重
					else if (map.get("PRODUCT_TYPE") != null && map.get("REPORT_TYPE") != null) {
						putPrecisionValue("4", map, valueMaps);
					}
					// 第五权重
					else if (map.get("REPORT_TYPE") != null && containsItem(map.get("FUND_CLASS"), fundClass)
							&& containsItem(map.get("PERIOD"), period)) {
						putPrecisionValue("5", map, valueMaps);
					}
					// 第六权重
					else if (map.get("REPORT_TYPE") != null && containsItem(map.get("FUND_CLASS"), fundClass)) {
						putPrecisionValue("6", map, valueMaps);
					}
					// 第七权重
					else if (map.get("PRODUCT_TYPE") != null) {
						putPrecisionValue("7", map, valueMaps);
					}
					// 第八权重
					else if (map.get("REPORT_TYPE") != null) {
						putPrecisionValue("8", map, valueMaps);
					}
					// 第九权重
					else {
						putPrecisionValue("9", map, valueMaps);
					}
				}
			}
			if (valueMaps.size() > 0) {
				// 取权重最大的值
				List<String> keys = new ArrayList<String>(valueMaps.keySet());
				factValue = valueMaps.get(keys.get(0));
			}
		}
		return factValue;
	}

	private static void putPrecisionValue(String key, Map map, Map<String, String> valueMaps) {
		Object value = map.get("PRECISION_VALUE");
		if (value == null) {
			return;
		}

		// A second row with the same weight overwrites the first, so among equal weights the last
		// row in list order wins.
		if (valueMaps.get(key) != null) {
			// 注意： 这是随机取值的
			valueMaps.replace(key, value.toString());
			logger2.info("有多条相同的数据，随机取值ID为 ' " + map.get("ID") + " ' 的值进行下次比对，此次取值并不代表最终取值！");
		} else {
			// A "-1" value is dropped only when it is the first for its weight; a later duplicate
			// at an occupied weight replaces the stored value even if it is "-1", since the
			// replace branch above does not check it.
			if(!"-1".equals(map.get("PRECISION_VALUE"))) {
				// valueMaps never holds more than one entry here, so keys.get(0) is the current
				// best weight; a lower number means a stronger match and replaces it. Example:
				// stored weight "4", new weight "2" gives {"2": value}; a new weight "7" is
				// ignored.
				if (valueMaps.size() > 0) {
					List<String> keys = new ArrayList<String>(valueMaps.keySet());
					if (Integer.valueOf(key) < Integer.valueOf(keys.get(0))) {
						valueMaps.remove(keys.get(0));
						valueMaps.put(key, value.toString());
					}
				} else {
					valueMaps.put(key, value.toString());
				}
			}
		}
	}

}
