package net.obsavex.cloud.html.validation;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.report.CurrencyValue;
import org.xbrl.word.report.TupleCountValidator;
import org.xbrl.word.report.XbrlUsage;
import org.xbrl.word.tagging.IWordControl;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IItemRegion;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItem;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapMeasure;
import org.xbrl.word.template.mapping.MapMultiple;
import org.xbrl.word.template.mapping.MapRegion;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.template.mapping.SimpleRule;
import org.xbrl.word.template.mapping.VirtualTuple;
import org.xbrl.word.utils.Decimal;
import org.xbrl.word.utils.XdmHelper;

import system.io.IOHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

public class XbrlInstanceBuilder extends XbrlBuilderBase {

	private final static Logger logger2 = Logger
			.getLogger(XbrlInstanceBuilder.class);

	// 当前编辑的文档
	/**
	 * 当前编辑的文档
	 */
	private ValueDocument valueDocument;

	// 当前正在导出的WORD文档
	/**
	 * 当前正在导出的WORD文档
	 */
	private WordDocument wordDocument;

	private XbrlUsage xbrlUsage;

	/**
	 * 未提交下拉重复表
	 */
	private Map<VirtualTuple, WdTable> pendingTuples = new LinkedHashMap<VirtualTuple, WdTable>();

	/**
	 * 已提交下拉重复表
	 */
	private HashSet<VirtualTuple> committedTuples = new HashSet<VirtualTuple>();

	/**
	 * 重复表计数器
	 */
	private TupleCountValidator tupleCountValidator;

	/**
	 * 已计数过的控件
	 */
	private Set<HtmlControl> controlTypeSet = new HashSet<HtmlControl>();

	/**
	 * 将货币类型的值转换成多个FACT并自动折算精度
	 * 
	 * @param fact
	 *            fact元素
	 * @param value
	 *            值
	 * @param concept
	 *            项目概念
	 * @param scale
	 *            精度
	 * @param itemType
	 *            指标
	 * @return 返回多个FACT对象
	 */
	private Fact[] expandCurrencyFacts(Fact fact, String value,
			XbrlConcept concept, BigDecimal scale, MapItemType itemType) {
		// Only monetary concepts are split or rescaled; every other concept falls through and
		// comes back as the single fact it was given.
		if (concept.isMonetaryItem()) {
			// A value that already parses as a plain number needs no currency handling, so the
			// fact is returned untouched, without a unit or decimals change.
			BigDecimal decimal = Decimal.parse(value);
			if (decimal != null) {
				return new Fact[] { fact };
			}
			// The trimmed text may name several currencies, and each parsed entry becomes one
			// fact; when nothing parses, the original fact is kept as it was.
			CurrencyValue[] currencyValues = CurrencyValue.parse(value.trim(),
					getCurrencyMap(), this.repository, false);
			if (currencyValues == null || currencyValues.length == 0) {
				return new Fact[] { fact };
			}
			// The unit held before any rewriting is kept so that each extra fact starts from it
			// rather than from the unit of the first currency.
			String unitId = fact.getUnitRef();
			CurrencyValue cy = currencyValues[0];

			// The unit is replaced only when the currency maps to a known unit id; otherwise the
			// existing unit reference stays.
			if (!StringUtils.isEmpty(cy.Currency())) {
				String unitRef = this.stdUnitOfCurrency(cy.Currency());
				if (!StringUtils.isEmpty(unitRef)) {
					fact.setUnitRef(unitRef);
				}
			}

			// A scale written in the value itself wins over the scale passed in. For example, a
			// value of 12.5 with a scale of 10000 is stored as 125000, and decimals is worked out
			// from that stored text.
			if (cy.ContainScale()) {
				BigDecimal dvalue = Decimal.parse(cy.Value);
				// When the value text is not numeric, it is stored as is, but decimals is still
				// resolved against the same scale so the attribute is never left out.
				if (dvalue != null) {
					fact.setInnerText(Decimal.multiply(dvalue, cy.Scale())
							.toPlainString());
					fact.setAttribute("decimals", resolveDecimals(
							fact.getInnerText(), cy.Scale(), itemType));
				} else {
					fact.setInnerText(cy.Value);
					fact.setAttribute("decimals", resolveDecimals(
							fact.getInnerText(), cy.Scale(), itemType));
				}
			} else if (cy.CurrencyPrefix()
					&& scale.compareTo(BigDecimal.ZERO) != 0
					&& scale.compareTo(BigDecimal.ONE) != 0) {
				BigDecimal dvalue = Decimal.parse(cy.Value);
				if (dvalue != null) {
					fact.setInnerText(Decimal.multiply(dvalue, scale)
							.toPlainString());
					fact.setAttribute("decimals", resolveDecimals(
							fact.getInnerText(), scale, itemType));
				} else {
					fact.setInnerText(cy.Value);
					fact.setAttribute("decimals", resolveDecimals(
							fact.getInnerText(), scale, itemType));
				}
			} else {
				fact.setInnerText(cy.Value);
				fact.setAttribute("decimals",
						resolveDecimals(fact.getInnerText(), scale, itemType));
			}

			// Extra currencies become sibling facts that share the element name and the attributes
			// of the first fact, inserted in parse order right after the previous one.
			if (currencyValues.length > 1) {
				List<Fact> factss = new ArrayList<Fact>();
				factss.add(fact);

				Fact old = fact;
				// The loop starts at 1 because entry 0 has already been written into the original
				// fact.
				for (int i = 1; i < currencyValues.length; i++) {
					Fact nfact = this.instance.createFact(fact.getNodeName());
					// 复制属性
					try {
						// Attributes are copied before the unit and decimals are set below, so
						// those two values overwrite the copied ones for this currency.
						for (Node anode : fact.getAttributes()) {
							nfact.setAttribute(anode.getNodeName(),
									anode.getStringValue());
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// A fact with no parent still gets its siblings created and returned, but they
					// are not placed in the tree.
					if (fact.getParent() != null) {
						fact.getParent().insertAfter(nfact, old);
					}

					// Each sibling starts from the unit held before rewriting, not from the unit
					// picked for the first currency.
					nfact.setUnitRef(unitId);
					CurrencyValue cy2 = currencyValues[i];

					if (!StringUtils.isEmpty(cy2.Currency())) {
						String unitRef = this
								.stdUnitOfCurrency(cy2.Currency());
						if (!StringUtils.isEmpty(unitRef)) {
							nfact.setUnitRef(unitRef);
						}
					}

					if (cy2.ContainScale()) {
						BigDecimal dvalue = Decimal.parse(cy2.Value);
						if (dvalue != null) {
							nfact.setInnerText(Decimal.multiply(dvalue,
									cy2.Scale()).toPlainString());
							nfact.setAttribute("decimals", resolveDecimals(
									nfact.getInnerText(), cy2.Scale(), itemType));
						} else {
							nfact.setInnerText(cy2.Value);
							nfact.setAttribute("decimals", resolveDecimals(
									nfact.getInnerText(), cy2.Scale(), itemType));
						}
					} else if (cy2.CurrencyPrefix()
							&& scale.compareTo(BigDecimal.ZERO) != 0
							&& scale.compareTo(BigDecimal.ONE) != 0) {
						BigDecimal dvalue = Decimal.parse(cy2.Value);
						if (dvalue != null) {
							nfact.setInnerText(Decimal.multiply(dvalue, scale)
									.toPlainString());
							nfact.setAttribute("decimals", resolveDecimals(
									nfact.getInnerText(), scale, itemType));
						} else {
							nfact.setInnerText(cy2.Value);
							nfact.setAttribute("decimals", resolveDecimals(
									nfact.getInnerText(), scale, itemType));
						}
					} else {
						nfact.setInnerText(cy2.Value);
						nfact.setAttribute("decimals", resolveDecimals(
								nfact.getInnerText(), scale, itemType));
					}

					factss.add(nfact);
					// Tracking the last inserted fact keeps the siblings in the same order as the
					// currencies in the text.
					old = nfact;
				}

				return factss.toArray(new Fact[factss.size()]);
			}
		}
		return new Fact[] { fact };
	}

	/**
	 * 必填项检查器
	 * 
	 * @param item
	 *            当前项目或区域的映射信息
	 */
	private void checkRequiredItems(IMapInfo item) {
		// Walks the mapping tree and reports every item whose simple rule demands at least one
		// occurrence; regions and tuples are searched recursively, and any other node kind is
		// ignored.
		if (item == null || item.getChildren() == null) {
			return;
		}

		for (IMapInfo i : item.getChildren()) {
			if (i instanceof MapItemType) {
				MapItemType map = (MapItemType) i;
				// item 产生了简单验证
				if (map.getSimpleRule() != null
						&& map.getSimpleRule().getMinOccurs() > 0
						&& !StringUtils.isEmpty(map.name)) {
					XbrlMessage msg = new XbrlMessage("MUST", map.toString()
							+ " " + "必填", map.getSimpleRule().getMsgLevel(),
							null);
					// Errors go into the validation result when one exists, and otherwise are sent
					// straight out as messages.
					if (this.validateResult != null) {
						this.validateResult.addError(msg, map.getName());
					} else {
						this.sendMessage(msg);
					}
				}
				continue;
			}
			if (i instanceof MapRegion || i instanceof MapTuple) {
				this.checkRequiredItems(i);
				continue;
			}
		}
	}

	/**
	 * 将未提交的下拉重复表标记为已提交
	 * 
	 * @param mapping
	 *            文档映射信息
	 */
	private void retainPendingTuples(DocumentMapping mapping) {
		if (this.pendingTuples.size() == 0) {
			return;
		}
		// The pending map is copied and cleared before the loop, so the pending set is empty
		// afterwards even when every tuple was already committed.
		Map<VirtualTuple, WdTable> pending = new LinkedHashMap<VirtualTuple, WdTable>(
				this.pendingTuples);
		this.pendingTuples.clear();
		for (Map.Entry<VirtualTuple, WdTable> entry : pending.entrySet()) {
			if (committedTuples.contains(entry.getKey())) {
				continue;
			}

			this.committedTuples.add(entry.getKey());
		}
	}

	private void flushPendingTuples(DocumentMapping mapping) {
		if (this.pendingTuples.size() == 0) { // 所有数寄都记录完了
			return;
		}
		// Same rule as above: pending tuples move into the committed set, each at most once, in
		// insertion order.
		Map<VirtualTuple, WdTable> pending = new LinkedHashMap<VirtualTuple, WdTable>(
				this.pendingTuples);
		this.pendingTuples.clear();
		for (Map.Entry<VirtualTuple, WdTable> entry : pending.entrySet()) {
			if (committedTuples.contains(entry.getKey())) {
				continue;
			}

			this.committedTuples.add(entry.getKey());
		}
	}

	/**
	 * 保存WORD文档里的图片
	 * 
	 * @param control
	 *            控件
	 */
	private String saveControlImage(WdContentControl control) {
		// A control that still shows its placeholder has no real picture, so an empty name is
		// returned.
		if (control == null || control.isShowingPlcHdr()) {
			return "";
		}
		XdmElement content = XdmHelper.element(control, "sdtContent");

		List<?> drawings = XdmHelper.descendants(content,
				WordDocument.drawing);
		// Only the first drawing in the control content is taken.
		XdmElement drawing = drawings.size() > 0 ? (XdmElement) drawings.get(0)
				: null;
		if (drawing == null) {
			return "";
		}

		XdmElement tmpPic = XdmHelper.descendantAny(drawing, WordDocument.picPic);

		XdmElement bobj = XdmHelper.Element(tmpPic, "blipFill", "blip");
		if (bobj == null) {
			return "";
		}
		String rid = bobj.getAttributeValue(WordDocument.embed);
		system.util.Pair p = this.wordDocument.getImage(rid);
		if (p != null) {
			// The picture is written only when an output path exists; it is stored beside the
			// output file under its own file name, and that name is returned.
			if (!StringUtils.isEmpty(this.outputPath)) {
				int index = ((String) p.key).lastIndexOf("/");
				String name = ((String) p.key).substring(index + 1);
				try {
					String s = this.outputPath;
					// The directory is cut at the last forward slash, falling back to a backslash;
					// with neither, the whole path is used as the directory.
					int ff = s.lastIndexOf('/');
					if (ff != -1) {
						s = s.substring(0, ff);
					} else {
						int gg = s.lastIndexOf("\\");
						if (gg != -1) {
							s = s.substring(0, gg);
						}
					}
					this.getStorage()
							.putEntry(
									StorageGate.makePath(s, name),
									IOHelper.toBytes((InputStream) p.value));
					return name;
				} catch (IOException e) {
					e.printStackTrace();
					return "";
				}
			}

		}
		return "";
	}

	/**
	 * 取控件对应的图片名称
	 * 
	 * @param control
	 *            控件
	 * @return 总是返回空字符串
	 */
	private String getControlImageName(HtmlControl control) {
		if (control == null || control.isShowingPlchdr()) {
			return "";
		}
		return "";
	}

	/**
	 * 检测器输出最后有不通过报告，在此强制输出
	 */
	@Override
	void onEnd() {
		// The tuple count check runs once at the end, so counts gathered across all regions are
		// checked together.
		if (this.tupleCountValidator != null) {
			this.tupleCountValidator.check();
		}
	}

	/**************************************************************** 统计计数方法 ****************************************************************/

	/**
	 * 应用计数区域
	 * 
	 * @param itemRegion
	 *            计数区域（可能是重复表也可能是合计行）
	 * @param control
	 *            计数标志控件（一个重复表中有多个计数标志，所以每个计数标志都会触发一次计数操作，该参数就代表执行本次操作的计数标志控件）
	 */
	private void applyCountRegion(IItemRegion itemRegion,
			WdContentControl control) {
		// An unknown count concept is logged and skipped instead of failing the build.
		XbrlConcept concept = this._dts.getConcept(itemRegion
				.getCountConcept());
		if (concept == null) {
			logger2.info("concept not found: "
					+ itemRegion.getCountConcept());
			return;
		}

		Fact fact = null;

		QName conName = concept.getQName();
		// All count controls of one region add to the same fact, the first one registered under
		// the concept name, and the fact is created on first use.
		List<Fact> facts = this.factsByName.get(conName);
		if (facts != null && facts.size() > 0) {
			fact = facts.get(0);
		} else {
			fact = this._instance.createFact(conName);
			this._instance.appendChild(fact);
			this.registerFact(fact);
		}

		// A boolean count that is already true can never go back to false, so the scan is skipped.
		boolean isBoolean = concept.isTypeOf(ConceptType.BooleanItem);
		if (isBoolean) {
			if (XmlBoolean.valueOf(fact.getInnerText())) { // ture的时候就没必要再判断了
				return;
			}
		}

		// Boolean counts stop at the first filled control, since only whether any is filled
		// matters.
		int count = this.countFilledWordControls(itemRegion, control, 0,
				isBoolean);

		if (isBoolean) {
			fact.setInnerText(count > 0 ? "true" : "false");
		} else {
			// Numeric counts add up across calls, and text that does not parse counts as 0.
			int origin = Int32.parse(fact.getInnerText(), 0);
			fact.setInnerText(Integer.toString(origin + count));
		}
	}

	/**
	 * 计数至少（1）填了多少word控件
	 * 
	 * @param region
	 *            需要统计的区域的映射信息
	 * @param control
	 *            当前控件
	 * @param count
	 *            原数量
	 * @return 含当前控件内的数量
	 */
	private int countFilledWordControls(IMapInfo region, IWordControl control,
			int count, boolean trunc) {
		// The count goes in and comes back out, so a recursive call adds to the total so far; a
		// region with no children adds nothing.
		if (region.getChildren() == null || region.getChildren().size() <= 0) {
			return count;
		}

		for (IMapInfo region2 : region.getChildren()) {
			List<IWordControl> contls = this.wordDocument
					.getContentControlsFromName(region2.getName());
			if (contls == null || contls.size() <= 0) {
				continue;
			}

			if (region2 instanceof MapItemType) {
				MapItemType item = (MapItemType) region2;
				// Multiple and measure items are not counted as filled values themselves, but
				// their children are still searched below.
				if (!((Object) item instanceof MapMultiple)
						&& !((Object) item instanceof MapMeasure)) {
					for (IWordControl cc : contls) {
						String text = CLRString.trim(cc.getInnerText());
						// A control counts as filled only when its trimmed text is not empty.
						if (!StringUtils.isEmpty(text)) {
							count++;
							if (trunc) {
								return count;
							}
						}
					}
				}
			}
			if (region2.getChildren() != null
					&& region2.getChildren().size() > 0) {
				for (IWordControl cc : contls) {
					count = countFilledWordControls(region2, cc, count, trunc);

					if (trunc && count > 0) {
						return count;
					}

				}
			}
		}

		return count;
	}

	/**
	 * 至少填了多少html控件
	 * 
	 * @param region
	 *            需要统计的区域的映射信息
	 * @param control
	 *            当前控件
	 * @param count
	 *            原数量
	 * @return 含当前控件内的数量
	 */
	private int countFilledHtmlControls(IMapInfo region, HtmlControl control,
			int count, boolean trunc) {
		// Same counting rules as for Word controls, applied to the HTML value document.
		if (region.getChildren() == null || region.getChildren().size() <= 0) {
			return count;
		}

		for (IMapInfo region2 : region.getChildren()) {
			List<HtmlControl> contls = this.valueDocument
					.getContentControlsFromName(region2.getName());
			if (contls == null || contls.size() <= 0) {
				continue;
			}

			if (region2 instanceof MapItemType) {
				MapItemType item = (MapItemType) region2;
				if (!((Object) item instanceof MapMultiple)
						&& !((Object) item instanceof MapMeasure)) {
					for (HtmlControl cc : contls) {
						String text = CLRString.trim(cc.getInnerText());
						if (!StringUtils.isEmpty(text)) {
							count++;
							if (trunc) { // 截断操作，不需要精确计数，有填到一个就马上返回
								return count;
							}
						}
					}
				}
			}
			if (region2.getChildren() != null
					&& region2.getChildren().size() > 0) {
				for (HtmlControl cc : contls) {
					count = countFilledHtmlControls(region2, cc, count, trunc);
					if (trunc && count > 0) {
						return count;
					}
				}
			}
		}

		return count;
	}

	/**
	 * 进入区域前，按照映射信息把控件里的值导入到实例里
	 * 
	 * @param region
	 *            区域的映射信息 用该区域去过滤当前控件的子级的EVA事件
	 * @param mapping
	 *            文档映射信息
	 * @param control
	 *            当前控件 保存结果到实例
	 * @param tuple
	 *            上层Tuple
	 */
	private void mapRegionFacts(IMapInfo region, DocumentMapping mapping,
			HtmlControl control, XdmElement tuple) {
		// Only section and region mappings are handled; all other map types are left alone.
		if (!(region instanceof IItemRegion)) {
			return;
		}
		if (region.getMapType() == MapType.Section
				|| region.getMapType() == MapType.Region) {

		} else {
			return;
		}

		IItemRegion subRegion = (IItemRegion) region;

		if (subRegion == null) {
			return;
		}

		// A region with its own concept is turned into an item mapping that carries the region
		// name, period and axis values; the count concept is used only when there is no concept.
		if (!StringUtils.isEmpty(subRegion.getConcept())) {
			MapItem item = new MapItem(mapping);
			item.setName(region.getName());
			item.setConcept(subRegion.getConcept());
			item.setPeriodRef(subRegion.getPeriodRef());
			if (subRegion.getAxisValues() != null) {
				for (AxisValue av : subRegion.getAxisValues()) {
					item.addAxisValue(av);
				}
			}

			this.mapRegionFacts(item, mapping, control, tuple);
			return;
		} else if (!StringUtils.isEmpty(subRegion.getCountConcept())) {
			this.applyCountRegionToControl(subRegion, control);
			return;
		}
	}

	private void applyCountRegionToControl(IItemRegion subRegion,
			HtmlControl control) {
		// Each control adds to a count only once, so a control reached again through another path
		// does not add to the count twice.
		if (control != null) {
			if (this.controlTypeSet.contains(control)) {
				return;
			}
		}
		this.controlTypeSet.add(control);
		XbrlConcept concept = this._dts.getConcept(subRegion
				.getCountConcept());
		if (concept == null) {
			logger2.info("concept not found: "
					+ subRegion.getCountConcept());
			return;
		}
		Fact fact = null;
		boolean isBoolean = concept.isTypeOf(ConceptType.BooleanItem);
		QName conName = concept.getQName();
		List<Fact> facts = this.factsByName.get(conName);
		if (facts != null && facts.size() > 0) {
			fact = facts.get(0);
		} else {
			fact = this._instance.createFact(conName);
			fact.setAttribute("tag", "http://www.vendor.example", control.getTag()); // 为fact设置控件tag的属性
			this._instance.appendChild(fact);
			// 表格的计数标签是临时的（只是为了统计表格内的控件）,不存在现实中的场景，所以意义上是属于区域内的
			fact.setContextRef(concept.getPeriodType() == PeriodType.Duration ? this.ctxIdThisPeriod
					: this.ctxIdThisPeriodEnd);
			// Numeric counts are unit-less integers, so they use the pure unit and 0 decimals;
			// boolean facts get neither.
			if (!isBoolean) {
				fact.setDecimals("0");
				fact.setUnitRef(this.pureUnitId);
			}
			this.registerFact(fact);
		}
		if (isBoolean) {
			if (XmlBoolean.valueOf(fact.getInnerText())) { // ture的时候就没必要再判断了
				return;
			}
		}

		int count = this.countFilledHtmlControls(subRegion, control, 0,
				isBoolean);

		if (isBoolean) {
			fact.setInnerText(count > 0 ? "true" : "false");
		} else {
			int origin = Int32.parse(fact.getInnerText(), 0);
			fact.setInnerText(Integer.toString(origin + count));
		}
	}

	private void initRegionFact(IItemRegion subRegion) {
		// Sets up the count fact ahead of time with a starting value of false or 0, so it exists
		// even when no control is filled; an existing fact is left as it is.
		XbrlConcept concept = this._dts.getConcept(subRegion
				.getCountConcept());
		if (concept == null) {
			logger2.info("concept not found: "
					+ subRegion.getCountConcept());
			return;
		}
		boolean isBoolean = concept.isTypeOf(ConceptType.BooleanItem);
		QName conName = concept.getQName();
		List<Fact> facts = this.factsByName.get(conName);
		Fact fact = null;
		if (facts != null && facts.size() > 0) {
			fact = facts.get(0);
		} else {
			fact = this._instance.createFact(conName);
			this._instance.appendChild(fact);
			// 表格的计数标签是临时的（只是为了统计表格内的控件）,不存在现实中的场景，所以意义上是属于区域内的
			fact.setContextRef(concept.getPeriodType() == PeriodType.Duration ? this.ctxIdThisPeriod
					: this.ctxIdThisPeriodEnd);
			if (!isBoolean) {
				fact.setDecimals("0");
				fact.setUnitRef(this.pureUnitId);
			}

			fact.setInnerText(isBoolean ? "false" : "0");
			this.registerFact(fact);
		}
	}

	public void setTaxonomySet(TaxonomySet taxonomySet) {
		this._dts = taxonomySet;
	}

	public XbrlUsage getXbrlUsage() {
		// A usage set on this builder takes priority over the one from the HTML context.
		if (this.xbrlUsage != null) {
			return this.xbrlUsage;
		}
		if (this.htmlContext != null) {
			return this.htmlContext.getXbrlUsage();
		}
		return null;
	}

	/**
	 * 检测区域内是否有必填但未填的控件
	 * 
	 * @param parent
	 *            Html控件
	 * @param mapInfo
	 *            与Html控件对应的映射信息
	 */
	void checkRequiredControls(HtmlControl parent, IMapInfo mapInfo) {
		// Controls are looked up only beneath the given parent, so a required item filled
		// elsewhere in the document does not count.
		if (this.valueDocument == null || parent == null || mapInfo == null
				|| mapInfo.getChildren() == null) {
			return;
		}

		ValueDocument doc = parent.getOwnerDocument() instanceof ValueDocument ? (ValueDocument) parent
				.getOwnerDocument() : null;
		if (doc == null) {
			doc = this.valueDocument; // 强制使用当前主文档
		}
		for (IMapInfo info : mapInfo.getChildren()) {
			if (info instanceof MapItemType) {
				MapItemType item = (MapItemType) info;
				SimpleRule rule = item.getRequiredRule(false);
				if (rule == null) { // 不必填，就不必判断了
					continue;
				}

				String name = item.name;
				if (StringUtils.isEmpty(name)) {
					continue;
				}

				List<HtmlControl> controls = doc.getContentControlsFromName(
						name, parent);
				if (controls != null && controls.size() != 0) { // 正在的必填项已给值
					continue;
				}
				XbrlMessage msg = new XbrlMessage("MUST", "请填写“"
						+ item.toString() + "” ", rule.getMsgLevel(), null);

				this.sendMessage(msg);
			} else if (info instanceof MapRegion || info instanceof MapTuple) {
				// Regions and tuples are searched only when their control lies inside the parent,
				// which keeps the required check tied to the current region.
				HtmlControl childCon = doc.getContentControlFromName(info
						.getName());
				if (childCon != null && childCon.isDecedantOf(parent)) {
					this.checkRequiredControls(childCon, info);
				}
			}
		}
	}

	/**
	 * 获取参数值
	 * 
	 * @param key
	 *            参数名
	 * @return 参数值（未找到则返回null）
	 */
	public Object getParameterValue(String key) {
		// The lookup tries the key as given and then in upper case.
		if (key == null || this.htmlContext == null) {
			return null;
		}

		Object result = this.htmlContext.getXdbParams().get(key);
		if (result == null) {
			result = this.htmlContext.getXdbParams().get(key.toUpperCase());
		}

		// Only the parameter named by the chapter occurrence setting is padded. The length for
		// that key wins over the common length; for example, a value of 7 with a length of 3
		// becomes 007. A length of 0, or one that does not parse, leaves the value unchanged.
		if (result instanceof String && this.templateConfig != null
				&& key.equals(this.templateConfig.getValue("common",
						"chapter.context.occ.value"))) {
			String value = (String) result;
			String occLen = this.templateConfig.getValue("common",
					"chapter.context.occ.length." + key);
			if (StringUtils.isEmpty(occLen)) {
				occLen = this.templateConfig.getValue("common",
						"chapter.context.occ.length");
			}

			if (!StringUtils.isEmpty(occLen)) {
				int length = Int32.parse(occLen, 0);
				if (length > 0) {
					value = StringUtils.leftPad(value, length, '0');
				}
			}

			return value;
		}

		return result;
	}
}
